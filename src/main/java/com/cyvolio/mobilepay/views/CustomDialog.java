package com.cyvolio.mobilepay.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class CustomDialog {

	public static class AlertDialogBuilder extends AlertDialog.Builder {

		public AlertDialogBuilder(Context context) {
			super(context);
		}

		public AlertDialogBuilder setContentView(View view) {
			setView(view);
			return this;
		}
	}
}
