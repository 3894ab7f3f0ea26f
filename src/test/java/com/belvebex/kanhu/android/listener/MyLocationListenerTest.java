/*
 * Checks MyLocationListener as BaiduMapService wires it behind a my-location button. setUp resets
 * the cached location client, builds a map on a bare activity and lets setupMyLocationListener
 * attach the click handling. Each test toggles by clicking the container view, feeds fixes with
 * giveFix and reads the map's my-location data and camera target. The tests pin the ordering
 * rules: the first fix centres the map, a GPS fix outranks later network fixes, and switching off
 * and on again resets that.
 */
package com.belvebex.kanhu.android.listener;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.giveFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.kanhu.android.app.KanhuApplication;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Positions given through the platform location shadow reach MyLocationListener by the app's own
 * wiring (the my-location button of BaiduMapService) and land on the map's my-location layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KanhuApplication.class)
public class MyLocationListenerTest {

	private Activity activity;
	private BaiduMap map;
	private MyLocationListener listener;
	private ImageView myLocationButton;
	private View myLocationButtonContainer;

	@Before
	public void setUp() throws Exception {
		// the app caches its location client statically; a fresh test environment needs a fresh one
		Field cached = KanhuAndroidUtils.class.getDeclaredField("myLocationClient");
		// The field is private and static, so it is made accessible and set with null as the
		// target object.
		cached.setAccessible(true);
		cached.set(null, null);

		// setup() takes the activity through its start-up lifecycle so views and the map can be
		// created on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity).getMap();
		listener = new MyLocationListener(activity, map);
		myLocationButton = new ImageView(activity);
		myLocationButtonContainer = new View(activity);
		// The click handling goes on the container, not on the image, which is why the tests click
		// the container and read the state from the image's tag.
		BaiduMapService.getInstance().setupMyLocationListener(activity, myLocationButton, myLocationButtonContainer, listener, map);
	}

	@Test
	public void fixesReachTheMyLocationLayer() {
		myLocationButtonContainer.performClick();
		// The image's tag records whether the button is on or off.
		assertEquals(BaiduMapService.TAG_MY_LOCATION_BUTTON_ENABLED, myLocationButton.getTag());
		assertTrue(map.isMyLocationEnabled());

		// a network fix is shown and, being the first, centres the map on it
		giveFix(LocationManager.NETWORK_PROVIDER, 39.983424, 116.322987, 40f);
		MyLocationData data = map.getMyLocationData();
		assertNotNull(data);
		assertEquals(39.983424, data.latitude, 1e-9);
		assertEquals(116.322987, data.longitude, 1e-9);
		assertEquals(40f, data.accuracy, 0f);
		// 100 is not among the values passed to giveFix, so the direction comes from the
		// listener's side.
		assertEquals(100f, data.direction, 0f);
		assertEquals(39.983424, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(116.322987, map.getMapStatus().target.longitude, 1e-9);

		// GPS was enabled by the button: a GPS fix replaces it, the camera stays
		giveFix(LocationManager.GPS_PROVIDER, 39.920804, 116.380248, 8f);
		data = map.getMyLocationData();
		assertEquals(39.920804, data.latitude, 1e-9);
		assertEquals(116.380248, data.longitude, 1e-9);
		assertEquals(8f, data.accuracy, 0f);
		// The camera target still holds the first network fix's latitude: only the first fix moves
		// the camera.
		assertEquals(39.983424, map.getMapStatus().target.latitude, 1e-9);

		// after a GPS fix, network fixes are no longer shown
		giveFix(LocationManager.NETWORK_PROVIDER, 40.056885, 116.308149, 80f);
		// The 80 m network fix is ignored; the layer keeps the GPS fix's latitude.
		assertEquals(39.920804, map.getMyLocationData().latitude, 1e-9);

		// switching off stops the updates
		myLocationButtonContainer.performClick();
		assertEquals(BaiduMapService.TAG_MY_LOCATION_BUTTON_DISABLED, myLocationButton.getTag());
		assertFalse(map.isMyLocationEnabled());
		giveFix(LocationManager.GPS_PROVIDER, 39.682424, 116.142586, 5f);
		// A GPS fix after switching off leaves the layer unchanged.
		assertEquals(39.920804, map.getMyLocationData().latitude, 1e-9);
	}

	@Test
	public void switchingOnAgainShowsNetworkFixesAgain() {
		// On, a GPS fix, then off; the click below starts a second session.
		myLocationButtonContainer.performClick();
		giveFix(LocationManager.GPS_PROVIDER, 39.920804, 116.380248, 8f);
		myLocationButtonContainer.performClick();

		// a new session forgets the earlier GPS fix, so a network fix is shown
		myLocationButtonContainer.performClick();
		giveFix(LocationManager.NETWORK_PROVIDER, 40.056885, 116.308149, 80f);
		// The 80 m network fix is now shown even though a GPS fix came in the earlier session.
		assertEquals(40.056885, map.getMyLocationData().latitude, 1e-9);
		assertEquals(80f, map.getMyLocationData().accuracy, 0f);
	}
}
