/*
 * Stand-in for the kbeanie image chooser's ImageChooserManager: hands on to Android's image-pick
 * intent (ACTION_PICK, image/*) and, when the result comes back through submit, copies the picked
 * image into the app's folder (external files folder, else internal) and gives the listener its
 * path. The copy is made on the calling thread.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private final Activity activity;
	private final int type;
	private ImageChooserListener listener;

	/**
	 * @param type the request code the pick is started with, and submit expects
	 */
	public ImageChooserManager(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the image picker for a result with the chooser type as request code. The file path is
	 * known only once the image is submitted, so this returns null.
	 *
	 * @throws Exception when no app can pick an image
	 */
	public String choose() throws Exception {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, type);
		return null;
	}

	/**
	 * Takes the picker's result: copies the image at data.getData() and calls onImageChosen, or
	 * onError when there is nothing to copy or the copy fails.
	 */
	public void submit(int requestCode, Intent data) {
		if (listener == null) {
			return;
		}
		if (requestCode != type) {
			listener.onError("Unexpected request code " + requestCode);
			return;
		}
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			listener.onError("No image was chosen");
			return;
		}
		File copy;
		try {
			// The copy and both callbacks run on this thread before submit returns, whereas the
			// kbeanie library processes the picked image on a worker thread of its own.
			copy = copyIntoAppFolder(uri);
		} catch (Exception e) {
			listener.onError("Could not read the chosen image: " + e.getMessage());
			return;
		}
		// Only the original path is given; the kbeanie library also makes thumbnails of the chosen
		// image, which this code never does.
		listener.onImageChosen(new ChosenImage(copy.getAbsolutePath()));
	}

	private File copyIntoAppFolder(Uri uri) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("no content at " + uri);
		}
		File folder = activity.getExternalFilesDir(null);
		if (folder == null) {
			folder = activity.getFilesDir();
		}
		folder.mkdirs();
		File target = new File(folder, "image_chooser_" + System.currentTimeMillis() + extensionOf(uri));
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			target.delete();
			throw e;
		} finally {
			in.close();
			out.close();
		}
		return target;
	}

	/** ".png" etc. from the content type, ".jpg" when unknown. */
	private String extensionOf(Uri uri) {
		String mimeType = null;
		try {
			mimeType = activity.getContentResolver().getType(uri);
		} catch (RuntimeException e) {
			// no provider knows the type; fall back to the path
		}
		String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (extension == null) {
			String path = uri.getLastPathSegment();
			int dot = path == null ? -1 : path.lastIndexOf('.');
			if (dot >= 0 && dot < path.length() - 1) {
				extension = path.substring(dot + 1);
			}
		}
		return "." + (extension == null ? "jpg" : extension);
	}
}
