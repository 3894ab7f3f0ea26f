/*
 * Reports a phone call to the server on a background thread and hands the server's answer about
 * the other party to a Handler. doInBackground calls backgroundWork and, if that throws, waits and
 * tries exactly once more. backgroundWork builds a GET path from the account key, phone number,
 * call direction and network type, then packs the other-side user, the call record id and the
 * change flag into a HashMap. onPostExecute runs on the UI thread and forwards a non-null map to
 * the handler in a Bundle; a null result sends nothing.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkType;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ws.domain.WsCallRecordTheOtherSideUser;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class WebServiceCallForUserAsyncTask extends AsyncTask<Void, Void, Map<String, Object> > {
	private Context context;
	private Handler handler;
	/**
	 * Starts as FALSE and is copied into the result map under KEY_IS_REMOTE_USER_CHANGED.
	 */
	private Boolean isRemoteUserChanged  = Boolean.FALSE;

	private final String phoneNumber;

	/**
	 * True sends EnumInOut.IN in the request path and false sends EnumInOut.OUT.
	 */
	private final boolean incomingFlag;
	private final Long myAccountPrimaryKey;

	public WebServiceCallForUserAsyncTask(Context context, Handler handler,	String phoneNumber, boolean incomingFlag, Long myAccountPrimaryKey) {
		super();
		this.context = context;
		this.handler = handler;
		this.phoneNumber = phoneNumber;
		this.incomingFlag = incomingFlag;
		this.myAccountPrimaryKey = myAccountPrimaryKey;
	}

	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		// Stays null when both attempts fail, so onPostExecute then sends no message.
		Map<String, Object> wsCallRecordTheOtherSideUserLocalUserHashMap = null;
		
		try {
			wsCallRecordTheOtherSideUserLocalUserHashMap = backgroundWork();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method doInBackground: : First try to access remote host fail!", e);

			// Retry once after a short pause
			try {
				// Only one retry is made, and a failure here leaves the result null.
				Thread.sleep(MapyouAndroidConstants.SLEEP_TIME_FOR_ANOTHER_TRY_CONNECT_INTERNET);
				wsCallRecordTheOtherSideUserLocalUserHashMap = backgroundWork();
			} catch (InterruptedException e1) {
				Log.w("MAPYOU_ANDROID", "Warn in class WebServiceCallForUserAsyncTask, method doInBackground: sleep is interrupted! ", e1);
				// Restores the interrupt flag that the sleep cleared; no second attempt is made in
				// this case.
				Thread.currentThread().interrupt();
			} catch (Exception e2) {
				Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method doInBackground: Second try to access remote host fail!", e2);
			}
		}
		
		return wsCallRecordTheOtherSideUserLocalUserHashMap;
	}

	private Map<String, Object> backgroundWork() {
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);

		// Any connection that isWifiConnected does not report as Wi-Fi is sent as THREE_G.
		EnumNetworkType networkType = EnumNetworkType.THREE_G;
		if (MapyouAndroidCommonUtils.isWifiConnected(context)) {
			networkType = EnumNetworkType.WIFI;
		}

		// Each value is appended as its string form after its own slash, for example
		// .../callMakingEvent/42/5551234/<direction>/<network> for key 42 and number 5551234.
		String urlWithPhoneNumberParam = MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/user/callMakingEvent") +"/"+myAccountPrimaryKey +"/" +phoneNumber +"/" +(incomingFlag ? EnumInOut.IN: EnumInOut.OUT) + "/" + networkType;
		
		WsCallRecordTheOtherSideUser wsCallRecordTheOtherSideUser = restTemplate.getForObject(urlWithPhoneNumberParam, WsCallRecordTheOtherSideUser.class);

		// A failed request or a null body throws here or above, and doInBackground catches it to
		// decide on the retry.
		WsUser theOtherSideWsUser = wsCallRecordTheOtherSideUser.getTheOtherSideUser();

		HashMap<String, Object> wsCallRecordTheOtherSideUserLocalUserHashMap = new HashMap<String, Object>();
		wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_WS_THE_OTHER_SIDE_USER", theOtherSideWsUser);
		wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_WS_MY_CALL_RECORD_ID", wsCallRecordTheOtherSideUser.getMyCallRecordId());
		wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_IS_REMOTE_USER_CHANGED", isRemoteUserChanged);
		
		return wsCallRecordTheOtherSideUserLocalUserHashMap;
	}

	

	@Override
	protected void onPostExecute(Map<String, Object> wsCallRecordTheOtherSideUserMap) {
		if ( wsCallRecordTheOtherSideUserMap != null ) {
			try {
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				// The cast depends on backgroundWork building a HashMap; the receiver reads the
				// map back under this key.
				bundle.putSerializable("KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER", (HashMap<String, Object>)wsCallRecordTheOtherSideUserMap);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method onPostExecute: ", e);
			}
		}
	}

}
