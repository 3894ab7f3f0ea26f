package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import java.io.File;

/**
 * Loads the user's own photo from a fixed file under the app's external file path in the
 * background. Only when a bitmap was read is it passed to the handler, under one bundle key.
 */
public class GetMyPhotoAsyncTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Handler handler;
	Bitmap myPhotoBitmap;
	
	public GetMyPhotoAsyncTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			
			File myPhotoFile = new File(MapyouAndroidCommonUtils.getExternalFilePath(context, "cooldian_my_own_image.jpg"));
	        // A missing file or a failed read leaves myPhotoBitmap null.
	        if (myPhotoFile.exists()) {
	        	myPhotoBitmap = MapyouAndroidCommonUtils.getBitmapFromImageFile(myPhotoFile);
	        }
        	
		} catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class GetMyPhotoAsyncTask, method doInBackground: ", e);
        }
		return null; 
	}

	@Override
	protected void onPostExecute(Void param) {

		// With no bitmap no message is sent at all, so the handler hears nothing when there is no
		// photo.
		if(myPhotoBitmap != null){
			
			Message msg = handler.obtainMessage();
	        Bundle bundle = new Bundle();
	        bundle.putParcelable("HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP", myPhotoBitmap);
	        msg.setData(bundle);
	        handler.sendMessage(msg);
	        
		}
	   }

}
