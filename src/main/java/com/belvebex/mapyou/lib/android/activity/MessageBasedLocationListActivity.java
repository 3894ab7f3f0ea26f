/*
 * Screen listing locations obtained through messages, with two menu actions that open a phone-book
 * picker for a network or a GPS location request. The first GPS request shows an info dialog, and
 * a flag in the inherited sharedPref and editor records that it was shown. Only the dialog's
 * positive button clears that flag and goes on to the picker.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

public class MessageBasedLocationListActivity extends AbstractNavigationDrawerActivity{
	
	ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.message_based_location);
        setContentView(R.layout.message_based_location_list);
    	
    	// Uses the platform's standard list id, which the layout must declare.
    	listView = (ListView)findViewById(android.R.id.list);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.getNetworkMessageBasedLocation) {
			Intent intent = new Intent(this, PhoneBookListForMessageBasedLocationListActivity.class);
			// The location type is passed as the enum's name, as a string extra.
			intent.putExtra("INDIVIDUAL_LOCATION_TYPE_KEY", EnumLocationType.NETWORK.name());
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.getGPSMessageBasedLocation) {
			// The flag defaults to true, so the dialog keeps appearing until the user taps the
			// got-it button.
			if (sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_GPS_POSITIONING", true)) {
				final AlertDialog alertDialog = MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, null, R.string.info_gps_positioning_title, R.string.info_gps_positioning_content);
	    		
	    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				alertDialog.dismiss();
	    				// The flag is cleared and committed before leaving, so the dialog is not
	    				// shown again.
	    				editor.putBoolean("SHARED_PREFERRENCE_FIRST_GPS_POSITIONING", false);
	    				editor.commit();
	    				redirectToPhoneBookListActivity();
	    		    }
	   		    });
	    		alertDialog.show();
			}
			else {
				redirectToPhoneBookListActivity();
			}
		}
		// Every item, handled here or not, is also passed to super so the parent can act on its
		// own items.
		return super.onOptionsItemSelected(item);
	}
    
    private void redirectToPhoneBookListActivity() {
    	Intent intent = new Intent(this, PhoneBookListForMessageBasedLocationListActivity.class);
    	intent.putExtra("INDIVIDUAL_LOCATION_TYPE_KEY", EnumLocationType.GPS.name());
		startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getSupportMenuInflater();
    	// This menu is inflated before super runs, so the parent can add its own entries to the
    	// same menu.
    	menuInflater.inflate(R.menu.message_based_location_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
