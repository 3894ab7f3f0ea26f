/*
 * Checks the SMS code the user types against the server and, when a user comes back, stores that
 * user's id and opens the first guide page. The next button hands the code to an inner AsyncTask.
 * That task shows a progress dialog, makes a GET request in the background, and on the UI thread
 * either shows one of two error messages or saves the id and moves on. onPause and onResume carry
 * the typed code and the error view's visibility across a pause. The back key and the action bar
 * home button both wait on isGoingBackBlocked, which counts from onCreate.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.Time;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import java.util.Date;

import org.springframework.web.client.RestTemplate;

/**
 * The first time that user uses Mapyou, he must go through the SMS authentication.
 */
public class SMSAuthActivity extends AbstractBaseActivity {

	/**
	 * Kept so the inner task can show its dialog, read strings and build the URL against this
	 * activity.
	 */
	final Context context = this;
	
	EditText smsAuthCodeEditText;
	TextView smsAuthErrorView;
	
    /**
     * Set once in onCreate, so the back wait is measured from when the screen was built and is not
     * restarted by a resume.
     */
    Date accessTime;
	private String tempAuthCode;
	/**
	 * Starts as GONE so the error view is hidden when the screen is first built; onPause then
	 * keeps whatever visibility was last shown.
	 */
	private int tempErrorMessageVisibility = View.GONE;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		this.accessTime = new Date();
		getSupportActionBar().setTitle(R.string.sms_auth);
		setContentView(R.layout.sms_auth);
		smsAuthErrorView = (TextView)findViewById(R.id.sms_auth_error);
		smsAuthErrorView.setVisibility(tempErrorMessageVisibility);
		smsAuthCodeEditText = (EditText)findViewById(R.id.sms_auth_code);

		Button next = (Button) findViewById(R.id.sms_auth_next_button);
		next.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	final String smsAuthCode = smsAuthCodeEditText.getText().toString();
	        	if(smsAuthCode == null || smsAuthCode.equals(""))
	        		return;
	        	
				new WebServiceCallAsyncTask(smsAuthCode).execute();
	        }
		 });
    }
	
	@Override 
	protected void onResume(){
		super.onResume();
		smsAuthCodeEditText.setText(tempAuthCode);	 
	}
	
	@Override 
	protected void onPause(){
		super.onPause();
		tempAuthCode = smsAuthCodeEditText.getText().toString();
		tempErrorMessageVisibility = smsAuthErrorView.getVisibility();
	}

	private class WebServiceCallAsyncTask extends AsyncTask<Void, Void, WsUser> {
		
		private ProgressDialog progressDialog;
		private String smsAuthCode;
		/**
		 * Set true before the request and false in the catch, so onPostExecute can tell a failed
		 * request from a server that answered with no user.
		 */
		boolean connectServerSucceed;
		
		private WebServiceCallAsyncTask(String smsAuthCode) {
			this.smsAuthCode = smsAuthCode;
			
		}
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// show Progressbar
			progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.validation_processing), true);
		}

		@Override
		protected WsUser doInBackground(Void... params) {
			
			WsUser wsUser;
			
			try {
				connectServerSucceed = true;
				RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
				
				// The path is the full base URL, then the phone number saved in shared
				// preferences, then the typed code, each as its own segment.
				String urlWithPhoneNumberParam = MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/user/validateSmsAuthCode") 
						+ "/" + sharedPref.getString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", null) + "/" + smsAuthCode;
				wsUser = restTemplate.getForObject(urlWithPhoneNumberParam, WsUser.class);
			}catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Failed to connect to server: ", e);
				connectServerSucceed = false;
				wsUser = null;
			}
			return wsUser;
			
		}

		@Override
		protected void onPostExecute(WsUser wsUser) {
			
			progressDialog.dismiss();
			
			if(!connectServerSucceed) {
				smsAuthErrorView.setText(R.string.could_not_reach_server);
				smsAuthErrorView.setVisibility(View.VISIBLE);
				
			} else {
			
				// The server answered without a user, so the code was rejected.
				if(wsUser == null) {
					
					smsAuthErrorView.setText(R.string.wrong_sms_auth_code);
					smsAuthErrorView.setVisibility(View.VISIBLE);
					
				} else {
					
					editor.putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", wsUser.getId());
					// Committed before the next activity starts, so the stored account key is
					// already written when the guide page opens.
					editor.commit();
					
					MapyouAndroidCommonUtils.startNewActivity(context, GuidePage1Activity.class);
				}
			}
			
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Returning true consumes the back press, so the activity stays open.
	    	if(isGoingBackBlocked())
	    		return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			if(isGoingBackBlocked())
		    	return true;
	    }

		return super.onOptionsItemSelected(item);
	}
	
	// Returns true (so going back is consumed) while less than two minutes have passed since the screen was opened
	protected boolean isGoingBackBlocked() {

    	boolean goingBackBlocked = true;
    	Date currentTime = new Date();
    	Date threshholdDate = new Date(this.accessTime.getTime() + MapyouAndroidConstants.TIME_WAIT_FOR_SMS_RECEIVING);
    	if(currentTime.before(threshholdDate)) {
    		Time timeDifference = MapyouAndroidCommonUtils.getTimeDifferenceByDates(currentTime, threshholdDate);
        	// Shows the remaining wait in whole seconds; for example, 1 minute 25 seconds left
        	// gives 1*60 + 25 = 85.
        	Toast.makeText(SMSAuthActivity.this, getString(R.string.you_can_go_back_in_seconds, timeDifference.getMinute()*60 + timeDifference.getSecond()), Toast.LENGTH_LONG).show();
    	} else {
        	goingBackBlocked = false;
    	}
    	
    	return goingBackBlocked;
    }
	
}
