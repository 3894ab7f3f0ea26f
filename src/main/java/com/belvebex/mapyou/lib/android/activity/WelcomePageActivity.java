/*
 * Gates registration behind the terms of use. onCreate wires up the check box, the terms text and
 * the accept button, and the terms dialog feeds back into the same check box. The check box is the
 * one piece of state both paths share: its change listener keeps the button's enabled flag in
 * step, and accepting replaces this screen with the registration activity.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

/**
 * First screen while no account is stored. The user reads the terms of use in their dialog,
 * accepts them, and goes on to registration through the registerStep1Activity slot.
 */
public class WelcomePageActivity extends Activity {

	/**
	 * Read by the accept handler and ticked by the terms dialog, so both must run after onCreate
	 * has assigned it.
	 */
	CheckBox termsOfUseCheckBox;

	Button acceptButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.welcome_page);

		termsOfUseCheckBox = (CheckBox) findViewById(R.id.checkbox_terms_of_use);
		acceptButton = (Button) findViewById(R.id.welcome_page_accept_button);

		// The accept button works only while the terms are ticked.
		acceptButton.setEnabled(termsOfUseCheckBox.isChecked());
		// Every change, whether from a tap or from setChecked in the dialog, passes through this
		// listener.
		termsOfUseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				acceptButton.setEnabled(isChecked);
			}
		});

		TextView termsOfUseTextView = (TextView) findViewById(R.id.text_view_terms_of_use);
		termsOfUseTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTermsOfUseDialog();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Repeats the enabled rule, so a click that arrives while the box is unticked
				// starts nothing.
				if (termsOfUseCheckBox.isChecked()) {
					startActivity(new Intent(WelcomePageActivity.this, MapyouAndroidConstants.registerStep1Activity));
					// Finishing keeps Back on the registration screen from returning here.
					finish();
				}
			}
		});
	}

	/**
	 * Shows the full terms. Confirming them ticks the check box, so accept can be pressed next.
	 */
	protected void showTermsOfUseDialog() {
		// A fresh dialog is built each time the terms are opened; nothing keeps it after
		// dismissal.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_dialog_for_terms_of_use);
		dialog.setTitle(R.string.terms_of_use_title);

		TextView termsOfUseContent = (TextView) dialog.findViewById(R.id.user_terms_of_use);
		termsOfUseContent.setText(R.string.user_terms_of_use_content);

		View confirmButton = dialog.findViewById(R.id.confirm_button_in_terms_of_use);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fires the check box listener set in onCreate, which enables the accept button.
				termsOfUseCheckBox.setChecked(true);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
