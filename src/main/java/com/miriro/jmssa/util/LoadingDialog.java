/*
 * Keeps one static progress dialog: showDialog closes any previous dialog before showing a new
 * one, and closeDialog dismisses the dialog and drops the reference.
 */
package com.miriro.jmssa.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

	static ProgressDialog dialog;

	/**
	 * 显示等待框，同一时间只有一个
	 */
	public static void showDialog(Context context, String message, boolean cancelable) {
		closeDialog();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static void closeDialog() {
		if (dialog != null) {
			try {
				// Any dismiss failure is logged, and the reference is cleared either way.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
