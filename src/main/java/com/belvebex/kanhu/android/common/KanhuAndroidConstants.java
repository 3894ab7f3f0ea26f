/*
 * Shared map constants: a default Beijing point as a Baidu LatLng, a zoom level of 1, and small
 * degree offsets for placing two icons at one spot.
 */
package com.belvebex.kanhu.android.common;

import com.baidu.mapapi.model.LatLng;

public class KanhuAndroidConstants {
	public static final LatLng BEIJING_LAT_LNG = new LatLng(39.959836, 116.319850);
	public static final int BAIDU_MAP_ZOOM_LEVEL_1 = 1;
	public static final float INTERVAL_IN_THE_SAME_LOCATION = 0.0001f;	//同一地点的您和对方图标互相的间隙
	public static final float WIDTH_OF_IMAGE_IN_THE_SAME_LOCATION = 0.0003f;//同一地点的图标宽度
	public static final float HEIGHT_IN_THE_SAME_LOCATION = 0.0001f;	//同一地点的您和对方图标中间的间隙

}
