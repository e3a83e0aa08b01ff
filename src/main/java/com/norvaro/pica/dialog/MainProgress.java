/*
 * Builds its layout in code: a horizontal LinearLayout holding a spinner and a padded TextView,
 * whose text setMessage can change while the dialog is showing.
 */
package com.norvaro.pica.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal progress dialog: a spinner with one line of text.
 */
public class MainProgress extends Dialog {
	private final TextView mText;

	public MainProgress(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(30, 30, 30, 30);
		layout.addView(new ProgressBar(context));
		mText = new TextView(context);
		mText.setPadding(30, 0, 0, 0);
		layout.addView(mText);
		setContentView(layout);
		// The back key can't dismiss it, so the caller must call dismiss when the work is done.
		setCancelable(false);
	}

	public void setMessage(String message) {
		mText.setText(message);
	}
}
