/*
 * Records my current location for a call. On a background thread it writes latitude, longitude,
 * address and radius into the given local CallRecord object. It then posts the same values, with
 * the remote call record id, to the server as a form. The outcome is kept in the succeed field,
 * which onPostExecute reads on the UI thread to show a debug toast before signalling the handler.
 * The handler gets message 0 whether or not the upload worked.
 */
package com.belvebex.kanhu.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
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

public class SetMyLatLngInLocalAndRemoteDBAsyncTask extends AsyncTask<Void, Void, Void> {

	private CallRecord localCallRecord;
	private Long myRemoteCallRecordId;
	private Double lat;
	private Double lng;
	private String address;
	private Float radius;
	private Context context;
	private Handler handler; // handler that could process msg directed to Activity UI.
	private SharedPreferences sharedPref;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
	 */
	boolean succeed;
	
	public SetMyLatLngInLocalAndRemoteDBAsyncTask(Context context,
			CallRecord localCallRecord, Long remoteCallRecordId, Handler handler, double lat, double lng, String address, float radius) 
	{
		this.context = context;
		this.localCallRecord = localCallRecord;
		this.myRemoteCallRecordId = remoteCallRecordId;
		this.handler = handler;
		// The primitive arguments are boxed here so that updateLocationInfoInServer can call
		// toString on them.
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.radius = radius;
		this.succeed = false;
		// Read only in onPostExecute, for the debug flag.
		sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	@Override
	protected Void doInBackground(Void... params) {

		// update the localCallRecord with lat and lng
		try {
			// The local record fields are set before the server call, so they keep the new values
			// even if the upload then fails.
			localCallRecord.myLat = this.lat;
			localCallRecord.myLng = this.lng;
			localCallRecord.myAddress = this.address;
			localCallRecord.myRadius = this.radius;
			// Any exception here is caught below and reported as a failed upload, including a
			// network failure or a NullPointerException from a null remote id.
			this.updateLocationInfoInServer();
			succeed = true;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send lat and lng!", e);
			succeed = false;
		}
		
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		// Toasts appear only when the debug preference is on, which defaults to
		// MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED when unset.
		if (sharedPref.getBoolean(
				"SHARED_PREFERRENCE_DEBUG_ENABLED",
				MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
			if (succeed) {
				Toast.makeText(context, "Location upload succeed!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Location upload fail!", Toast.LENGTH_SHORT).show();
			}
		}
		// Sent in every case, so the receiver learns that the task finished but not whether it
		// succeeded.
		handler.sendEmptyMessage(0);
	}


	/**
	 * Send the location information represented by myLat, myLng, myAddress and
	 * myRadius to server.
	 **/
	private void updateLocationInfoInServer() {
		HttpHeaders requestHeaders = new HttpHeaders();

		// Form fields go out as application/x-www-form-urlencoded key/value pairs, for example
		// lat=31.2&lng=121.5.
		requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
		formData.add("callRecordId", myRemoteCallRecordId.toString());
		formData.add("lat", lat.toString());
		formData.add("lng", lng.toString());
		formData.add("address", address);
		formData.add("radius", radius.toString());
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(formData, requestHeaders);
		// Uses the library's RestTemplate with the short read timeout, so a slow server surfaces
		// as an exception caught in doInBackground.
		RestTemplate restTemplate = new MapyouRestTemplate(
				MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
		// The added String and form converters let the template write the MultiValueMap body as
		// form data.
		restTemplate.getMessageConverters().add(
				new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		// The response type is null, so the reply body is not read into an object; only an
		// exception thrown by exchange reaches the caller.
		restTemplate.exchange(MapyouAndroidCommonUtils.getFullURL(context,
				"/mapyou_china/webservice/call_record/updateLatLng"), HttpMethod.POST, requestEntity,
				null);
	}
}
