/*
 * Second page of the intro guide: a right swipe goes back to page one, and the start button marks
 * the guide as finished and opens the screen for adding a new group. MainActivity reads that
 * finished flag to decide whether to send the user into the guide again.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.listener.SwipeDetector;

public class GuidePage2Activity extends Activity{

    ImageView guide2Image;
	/**
	 * Created once in onCreate and used by the start button.
	 */
	SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// This is the same preference file MainActivity reads.
		SharedPreferences sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		editor = sharedPref.edit();

		setContentView(R.layout.guide_page2);
		
		// This page always slides in from the left, because it is only reached by a forward swipe.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		
    	View wholeContainer = findViewById(R.id.guide2_whole_container);
    	wholeContainer.setOnTouchListener(new SwipeDetector(getSwipeListener()));  
    	
		guide2Image = (ImageView) findViewById(R.id.guide_2);
		
		View startButton = findViewById(R.id.start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before the next screen opens.
				editor.putBoolean("SHARED_PREFERRENCE_GUIDE_FINISHED", true);
				editor.commit();
				MapyouAndroidCommonUtils.startNewActivity(GuidePage2Activity.this.getApplication(), AddNewGroupActivity.class);
			}
        });
    }
    
    public SwipeDetector.SwipeListener getSwipeListener() {
        return new SwipeDetector.SwipeListener() {
			public void onDownSwipe(View v) {}
            public void onUpSwipe(View v) {}
            public void onLeftSwipe(View v) {}
            
            // Only a right swipe is handled; the other directions are ignored.
            public void onRightSwipe(View v) {
            	Intent intent = new Intent(GuidePage2Activity.this.getApplication(), GuidePage1Activity.class);
            	// This tells page one to slide in from the right, matching a backward move.
            	intent.putExtra("ACCESS_GUIDE_1_GUID_2", true);
            	// Page 1 below is opened afresh in place of piling a new copy on top of this page.
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
			}
        };
    }
}
