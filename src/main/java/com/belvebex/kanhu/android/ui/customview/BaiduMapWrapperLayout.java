/*
 * Lets the base wrapper layout place an info window over a Baidu map by turning a stored
 * coordinate into a screen point. setInfoWindowAndMapLatLng supplies the window, map and
 * coordinate; the override projects that coordinate whenever the base layout asks.
 */
package com.belvebex.kanhu.android.ui.customview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.ui.customview.MapWrapperLayout;

public class BaiduMapWrapperLayout extends MapWrapperLayout {
	
	private LatLng latLng;
	private BaiduMap baiduMap;
	
	public BaiduMapWrapperLayout(Context context) {
		super(context);
	}

	public BaiduMapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setInfoWindowAndMapLatLng(View infoWindow, BaiduMap baiduMap, LatLng latLng){
		setInfoWindow(infoWindow);
		this.baiduMap=baiduMap;
		this.latLng=latLng;
	}

	@Override
	protected Point getMarkerPointDynamically() {
		Point point = null;
		if(baiduMap!=null&&latLng!=null){
			point = baiduMap.getProjection().toScreenLocation(latLng);
		}
		return point;
	}

}
