/*
 * Checks getTheDistanceDisplayString against the shared utilities. The text must be the
 * distance-with-radius string built from the distance less and plus both radii, and empty when
 * either side's position is missing. callRecord fills only the six position fields and leaves the
 * rest of the record at its defaults.
 */
package com.belvebex.kanhu.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvebex.mapyou.lib.R;
import com.belvebex.kanhu.android.app.KanhuApplication;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The distance text of the ringing screen: the distance between both sides, widened by both
 * accuracy radii.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KanhuApplication.class)
public class BaiduMapServiceDistanceTest {

	private CallRecord callRecord(Double myLat, Double myLng, Float myRadius, Double otherLat, Double otherLng, Float otherRadius) {
		CallRecord callRecord = new CallRecord();
		callRecord.myLat = myLat;
		callRecord.myLng = myLng;
		callRecord.myRadius = myRadius;
		callRecord.theOtherSideLat = otherLat;
		callRecord.theOtherSideLng = otherLng;
		callRecord.theOtherSideRadius = otherRadius;
		return callRecord;
	}

	@Test
	public void distanceTextSpansBothRadii() {
		Context context = RuntimeEnvironment.getApplication();
		// about 5 km apart along a meridian; radii 50 m and 30 m
		CallRecord callRecord = callRecord(39.9, 116.3, 50f, 39.945, 116.3, 30f);

		String text = BaiduMapService.getInstance().getTheDistanceDisplayString(context, callRecord);

		// The other side's position is passed first and mine second; on a north-south pair like
		// this the distance is the same either way.
		double distance = MapyouAndroidCommonUtils.getDistanceBetweenTwoLocations(39.945, 116.3, 39.9, 116.3);
		double greatCircle = DistanceUtil.getDistance(new LatLng(39.9, 116.3), new LatLng(39.945, 116.3));
		// The app's distance must agree with the Baidu SDK's result within 0.5 %, about 25 m at 5
		// km.
		assertEquals(greatCircle, distance, greatCircle * 0.005);
		// 80 is the sum of both radii, 50 + 30, so the range runs from the distance less both to
		// the distance plus both.
		String min = MapyouAndroidCommonUtils.getDistanceStringByValue(context, distance - 80);
		String max = MapyouAndroidCommonUtils.getDistanceStringByValue(context, distance + 80);
		assertEquals(context.getString(R.string.distance_between_us_with_radius, min, max), text);
		// 4916 m and 5076 m
		assertTrue(text, text.contains("4.9"));
		assertTrue(text, text.contains("5.1"));
	}

	@Test
	public void noTextWithoutBothPositions() {
		Context context = RuntimeEnvironment.getApplication();
		// A missing position on either side yields an empty string rather than a partial text.
		assertEquals("", BaiduMapService.getInstance().getTheDistanceDisplayString(context,
				callRecord(39.9, 116.3, 50f, null, null, null)));
		assertEquals("", BaiduMapService.getInstance().getTheDistanceDisplayString(context,
				callRecord(null, null, null, 39.945, 116.3, 30f)));
	}
}
