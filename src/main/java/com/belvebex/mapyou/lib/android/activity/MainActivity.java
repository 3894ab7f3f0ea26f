/*
 * Entry screen that shows nothing itself. On create it asks the launcher once for a home-screen
 * shortcut; on each resume it picks the next screen from stored preferences and then finishes.
 * With no account key it opens the welcome page; with an account but an unfinished guide it opens
 * guide page one; with the guide finished it opens the add-group screen while the first-launch
 * flag is still true (its default), and the group location screen otherwise.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.List;

public class MainActivity extends Activity {
	
	protected SharedPreferences sharedPref;
	protected SharedPreferences.Editor editor;
	final Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
    	
    	// The flag is saved after the shortcut broadcast, so the shortcut is requested only once
    	// for as long as these preferences are kept.
    	if (!sharedPref.getBoolean("IS_SHORTCUT_ICON_CREATED", false)) {
    	    addShortCut();
    	    editor.putBoolean("IS_SHORTCUT_ICON_CREATED", true);
    	    editor.commit();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    	// The default is 0, so any stored nonzero account key means an account exists.
    	if (sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0) != 0) {
    		// Redirect to guide activity if the guide has not been finished yet.
    		if (sharedPref.getBoolean("SHARED_PREFERRENCE_GUIDE_FINISHED", false)) {
        		// If this flag was never written it reads as true, so the add-group screen is
        		// shown.
        		boolean isFirstStart = sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", true);
        		if (isFirstStart) {
        			startActivity(new Intent(context, AddNewGroupActivity.class));
        		}
        		else {
        			Intent intent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
        			// CLEAR_TOP together with NEW_TASK brings the group location screen forward
        			// and removes any activities above it.
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(intent);
        		}
        	}
        	else {
        		startActivity(new Intent(context, GuidePage1Activity.class));
        	}
    	}
    	else {
    		startActivity(new Intent(context, WelcomePageActivity.class));
    	}
        // Finishing here means pressing back on the next screen does not return to this empty
        // activity.
        finish();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(null);
	}
	
	/**
	 * Looks through up to 1024 running tasks; at the first task whose base activity belongs to
	 * this package it returns true only if that task holds exactly one activity, and false
	 * otherwise; it returns true when no task matches.
	 */
	private boolean needStartApp() {
		boolean needStart = true;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1024);
		if (!infos.isEmpty()) {// it needs the permission:
								// android.permission.GET_TASKS
			String ourAppPackName = getPackageName();
			int size = infos.size();
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningTaskInfo ti = infos.get(i);
				if (ourAppPackName.equals(ti.baseActivity.getPackageName())) {
					if (ti.numActivities == 1) {
						return needStart;
					} else {
						return false;
					}
				}
			}
			return needStart;
		} else {
			return needStart;
		}
	}

	private void addShortCut() {
		// The shortcut opens the splash screen with ACTION_MAIN.
		Intent shortcutIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
       
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.mapyou_ic_launcher));
        // A duplicate value of false asks the launcher not to add a second copy of a shortcut that
        // already exists.
        addIntent.putExtra("duplicate", false);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
        Toast.makeText(this, getString(R.string.shortcut_is_created), Toast.LENGTH_SHORT).show();
	}
}
