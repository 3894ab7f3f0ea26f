/*
 * First page of the two-page intro guide: it registers for push messages, locks the screen to
 * portrait, and opens page two on a left swipe. The back key is swallowed, so this page can only
 * be left by swiping.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.listener.SwipeDetector;

public class GuidePage1Activity extends Activity{

    ImageView guide1Image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	MapyouAndroidCommonUtils.registerXGPush(this);
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.guide_page1);
    	
    	// Page two sets this extra when the user swipes back, so the page then slides in from the
    	// right; otherwise it slides in from the left, as it does when moving forward.
    	if (getIntent().getExtras() != null && getIntent().getExtras().
    			getBoolean("ACCESS_GUIDE_1_GUID_2", false)) {
    		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    	}
    	else {
    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    	}
    	View wholeContainer = findViewById(R.id.guide1_whole_container);
    	wholeContainer.setOnTouchListener(new SwipeDetector(getSwipeListener()));  
    	
		guide1Image = (ImageView) findViewById(R.id.guide_1);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press, so the activity is not closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    public SwipeDetector.SwipeListener getSwipeListener() {
        return new SwipeDetector.SwipeListener() {
            // Only a left swipe does anything; the other three directions are ignored.
            public void onLeftSwipe(View v) {
            	Intent intent = new Intent(GuidePage1Activity.this.getApplication(), GuidePage2Activity.class);
            	startActivity(intent);
			}
			
            public void onDownSwipe(View v) {}
            
            public void onUpSwipe(View v) {}
            
			public void onRightSwipe(View v) {}

        };
    }
}
