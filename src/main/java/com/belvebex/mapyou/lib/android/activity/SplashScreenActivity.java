package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import com.belvebex.mapyou.lib.R;

public class SplashScreenActivity extends Activity {
 
    // Stop splash screen and go to main screen in 0.5 seconds
    private static int SPLASH_TIME_OUT = 500;
    
    SharedPreferences sharedPref;
    // Holds the delayed hand-over, so that a pause can call it off; the next resume posts it again.
    final Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Splash is locked to portrait.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        setContentView(R.layout.splash_screen);
        
        // The GUIDE_FINISHED flag read in onResume comes from this preferences file.
        sharedPref = this.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        // Both branches open MainActivity; the flag only decides whether to wait first. It is
        // checked on every resume.
        if(sharedPref.getBoolean("SHARED_PREFERRENCE_GUIDE_FINISHED", false)) {
            handler.postDelayed(new Runnable() {
     
                @Override
                public void run() {
                    // This method will be executed once the SPLASH_TIME_OUT.
                    // startActivity will be triggered and the main screen will be started.
                    Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                    // finish() follows so that back from MainActivity does not return to the
                    // splash.
                    startActivity(i);
     
                    // Close the splash screen.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else {
        	Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            // Close the splash screen.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
