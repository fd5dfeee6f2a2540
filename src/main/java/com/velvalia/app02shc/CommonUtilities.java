package com.velvalia.app02shc;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the broadcast action and extra names, plus a single lazily created instance.
 */
public final class CommonUtilities {
	// Google project id
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	private final String TAG = this.getClass().getSimpleName() + "@"
			+ Integer.toHexString(this.hashCode());

	/** Intent used to display a message in the screen. */
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.velvalia.app02shc.DISPLAY_MESSAGE";

	/** Intent's extra that contains the message to be displayed. */
	public static final String EXTRA_MESSAGE = "message";

	private Context mContext;

	private CommonUtilities() {

	}

	private static CommonUtilities mInstance = null;
    public static final String SERVER_URL = "https://push-server.example";

    public void initInstance(Context context) {
		mContext = context;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards. The context
	 * is not set here; initInstance has to be called for that.
	 */
	public static CommonUtilities getInstance() {
		if(mInstance == null) {
			mInstance = new CommonUtilities();
		}

		return mInstance;
	}

	/**
	 * Notifies UI to display a message.
	 * <p>
	 * This method is defined in the common helper because it's used both by
	 * the UI and the background service.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	 public static void displayMessage(Context context, String message) {
		// Receivers registered for DISPLAY_MESSAGE_ACTION find the text under EXTRA_MESSAGE.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
	
    /**
     * Sends the same broadcast as displayMessage but with a prefix, so "ok" arrives as "GCM:ok".
     */
    public static void gcmStateMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, "GCM:"+message);
        context.sendBroadcast(intent);
    }
}
