/*
 * Lists location source constants and turns each one into display text from string resources.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.content.Context;

import com.belvebex.mapyou.lib.R;

public enum EnumLocationType{
	
	GPS, NETWORK, enumLocationType;
	
	public String getString(Context ctx){
		String res;
		if(this.equals(GPS)){
    		res = ctx.getString(R.string.gps);
    	} else if(this.equals(NETWORK)){
    		res = ctx.getString(R.string.network);
    	} else{
    		res = "";
    	}
		return res;
	}
	
}
