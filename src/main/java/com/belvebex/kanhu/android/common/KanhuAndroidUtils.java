/*
 * Static helpers for location work: picking a canned fake location, lazily caching two AMap
 * location clients, mapping provider strings to a location type, choosing a displayable address,
 * and converting coordinates into Baidu's system. convertCommonLatlngToBaiduLatlng is the core
 * conversion, and convertToBaiduLatLngForContactAddressInfoList applies it in place to each member
 * location, using that location's own enumLocationType as the source type. The two client fields
 * are static, so every caller of the class shares them.
 */
package com.belvebex.kanhu.android.common;

import android.content.Context;

import com.amap.api.location.LocationManagerProxy;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.domain.FakeLocation;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

import java.util.List;
import java.util.Random;

public class KanhuAndroidUtils {
	static FakeLocation[] FAKE_LOCATION_ARRAY = {
		new FakeLocation(39.920804, 116.380248, "辟才胡同和西单北大街交界处", 300f),
		new FakeLocation(40.056885091681, 116.308149542220, "商务大厦", 80f),
		new FakeLocation(39.983424051248, 116.322987033990, "示例省示例市测试路1号101室", 300f),
		new FakeLocation(40.983424, 116.322987, "河北省张家口市赤城县", 300f),
		new FakeLocation(39.984424080991, 116.322987033990, "示例省示例市测试路2号102室", 300f),
		new FakeLocation(43.984424425451, 116.322987033990, "内蒙古自治区锡林郭勒盟锡林浩特市", 200f),
		new FakeLocation(39.984424357412, 122.322987014900, "辽宁省大连市普兰店市", 1000f),
		new FakeLocation(39.984424357412, 116.342986997700, "北京市海淀区中关村南四街18号", 100f),
		new FakeLocation(39.982424352288, 116.342586982250, "北京市海淀区知春路53号", 300f),
		new FakeLocation(39.682424374193, 116.142586985880, "北京市房山区g107", 900f)
	};
	
	public static FakeLocation getRandomFakeLocation() {
		Random ran = new Random();
		// nextInt(10) yields 0 to 9, matching the ten entries above; the bound is a literal, so it
		// must be kept equal to the array length.
		int index = ran.nextInt(10);
		return FAKE_LOCATION_ARRAY[index];
	}
	
	private static LocationManagerProxy myLocationClient;
	private static LocationManagerProxy theOtherLocationClient;

	private static LocationManagerProxy initAndLocClient(Context context) {
		return LocationManagerProxy.getInstance(context);
	}
	/**
	 * The client is created on the first call and the same instance is returned afterwards; the
	 * context passed on later calls is not used.
	 */
	public static LocationManagerProxy getMyLocClient(Context context) {
		if (myLocationClient == null) {
			myLocationClient = initAndLocClient(context);
		}
		return myLocationClient;
	}
	/**
	 * Same lazy pattern as getMyLocClient, but with its own static field, so the two clients are
	 * cached independently.
	 */
	public static LocationManagerProxy getTheOtherLocClient(Context context) {
		if (theOtherLocationClient == null) {
			theOtherLocationClient = initAndLocClient(context); 
		}
		return theOtherLocationClient;		
	}
	
    /**
     * "network" (exact case) or "lbs" (any case) gives NETWORK, and "gps" gives GPS; a null or any
     * other provider yields null, which convertCommonLatlngToBaiduLatlng treats as common
     * coordinates.
     */
    public static EnumLocationType getEnumLocationTypeByBaiduLocType(String provider) {
    	EnumLocationType enumLocationType = null;
    	if (provider != null) {
    		if (provider.equals("network") || provider.equalsIgnoreCase("lbs")) {
    			enumLocationType = EnumLocationType.NETWORK;
    		} else if (provider.equals("gps")) {
    			enumLocationType = EnumLocationType.GPS;
    		}    		
    	}
    	return enumLocationType;
    }

    public static String getAddressStringByAddrStr(Context context, String baiduAddrStr) {
    	// Any string containing three commas in a row is treated like an empty one, so ",,,," is
    	// replaced by the localized no_address_info text.
    	if (baiduAddrStr == null || baiduAddrStr.equals("") || baiduAddrStr.contains(",,,")) {
    		return context.getString(R.string.no_address_info);
    	} else {
    		return baiduAddrStr;
    	}
    }
    
    public static LatLng convertCommonLatlngToBaiduLatlng(LatLng sourceLatLng, EnumLocationType enumLocationType) {
		// 将GPS坐标或通用坐标转换成百度坐标
		CoordinateConverter converter  = new CoordinateConverter();
		// Null and NETWORK both read the source as common coordinates; any other non-null type,
		// such as GPS, is read as raw GPS.
		if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
			converter.from(CoordinateConverter.CoordType.COMMON);
		} else {
			converter.from(CoordinateConverter.CoordType.GPS);
		}
		converter.coord(sourceLatLng);		
		return converter.convert();// sourceLatLng待转换坐标
    }

    public static void convertToBaiduLatLngForContactAddressInfoList(List<ContactAddressInfo> contactAddressInfoList) {
        if (contactAddressInfoList != null) {
            for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
                GroupMemberLocation groupMemberLocation = contactAddressInfo.getGroupMemberLocation();
                // Entries with no location or a null latitude are skipped. lat and lng are
                // overwritten in place, so running this twice on the same list converts the
                // coordinates twice.
                if (groupMemberLocation != null && groupMemberLocation.lat != null) {
                    LatLng convertedLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(groupMemberLocation.lat, groupMemberLocation.lng), groupMemberLocation.enumLocationType);
                    groupMemberLocation.lat = convertedLatLng.latitude;
                    groupMemberLocation.lng = convertedLatLng.longitude;
                }
            }
        }
    }

}
