/*
 * Lets the user pick a photo and send it with location data passed in by the caller. Extras supply
 * coordinates, radius, address, location type and the messaging target. When the screen is opened
 * from the message history, the image chooser starts at once. The chosen file is decoded to a
 * bitmap and handed with the preview and loading views to BitmapWorkerTask. The send item starts
 * SendImageWithLocationAsyncTask on the thread pool and closes the screen, and a cancelled choice
 * or a chooser error also finishes the activity.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.util.Log;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.BitmapWorkerTask;
import com.belvebex.mapyou.lib.android.asynctask.SendImageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;

public class PhotoPreviewActivity extends AbstractBaseActivity implements ImageChooserListener {

	private EnumLocationType enumLocationType;

	ImageView photoPreviewImage;
	MenuItem sendOutMenu;
	/**
	 * Stays false without the extra, and then onCreate never starts the chooser, leaving only the
	 * loading view shown.
	 */
	Boolean fromMessageHistoryListActivity = false;

	View loadingGif;

	private Bitmap photoBitmap;

	private ImageChooserManager imageChooserManager;

	private Float radius;
	private Double lng;
	private Double lat;
	private String address;
	private Long groupMemberId;
	private Boolean isGroupMessaging;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_green_light));
		if (abTitle != null)
			abTitle.setTextColor(getResources().getColor(android.R.color.white));

		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			fromMessageHistoryListActivity = extras.getBoolean(
					"FROM_MESSAGE_HISTORY_LIST_ACTIVITY");
			// Bundle getters return 0 or false for missing keys, so once extras exist these fields
			// hold zero values rather than null. They remain null only when there are no extras at
			// all.
			lat = extras.getDouble("GET_MY_LOCATION_LAT");
			lng = extras.getDouble("GET_MY_LOCATION_LNG");
			radius = extras.getFloat("GET_MY_LOCATION_RADIUS");
			address = extras.getString("GET_MY_LOCATION_ADDRESS");
			String myLocationEnumLocationType = extras.getString("GET_MY_LOCATION_ENUM_LOCATION_TYPE");
			// Null when the extra is absent; a name outside the enum makes valueOf throw.
			enumLocationType = myLocationEnumLocationType == null ? null :EnumLocationType.valueOf(myLocationEnumLocationType);
			isGroupMessaging = extras
					.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");
			groupMemberId = extras
					.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
		}

		setContentView(R.layout.preview_photo);
		photoPreviewImage = (ImageView) findViewById(R.id.photoPreviewImageView);
		// The preview starts hidden behind the loading view; both views are later handed to
		// BitmapWorkerTask together with the bitmap.
		photoPreviewImage.setVisibility(View.GONE);

		loadingGif = findViewById(R.id.loadingGif);
		loadingGif.setVisibility(View.VISIBLE);

		if (fromMessageHistoryListActivity) {
			startPicturePickActivity();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.preview_photo_menu, menu);
		sendOutMenu = menu.findItem(R.id.send_out);
		sendOutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Sends whatever photoBitmap holds at tap time, which is null if no image has been
				// chosen yet. Running on THREAD_POOL_EXECUTOR keeps the send from queuing behind
				// serial AsyncTasks, and the activity finishes without waiting for it.
				new SendImageWithLocationAsyncTask(
						PhotoPreviewActivity.this,
						isGroupMessaging,
						lat,
						lng,
						radius,
						address,
						enumLocationType,
						groupMemberId,
						photoBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				finish();
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result carrying the chooser's request code is submitted; any other result,
		// including backing out of the chooser, closes the screen. The code must match the one
		// given to the manager below.
		if (resultCode == RESULT_OK
				&& requestCode == 291) {
			imageChooserManager.submit(requestCode, data);
		} else {
			finish();
		}
	}

	protected void startPicturePickActivity() {
		// Kept in a field because onActivityResult needs the same manager to submit the result. A
		// failure to launch the chooser is only logged, and the loading view stays shown.
		imageChooserManager = new ImageChooserManager(this,
				291);
		imageChooserManager.setImageChooserListener(this);
		try {
			imageChooserManager.choose();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "", e);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage chosenImage) {
		// Switches to the UI thread because the work touches views and starts an AsyncTask; the
		// image file itself is decoded on that thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (chosenImage != null) {
					photoBitmap = MapyouAndroidCommonUtils.getBitmapFromImageFile(new File(
							chosenImage.getFilePathOriginal()));

					new BitmapWorkerTask(PhotoPreviewActivity.this,
							photoBitmap,
							photoPreviewImage,
							loadingGif).execute();
				} else {
					finish();
				}
			}
		});

	}

	@Override
	public void onError(String reason) {
		// Any chooser error is logged and closes the screen.
		Log.e("MAPYOU_ANDROID", reason);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the reference to the decoded bitmap when the screen is destroyed; a send already
		// holds its own reference.
		photoBitmap = null;
	}
}
