package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import java.lang.ref.WeakReference;

/**
 * Scales a photo to the phone's screen size off the UI thread, then shows it in an image view and
 * hides a loading view in its place. Every input is held through a weak reference, so the task
 * does not keep the views or the source bitmap alive. If any of them has been collected before it
 * is needed, that step is skipped.
 */
public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<View> loadingGifReference;
    private final WeakReference<Bitmap> photoBitmapReference;
    private Context context;

    public BitmapWorkerTask(Context context, Bitmap photoBitmap, ImageView imageView, View loadingGif) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        loadingGifReference = new WeakReference<View>(loadingGif);
        this.context = context;
        photoBitmapReference = new WeakReference<Bitmap>(photoBitmap);
    }

	@Override
	protected Bitmap doInBackground(Void... params) {
		            		
        final int[] screensize = MapyouAndroidCommonUtils.getPhoneScreenSize(context);
        
        // The first two entries of the screen size are the target sizes; a collected source bitmap
        // gives null, and then nothing is shown.
        return photoBitmapReference.get() != null ? MapyouAndroidCommonUtils.resizeImageForImageView(photoBitmapReference.get(), screensize[0], screensize[1]) : null; 
	}

    // Once complete
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final View loadingGif = loadingGifReference.get();
            if (imageView != null && loadingGif != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                loadingGif.setVisibility(View.GONE);
            }
        }
    }
}
