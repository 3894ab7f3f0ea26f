/*
 * Draws one call record's positions on an embedded map view and redraws it each time the screen
 * comes to the front. onCreate inflates the layout and keeps the map view. onResume reads the
 * record and the location type from the current intent, then hands them to the shared map service
 * together with the map view, the marker and my-location views and a fresh location listener.
 * onPause stops that listener through the app's location client. The map view is told of each
 * lifecycle step so it can resume, pause and free itself in step with the screen.
 */
package com.belvebex.kanhu.android.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.MyLocationListener;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

/**
 * Shows one CallRecord (extra "KEY_CALL_RECORD") on the map: my and the other side's markers, as
 * far as their positions are known. The optional extra "LOCATION_TYPE_FOR_MAP" is an
 * EnumLocationType name (null or absent: network). The map is redrawn from the intent on every
 * resume.
 */
public class BaiduMapActivity extends AbstractBaseActivity {
	/**
	 * Static, so every instance of this screen and of its subclass uses the same service object.
	 */
	private static BaiduMapService baiduMapService = BaiduMapService.getInstance();

	private MapView mMapView;
	/**
	 * Stays null until a record is drawn, and is replaced on every resume that has a record;
	 * onPause stops whichever listener was made last.
	 */
	private MyLocationListener myLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.location_info);
		setContentView(R.layout.location_map_detail);
		mMapView = (MapView) findViewById(R.id.map);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		CallRecord callRecord = (CallRecord) getIntent().getSerializableExtra("KEY_CALL_RECORD");
		String enumLocationTypeString = getIntent().getStringExtra("LOCATION_TYPE_FOR_MAP");
		// An empty string counts as absent. Any other value must be an exact constant name,
		// because valueOf throws for an unknown one.
		EnumLocationType enumLocationType = enumLocationTypeString == null || enumLocationTypeString.equals("") ? null
				: EnumLocationType.valueOf(enumLocationTypeString);
		// Without a record nothing is drawn and no listener is created.
		if (callRecord != null) {
			// A new listener on each resume, bound to this screen and to the map view's map.
			myLocationListener = new MyLocationListener(this, mMapView.getMap());
			baiduMapService.displayDynamicMap(this, callRecord, mMapView,
					findViewById(R.id.two_layer_markers_icon_container),
					(ImageView) findViewById(R.id.my_location_button),
					findViewById(R.id.my_location_button_container),
					myLocationListener, enumLocationType);
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		// The listener passed here is the one made by the latest onResume.
		baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(getApplicationContext()), myLocationListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
