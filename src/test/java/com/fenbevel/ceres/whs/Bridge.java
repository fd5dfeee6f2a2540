package com.fenbevel.ceres.whs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** The web page's side of the bridges, as the web view calls them, for tests. */
class Bridge {
	private static final AtomicInteger ms_callbackId = new AtomicInteger();
	private final CordovaWebView mWebView;
	private final NativeToJsMessageQueue mQueue;
	private final StringBuilder mReceived = new StringBuilder();

	Bridge(WHS whs) throws Exception {
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		mWebView = (CordovaWebView) appView.get(whs);
		Field queue = mWebView.getClass().getDeclaredField("nativeToJsMessageQueue");
		queue.setAccessible(true);
		mQueue = (NativeToJsMessageQueue) queue.get(mWebView);
		mQueue.setBridgeMode(0);	// the page takes the results from the queue
	}

	/** Runs a plugin action as cordova.exec does and returns what the plugin answered (status and message), or null. */
	String exec(String service, String action, String jsonArgs) {
		return exec(service, action, jsonArgs, 20000);
	}

	/** An action that answers nothing: only a refusal would come back. */
	String send(String service, String action, String jsonArgs) {
		return exec(service, action, jsonArgs, 0);
	}

	private String exec(String service, String action, String jsonArgs, long timeoutMs) {
		String callbackId = service + ms_callbackId.incrementAndGet();
		mWebView.getPluginManager().exec(service, action, callbackId, jsonArgs);
		return next(callbackId, timeoutMs);
	}

	/** The next JavaScript WHS sent to the page that contains the text (pushes, states, replies), or null. */
	String pageCall(String text) {
		return next(text, 20000);
	}

	/** Whether JavaScript with the text came to the page and is not taken yet (no waiting). */
	boolean sent(String text) {
		return next(text, 0) != null;
	}

	/** Takes what came to the page up to and including the first message with the text. */
	private String next(String text, long timeoutMs) {
		return waitFor(() -> {
			for (String out; (out = mQueue.popAndEncode(false)) != null; )
				for (int i = 0, sp, len; i < out.length(); i = sp + 1 + len) {	// messages packed as "LENGTH MESSAGE"
					sp = out.indexOf(' ', i);
					len = Integer.parseInt(out.substring(i, sp));
					mReceived.append(out, sp + 1, sp + 1 + len).append('\n');
				}
			int at = mReceived.indexOf(text);
			if (at < 0)
				return null;
			int end = mReceived.indexOf("\n", at);
			String found = mReceived.substring(mReceived.lastIndexOf("\n", at) + 1, end + 1);
			mReceived.delete(0, end + 1);
			return found;
		}, timeoutMs);
	}

	/** The next screen the activity started, past the system's permission request. */
	static android.content.Intent nextScreen(android.app.Activity activity) {
		return waitFor(() -> {
			android.content.Intent i;
			while ((i = shadowOf(activity).getNextStartedActivity()) != null && i.getComponent() == null)
				;
			return i;
		}, 5000);
	}

	static <T> T waitFor(Supplier<T> what, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null || System.currentTimeMillis() > end)
				return t;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
}
