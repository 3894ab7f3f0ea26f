/*
 * Shows one photo full screen in portrait, preferring the large version and showing the small one
 * while the large one downloads. Both files are found from the base name in the intent plus
 * "_small.jpg" or "_large.jpg". A touch anywhere or the back key closes the screen and, unless it
 * was opened from the message history, reopens the group location screen marked as coming from
 * here. The download task is kept in a field so onPause can cancel it.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.util.Log;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.io.File;

public class DisplayPhotoActivity extends AbstractBaseActivity {
    
    ImageView displayedPhoto;
    
    String photoFileName;
    
    View loadingGif;
    
    View displayPhotoContainer;
    
    /**
     * getBoolean yields false when the key is absent, so by default closing returns to the group
     * location screen.
     */
    Boolean isFromMessageHistoryActivity = false;
    
    /**
     * Holds the running large-photo download so onPause can cancel it; null when no download was
     * started.
     */
    AsyncTask<Void, Void, Void> asyncTask;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getActionBar().hide();
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.display_photo);
        
        // Get photo file name
        Bundle extras = getIntent().getExtras();
        // Base name of the photo; onResume appends the size suffixes.
        photoFileName = extras.getString("KEY_INDICATOR_IS_GROUP_MESSAGING");
        isFromMessageHistoryActivity = extras.getBoolean("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY");
        
        displayedPhoto = (ImageView) findViewById(R.id.displayed_photo);
        loadingGif = findViewById(R.id.loadingGif);
        displayPhotoContainer = findViewById(R.id.displayPhotoContainer);
        
        displayPhotoContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!isFromMessageHistoryActivity) {
                    redirectToGroupLocationActivity();
                }
                finish();
                
                // The screen closes on the first touch event of any kind, such as ACTION_DOWN;
                // returning false leaves the event unconsumed.
                return false;
            }
        });
    }
    
    protected void redirectToGroupLocationActivity() {
        Intent groupLocationIntent = new Intent(this, MapyouAndroidConstants.groupLocationActivity);
        // This flag tells the group location screen that it was opened from here.
        groupLocationIntent.putExtra("INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY", true);
        startActivity(groupLocationIntent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like a tap, while other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFromMessageHistoryActivity) {
                redirectToGroupLocationActivity();
            }
            
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so coming back after onPause cancelled a download checks the files
        // again and may start a new one.
        File photo_small = MapyouAndroidCommonUtils.getFileByFileName(this, photoFileName + "_small.jpg");
        final File photo_large = MapyouAndroidCommonUtils.getFileByFileName(this, photoFileName + "_large.jpg");
        // The large file wins; with only the small one, it is shown and the large one is fetched;
        // with neither, nothing is shown and the loading indicator stays visible.
        if (photo_large.exists()) {
            displayLargePhoto(photo_large);
        } else if (photo_small.exists()) {
            displayedPhoto.setImageBitmap(MapyouAndroidCommonUtils.getBitmapFromImageFile(photo_small));
            
            asyncTask = new AsyncTask<Void, Void, Void>() {
                
                Boolean isDownloadFail = false;
                
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        MapyouAndroidCommonUtils.downloadFileFromServer(getApplicationContext(), photoFileName + "_large.jpg", asyncTask);
                    } catch (Exception ex) {
                        Log.e("MAPYOU_ANDROID", "Can not download large photo from server", ex);
                        // Any failure leaves only the small photo on screen, because onPostExecute
                        // then skips the large one.
                        isDownloadFail = true;
                    }
                    
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    // After cancel(), AsyncTask does not call onPostExecute, so a cancelled
                    // download never replaces the image.
                    if (!isDownloadFail) {
                        displayLargePhoto(photo_large);
                    }
                }
                
            }.execute();
        }
    }

    private void displayLargePhoto(final File photo_large) {
        displayedPhoto.setImageBitmap(MapyouAndroidCommonUtils.getBitmapFromImageFile(photo_large));
        // The loading indicator is hidden only once the large photo is shown.
        loadingGif.setVisibility(View.GONE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (asyncTask != null) {
            // cancel(true) also interrupts the background thread if the download is in progress.
            asyncTask.cancel(true);
        }
    }

}
