/*
 * Shows short messages as toasts; both methods map the requested milliseconds to one of Toast's
 * two lengths through makeToast, and showWithIcon swaps the default view for a TextView with the
 * icon drawn left of the text.
 */
package com.obvanex.appcloud.core.widget;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 提示信息：文字（可带图标）的Toast
 */
public class MessageTip {

	private Context context;

	public MessageTip(Context context) {
		this.context = context;
	}

	public void show(String text, int millis) {
		makeToast(text, millis).show();
	}

	public void showWithIcon(String text, int iconRes, int millis) {
		Toast toast = makeToast(text, millis);
		TextView view = new TextView(context);
		view.setText(text);
		view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		view.setCompoundDrawablePadding(8);
		toast.setView(view);
		toast.show();
	}

	/**
	 * For example 2000 gives LENGTH_SHORT and 2001 gives LENGTH_LONG.
	 */
	private Toast makeToast(String text, int millis) {
		// Toast only knows a short (about 2 s) and a long (about 3.5 s) duration.
		return Toast.makeText(context, text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}
}
