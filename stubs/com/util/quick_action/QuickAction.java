/*
 * Stands in for the QuickAction popup menu of the "quick action" library the app was built with
 * (not on Maven Central): a PopupWindow under an anchor view listing ActionItems (icon and title);
 * a tap reports the item's position and action id to the listener and closes the menu.
 */
package com.util.quick_action;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
	/** Orientation argument of the constructor that lists the items top to bottom. */
	private static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final LinearLayout mTrack;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mTrack.setBackgroundColor(0xF0303030);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		final int pos = mTrack.getChildCount();
		final int actionId = item.getActionId();
		TextView entry = new TextView(mContext);
		entry.setText(item.getTitle());
		entry.setTextColor(0xFFFFFFFF);
		entry.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		entry.setPadding(pad, pad, pad, pad);
		entry.setCompoundDrawablePadding(pad);
		entry.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});
		mTrack.addView(entry);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/** Any style other than 0 animates the menu like a dialog. */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == 0 ? -1 : android.R.style.Animation_Dialog);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
