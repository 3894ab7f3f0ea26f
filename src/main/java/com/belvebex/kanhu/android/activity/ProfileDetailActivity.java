/*
 * Shows one contact's profile for the phone number passed in the launch intent. The number is
 * shown at once, and the name and photo are filled in later, when a background lookup posts a
 * Bundle to a Handler. While the map container is visible, the back key and the return icon both
 * hide it with a shrinking animation. That animation is centred on the point stored in
 * ProfileDetailFragment's static fields. The location listener is stopped when the return icon is
 * tapped and whenever the activity pauses.
 */
package com.belvebex.kanhu.android.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.kanhu.android.ui.ProfileDetailFragment;
import com.belvebex.mapyou.lib.android.activity.AbstractCanReturnedToHomeActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;

public class ProfileDetailActivity extends AbstractCanReturnedToHomeActivity{
	private String phoneNumber;
	View characterTextContainer;
	View mapViewContainer;
	BaiduMap mMap;
	private BaiduMapService baiduMapService = BaiduMapService.getInstance();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null here, so callers have to put the number in the intent.
		// phoneNumber must be set before setupContactDetailViews, which shows it and starts the
		// lookup with it.
		phoneNumber = getIntent().getExtras().getString("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL");
		// The layout must be inflated before any findViewById call below, or those calls return
		// null.
		setContentView(R.layout.profile_detail);
		mapViewContainer = findViewById(R.id.profile_detail_baiduMapFrameLayout);
		characterTextContainer = findViewById(R.id.character_view_container);
		setTitle(R.string.profile_detail);
		setupContactDetailViews();
		
		setupMapExitButtonOnclickListener();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back press, so the first back only closes the map and
			// the activity stays open.
			if (mapViewContainer.getVisibility() == View.VISIBLE) {
				animateHideMapView();
				return true;
			}else{
				// The flag is committed before super.onKeyDown, so it is stored before the default
				// back handling runs.
				editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
				editor.commit();
			}
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	private void setupMapExitButtonOnclickListener() {
		View returnFromFullScreenIcon = findViewById(R.id.return_from_full_screen);
		returnFromFullScreenIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateHideMapView();
				// animateHideMapView does not touch location updates, so this path also stops the
				// listener that the fragment registered.
				baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(getApplicationContext()), ProfileDetailFragment.myLocationListener);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates whenever the activity leaves the foreground, whether or not the
		// map was open.
		baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(getApplicationContext()), ProfileDetailFragment.myLocationListener);
	}
	
	private void animateHideMapView() {
		if (mMap != null) {
			mMap.clear();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The view scales from full size (1) to zero on both axes, about a pivot given in
			// absolute pixels taken from the tapped static map.
			Animation animation=new ScaleAnimation(1, 0, 1, 0, ProfileDetailFragment.clickedStaticMapCenterPointX, ProfileDetailFragment.clickedStaticMapCenterPointY);
			animation.setDuration(500);
			mapViewContainer.startAnimation(animation);
		}
		// The container is hidden right after the animation starts. On SDKs before
		// ICE_CREAM_SANDWICH it simply disappears with no animation.
		mapViewContainer.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setupContactDetailViews() {
		TextView phoneNumberTextView = (TextView) findViewById(R.id.profile_detail_phone_number);
		phoneNumberTextView.setText(phoneNumber);
		
		// The Handler is created in onCreate on the main thread, so handleMessage runs there and
		// may update views directly.
		Handler localInfoCallForUserByPhoneNumberHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Any failure while reading the Bundle or updating views is only logged, and the
				// screen keeps showing just the number.
				try {
					Bundle contactInfo = msg.getData();
					Bitmap photoThumbnailBitmap = (Bitmap)contactInfo.get("KEY_PHOTO_THUMBNAIL_BITMAP");
					String contactName = contactInfo.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					assignValueToContactNameAndPhotoThumbnailView(contactName, photoThumbnailBitmap);
					
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ",e);
				}
				
			}

			// A letter avatar replaces the photo only when there is no bitmap and the name is
			// non-empty and differs from the number. For example, the name "Lin" with no bitmap
			// shows "L". A name equal to the number keeps the default photo view.
			private void assignValueToContactNameAndPhotoThumbnailView(
					String contactName, Bitmap photoThumbnailBitmap) {
				ImageView photoImageView = (ImageView)findViewById(R.id.profile_detail_photo);
				photoImageView.setVisibility(View.VISIBLE);
				if (contactName!=null && !contactName.equals("")) {
					TextView contactNameTextView = (TextView)findViewById(R.id.profile_detail_full_name);
					contactNameTextView.setVisibility(View.VISIBLE);
					contactNameTextView.setText(contactName);
					if (photoThumbnailBitmap == null){
						if (contactName!=null) {
							if (!contactName.equals("") && !contactName.equals(phoneNumber)) {
								TextView characterTextView = (TextView) characterTextContainer.findViewById(R.id.character_view_text);
								characterTextView.setText(contactName.substring(0, 1));
								characterTextContainer.setVisibility(View.VISIBLE);
								photoImageView.setVisibility(View.GONE);
							}
						}
					}
				}
				// A bitmap is shown even when the name is null or empty.
				if (photoThumbnailBitmap!=null) {
					photoImageView.setImageBitmap(photoThumbnailBitmap);
				}
			}

		};
		// The task receives this handler and reports its result back through it.
		new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, this, phoneNumber).execute();
	}
}
