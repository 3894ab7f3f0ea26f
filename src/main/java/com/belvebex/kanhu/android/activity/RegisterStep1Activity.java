/*
 * Runs the first step of phone-number registration and chooses between two flows. If the device
 * reports its own number and the field holds exactly that number, a green "register" button starts
 * direct registration and opens GuidePage1Activity on its reply. Otherwise a grey "next" button
 * checks the length, saves the number in preferences and posts it to the SMS auth endpoint in the
 * background, opening SMSAuthActivity on success. A text watcher switches between the two modes on
 * every edit. tempPhoneNumber carries the field text across pause and resume.
 */
package com.belvebex.kanhu.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.kanhu.android.R;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.GuidePage1Activity;
import com.belvebex.mapyou.lib.android.activity.SMSAuthActivity;
import com.belvebex.mapyou.lib.android.asynctask.WebServiceDirectRegistrationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RegisterStep1Activity extends AbstractBaseActivity{

	/**
	 * This alias lets the anonymous listeners and the inner AsyncTask reach the activity as a
	 * Context.
	 */
	final Context context = this;
	private EditText phoneNumberEdit;
	/**
	 * This starts empty and is replaced by the detected number in onCreate, so the first onResume
	 * fills the field with it.
	 */
	private String tempPhoneNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.phone_number_register);
		setContentView(R.layout.register_step1);
		phoneNumberEdit = (EditText)findViewById(R.id.phone_number);
		final String myPhoneNumber = MapyouAndroidCommonUtils.getMyPhoneNumber(this);
		final Button button = (Button) findViewById(R.id.register_step1_button);
		final TextView infoText = (TextView)findViewById(R.id.registration_info_text);
		// The screen is set up here before the watcher is attached. The text set later by onResume
		// then re-applies the same choice through afterTextChanged.
		if (myPhoneNumber != null) {
			tempPhoneNumber = myPhoneNumber;
			setupScreenForDetectedPhoneNumber(button, infoText, myPhoneNumber);
		} else {
			setupScreenForUndetectedPhoneNumber(button, infoText);
		}
		
		// Without a detected number the SMS mode never changes. With one, each change of the text
		// (typed on any keyboard or set by onResume) picks the mode by whether the field matches it.
		phoneNumberEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				if (myPhoneNumber != null) {
					String inputPhoneNumber = editable.toString();
					if (myPhoneNumber.equals(inputPhoneNumber)) {
						setupScreenForDetectedPhoneNumber(button, infoText, myPhoneNumber);
					} else {
						setupScreenForUndetectedPhoneNumber(button, infoText);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
	}

	/**
	 * Each call replaces the button's click listener, so only the most recently chosen mode's
	 * action runs.
	 */
	private void setupScreenForUndetectedPhoneNumber(final Button button,TextView infoText) {
		infoText.setText(getString(R.string.will_send_sms_to_phone_number));
		button.setText(getString(R.string.next));
		button.setBackgroundResource(R.drawable.grey_button);
		button.setTextAppearance(getApplication(), R.style.grey_button);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// user inputed phoneNumber
				String phoneNumber = phoneNumberEdit.getText().toString();
				// Only the length is checked: "0123456789" (10 characters) passes, while 9
				// characters shows the toast.
				if (phoneNumber!=null && phoneNumber.length()>=10) {
					// The number is saved before the task starts because doInBackground reads it
					// back from sharedPref under the same key.
					editor.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", phoneNumber);
					editor.commit();
					new WebServiceCallAsyncTask().execute();
				} else {
					Toast.makeText(context, R.string.please_input_correct_phone_number, Toast.LENGTH_LONG).show();
				}
			}});
	}

	private void setupScreenForDetectedPhoneNumber(final Button button,TextView infoText,final String phoneNumber) {
		infoText.setText(getString(R.string.find_phone_number_info));
		button.setText(getString(R.string.register));
		button.setTextAppearance(getApplication(), R.style.green_button);
		button.setBackgroundResource(R.drawable.green_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any message from the task, whatever it contains, opens GuidePage1Activity.
				Handler resultHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						MapyouAndroidCommonUtils.startNewActivity(context, GuidePage1Activity.class);
					}
				};
				// This sends the detected number, not the field text. The watcher keeps this mode
				// only while the two match exactly.
				new WebServiceDirectRegistrationAsyncTask(context, resultHandler, phoneNumber).execute();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// setText fires afterTextChanged, which re-selects the button mode for the restored text.
		phoneNumberEdit.setText(tempPhoneNumber);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving the text here lets onResume restore what the user typed instead of the detected
		// number.
		tempPhoneNumber = phoneNumberEdit.getText().toString();
	}
	
	private class WebServiceCallAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// prepare progress dialog
			progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.sending_validation_sms),true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The result depends only on whether the request throws. The response body is
			// discarded.
			Boolean succeeded = false;
			try {
				HttpHeaders requestHeader = new HttpHeaders();
				requestHeader.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
				MultiValueMap<String, String> httpRequestEntityFormData = new LinkedMultiValueMap<>();
				// The number comes from preferences rather than the field; a missing key sends
				// null.
				httpRequestEntityFormData.add("phoneNumber", sharedPref.getString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", null));
				httpRequestEntityFormData.add("mobileInfo", MapyouAndroidCommonUtils.getMobileInfo(context));
				HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(httpRequestEntityFormData, requestHeader);
				// A long read timeout is used because the server sends the validation SMS during
				// this request.
				RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				// The String converter reads the response and the Form converter writes the
				// url-encoded body. Both are appended after the template's existing converters.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
				restTemplate.exchange(
						MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/user/smsAuthRequest"), HttpMethod.POST, requestEntity, String.class);
				succeeded = true;
			} catch (Exception e) {
				// Any exception, such as a timeout or a connection or HTTP failure, is logged and
				// mapped to false.
				Log.e("MAPYOU_ANDROID", "Failed to connect to server: ", e);
				succeeded = false;
			}
			return succeeded;
		}
		
		@Override
		protected void onPostExecute(Boolean succeeded) {
			// This runs on the main thread, so the dialog can be dismissed and an activity started
			// here.
			progressDialog.dismiss();
			if (succeeded) {
				Intent intent = new Intent(context, SMSAuthActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(context, R.string.could_not_reach_server, Toast.LENGTH_LONG).show();
			}
		}
	}
}
