/*
 * Registers a phone number with the server and stores the returned account id and number in shared
 * preferences. onPreExecute opens the preference file and shows a progress dialog. doInBackground
 * POSTs the number, a null full name and device info as a form, and keeps the returned user in
 * wsUser. onPostExecute dismisses the dialog and then shows a toast when no user came back;
 * otherwise it saves the values and signals the handler. The fields sharedPref, progressDialog and
 * wsUser carry state between these phases, so the code relies on AsyncTask running them in that
 * order.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class WebServiceDirectRegistrationAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	SharedPreferences sharedPref;
	ProgressDialog progressDialog;
	/**
	 * Written on the background thread and read in onPostExecute; null means the request threw or
	 * returned no body.
	 */
	WsUser wsUser;
	private final String phoneNumber;
	
	public WebServiceDirectRegistrationAsyncTask(Context context, Handler handler,	String phoneNumber) {
		super();
		this.context = context;
		this.handler = handler;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	    progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.connecting_server), true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
			urlVariables.add("phoneNumber", phoneNumber);
			// The fullName field is sent with a null value.
			urlVariables.add("fullName", null);
			urlVariables.add("mobileInfo", MapyouAndroidCommonUtils.getMobileInfo(context));

			MapyouRestTemplate restTemplateForRegisterUser = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);

			ResponseEntity<WsUser> responseEntityRegisterUser = restTemplateForRegisterUser.exchange(
					MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/user/registerUser"),
					HttpMethod.POST, 
					restTemplateForRegisterUser.getHttpEntity(urlVariables, MediaType.APPLICATION_FORM_URLENCODED),
					WsUser.class);

			wsUser = responseEntityRegisterUser.getBody();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in Class WebServiceDirectRegistrationAsyncTask, method doInBackground: ", e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		// The dialog is dismissed first so that it closes on both success and failure.
		progressDialog.dismiss();
		if ( wsUser == null) {
			Toast.makeText(context, context.getString(R.string.could_not_reach_server), Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", wsUser.getId());
			editor.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", wsUser.getPhoneNumber());
			// commit writes the values synchronously before the handler is told, so a receiver
			// reading the preferences sees the new account.
			editor.commit();
			// Message code 1 carries no data; the receiver has to read the account from the
			// preferences.
			handler.sendEmptyMessage(1);
		}
	}

}
