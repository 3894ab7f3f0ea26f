/*
 * Stateless static helpers, grouped by concern; apart from the shared RANDOM they keep no state.
 * Server access starts at getFullURL, which reads the base address through getMetaValue.
 * downloadFileFromServer pairs that URL with getFileByFileName, the resolver every file helper
 * goes through, so stored names resolve inside getMediaDir. The bitmap helpers build the pieces of
 * a map marker, which callers stack with combineImages and combineImagesWithRedpoit. Phone numbers
 * are cleaned by removeSpecialCharactersForPhoneNumber, which isPhoneNumberUnknown and the SQL
 * clause builder both rely on, and the date helpers share the millisecond constants and
 * getStartOfDay.
 */
package com.belvebex.mapyou.lib.android.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.EnumAlign;
import com.belvebex.mapyou.lib.android.domain.Time;
import com.tencent.android.tpush.XGPushManager;

/**
 * Helpers shared by the screens, services and tasks: server URLs and downloads, the media
 * directory, bitmaps for map markers, phone-number normalisation, date texts and device state.
 * 
 * All media files (photos, voice records, static maps) live in one directory: the app's external
 * files directory, or its internal files directory when no external storage is available.
 */
public class MapyouAndroidCommonUtils {

	/**
	 * Millisecond units shared by isSameMinute, getTimeDifferenceByDates and getFormatDateTime.
	 */
	private static final long ONE_SECOND = 1000L;
	private static final long ONE_MINUTE = 60L * ONE_SECOND;
	private static final long ONE_HOUR = 60L * ONE_MINUTE;
	private static final long ONE_DAY = 24L * ONE_HOUR;

	/**
	 * Read timeout in ms for downloads; the connect timeout comes from MapyouAndroidConstants.
	 */
	private static final int TIME_OUT_FOR_FILE_DOWNLOAD = 50000;

	/**
	 * One instance serves all callers; java.util.Random is thread-safe, so tasks may draw file
	 * names concurrently.
	 */
	private static final Random RANDOM = new Random();

	// ---------------------------------------------------------------- server

	/**
	 * Server base URL (meta-data MAPYOU_SERVER_URL, e.g. "http://127.0.0.1:18080") followed by the
	 * given path, e.g. "/mapyou_china/webservice/user/registerUser".
	 */
	public static String getFullURL(Context context, String path) {
		// getMetaValue returns "" for a missing entry, so trim never meets null here.
		String baseUrl = getMetaValue(context, "MAPYOU_SERVER_URL").trim();
		if (baseUrl.length() == 0) {
			// the meta-data names the string resource server_url; read it directly when the
			// meta-data is missing
			int serverUrlId = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
			if (serverUrlId != 0) {
				baseUrl = context.getString(serverUrlId).trim();
			}
		}
		// Trailing slashes are stripped so the join below leaves exactly one: base "x/" with path
		// "a" or "/a" both give "x/a".
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		if (path == null) {
			return baseUrl;
		}
		// With an empty base and no string resource, the result is the path alone.
		return path.startsWith("/") ? baseUrl + path : baseUrl + "/" + path;
	}

	/**
	 * Value of the application's &lt;meta-data&gt; entry as text, "" when absent.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = applicationInfo.metaData;
			if (metaData != null && key != null) {
				// Bundle.get returns the value in its stored type, so it may be a String, an
				// Integer, a Boolean or another number.
				Object value = metaData.get(key);
				if (value instanceof Integer) {
					// a reference such as @string/server_url may arrive as its resource id
					try {
						Resources resources = context.getResources();
						int id = ((Integer) value).intValue();
						// getResourceTypeName throws NotFoundException for a number that is not a
						// resource id, which sends that number down the plain-number path.
						if ("string".equals(resources.getResourceTypeName(id))) {
							return resources.getString(id);
						}
					} catch (Resources.NotFoundException e) {
						// a plain number
					}
				}
				// Non-string resources and plain numbers come back as their decimal text.
				if (value != null) {
					return String.valueOf(value);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MAPYOU_ANDROID", "Error in class MapyouAndroidCommonUtils, method getMetaValue: ", e);
		}
		return "";
	}

	/**
	 * Registers the device with XG push; the token arrives in XGPushMessageReceiver.onRegisterResult.
	 */
	public static void registerXGPush(Context context) {
		XGPushManager.registerPush(context);
	}

	/**
	 * Downloads SERVER_IMAGE_URL/fileName into the media directory under the same name, e.g.
	 * "123_small.jpg" or "123.3gp". Blocks; throws when the server does not answer 200 or the task
	 * is cancelled. The file is written under a temporary name first, so a failed or cancelled
	 * download leaves no partial file behind.
	 */
	public static void downloadFileFromServer(Context context, String fileName, AsyncTask<?, ?, ?> task) throws IOException {
		// Uri.encode also escapes "/", so fileName must be a single name, not a sub-path.
		String url = getFullURL(context, "/mapyou_china/images/" + Uri.encode(fileName));
		File targetFile = getFileByFileName(context, fileName);
		File partFile = getFileByFileName(context, fileName + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(MapyouAndroidConstants.TIME_OUT_FOR_SERVER_CONNECTION);
		connection.setReadTimeout(TIME_OUT_FOR_FILE_DOWNLOAD);
		boolean succeeded = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			// getResponseCode performs the request, so a non-200 status fails before any file is
			// opened.
			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download of " + url + " failed with HTTP status " + statusCode);
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				// Checked once per buffer of up to 4096 bytes, so a cancellation stops the
				// download as soon as the current read returns.
				if (isCancelled(task)) {
					throw new InterruptedIOException("Download of " + url + " cancelled");
				}
				out.write(buffer, 0, length);
			}
			out.flush();
			// Closed before renaming so all bytes are on disk; setting out to null keeps the
			// finally block from closing it again.
			out.close();
			out = null;
			// A cancellation during the last read still keeps the file from being published.
			if (isCancelled(task)) {
				throw new InterruptedIOException("Download of " + url + " cancelled");
			}
			// The old file is removed first because File.renameTo onto an existing file depends on
			// the platform.
			if (targetFile.exists() && !targetFile.delete()) {
				throw new IOException("Can not replace " + targetFile);
			}
			if (!partFile.renameTo(targetFile)) {
				throw new IOException("Can not rename " + partFile + " to " + targetFile);
			}
			succeeded = true;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			connection.disconnect();
			// Every failure path, including a thrown exception, removes the partial file. The
			// target keeps its old content unless it was already deleted above.
			if (!succeeded) {
				partFile.delete();
			}
		}
	}

	private static boolean isCancelled(AsyncTask<?, ?, ?> task) {
		// The thread's interrupt flag also counts, so a caller without an AsyncTask (null task)
		// can stop a download by interrupting its thread.
		return (task != null && task.isCancelled()) || Thread.currentThread().isInterrupted();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Device description sent with a registration: manufacturer, model, Android release, API level
	 * and product, joined by MOBILE_INFO_DELIMITER.
	 */
	public static String getMobileInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		// Each value except the last is followed by the delimiter, so the text has five fields and
		// four delimiters.
		sb.append(Build.MANUFACTURER).append(MapyouAndroidConstants.MOBILE_INFO_DELIMITER);
		sb.append(Build.MODEL).append(MapyouAndroidConstants.MOBILE_INFO_DELIMITER);
		sb.append(Build.VERSION.RELEASE).append(MapyouAndroidConstants.MOBILE_INFO_DELIMITER);
		sb.append(Build.VERSION.SDK_INT).append(MapyouAndroidConstants.MOBILE_INFO_DELIMITER);
		sb.append(Build.PRODUCT);
		return sb.toString();
	}

	/**
	 * Line number of the SIM, null when the phone does not reveal it.
	 */
	public static String getMyPhoneNumber(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				String lineNumber = telephonyManager.getLine1Number();
				// A null, empty or blank line number gives null, as does a missing permission.
				if (lineNumber != null && lineNumber.trim().length() > 0) {
					return lineNumber.trim();
				}
			}
		} catch (SecurityException e) {
			Log.w("MAPYOU_ANDROID", "No permission to read the phone number", e);
		}
		return null;
	}

	// ---------------------------------------------------------------- media files

	private static File getMediaDir(Context context) {
		// getExternalFilesDir returns null when external storage is not available, hence the
		// internal fallback. Files already written to one directory are not seen in the other.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Absolute path of the given file name in the media directory.
	 */
	public static String getExternalFilePath(Context context, String fileName) {
		return getFileByFileName(context, fileName).getAbsolutePath();
	}

	/**
	 * File of the given name in the media directory; the file itself may not exist yet.
	 */
	public static File getFileByFileName(Context context, String fileName) {
		return new File(getMediaDir(context), fileName);
	}

	/**
	 * "123.3gp" gives "123"; a name without extension stays as it is.
	 */
	public static String getFileNameByFullName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int dotIndex = fullName.lastIndexOf('.');
		// dotIndex > 0 keeps a name that only starts with a dot whole, and only the last extension
		// is cut: "a.b.jpg" gives "a.b".
		return dotIndex > 0 ? fullName.substring(0, dotIndex) : fullName;
	}

	/**
	 * Random non-negative long as text, used as a unique base name of a media file.
	 */
	public static String getRandomLongString() {
		// Clearing the sign bit gives a value from 0 to Long.MAX_VALUE, at most 19 digits;
		// Math.abs would leave Long.MIN_VALUE negative.
		return String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Deletes the given names from the media directory; missing files are skipped.
	 */
	public static void removeFiles(Context context, String... fileNames) {
		if (fileNames == null) {
			return;
		}
		for (String fileName : fileNames) {
			if (fileName != null) {
				File file = getFileByFileName(context, fileName);
				// A failed delete is logged and the loop goes on with the remaining names.
				if (file.exists() && !file.delete()) {
					Log.w("MAPYOU_ANDROID", "Can not delete file " + file);
				}
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG into the media directory. Returns the file, or null on failure.
	 */
	public static File writeImageToFile(Context context, Bitmap bitmap, String fileNameWithExtension) {
		if (bitmap == null || fileNameWithExtension == null) {
			return null;
		}
		File file = getFileByFileName(context, fileNameWithExtension);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality is 90 of 100. The name's extension is not checked, so a ".png" name still
			// gets JPEG bytes.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file;
		} catch (IOException e) {
			Log.e("MAPYOU_ANDROID", "Error in class MapyouAndroidCommonUtils, method writeImageToFile: ", e);
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Decoded image, null when the file is missing or not an image.
	 */
	public static Bitmap getBitmapFromImageFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			// decodeFile returns null for content it can not decode; an out-of-memory error is
			// caught below as well.
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (OutOfMemoryError e) {
			Log.e("MAPYOU_ANDROID", "Image too large: " + file, e);
			return null;
		}
	}

	/**
	 * Loads a stored user photo: an absolute path, or a file name in the media directory. With a
	 * width and/or height the photo is scaled to it (a missing side keeps the aspect ratio). Null
	 * when the photo can not be read.
	 */
	public static Bitmap getPhotoBitmap(Context context, String photoPath, Integer width, Integer height) {
		if (photoPath == null || photoPath.length() == 0) {
			return null;
		}
		// A leading "/" marks an absolute path; any other name is looked up in the media
		// directory.
		File photoFile = photoPath.startsWith("/") ? new File(photoPath) : getFileByFileName(context, photoPath);
		Bitmap bitmap = getBitmapFromImageFile(photoFile);
		if (bitmap == null || (width == null && height == null)) {
			return bitmap;
		}
		int targetWidth;
		int targetHeight;
		if (width != null && height != null) {
			targetWidth = width.intValue();
			targetHeight = height.intValue();
		} else if (width != null) {
			targetWidth = width.intValue();
			// With only a width, a 400 x 300 photo scaled to width 100 gets height round(300 * 100
			// / 400) = 75.
			targetHeight = Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth());
		} else {
			targetHeight = height.intValue();
			targetWidth = Math.round((float) bitmap.getWidth() * targetHeight / bitmap.getHeight());
		}
		// Math.max(1, ...) keeps createScaledBitmap from receiving 0, which a very thin photo
		// could give after rounding.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, targetWidth), Math.max(1, targetHeight), true);
	}

	// ---------------------------------------------------------------- bitmaps

	/**
	 * Scales the bitmap to fit into width x height, keeping its aspect ratio; smaller bitmaps are
	 * enlarged. A square bitmap gives exactly width x height.
	 */
	public static Bitmap resizeImageForImageView(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// The smaller ratio decides: 400 x 300 fitted into 100 x 100 gives scale min(0.25, 0.333)
		// = 0.25 and a 100 x 75 result.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int targetWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
	}

	/**
	 * Copy of the bitmap framed by a border of the given width and colour.
	 */
	public static Bitmap addBorder(Bitmap bitmap, int borderSize, int borderColor) {
		if (bitmap == null) {
			return null;
		}
		// The border widens both sides: 100 x 80 with border 5 gives 110 x 90, with the original
		// drawn at (5, 5) over the filled colour.
		Bitmap bitmapWithBorder = Bitmap.createBitmap(bitmap.getWidth() + 2 * borderSize, bitmap.getHeight() + 2 * borderSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithBorder);
		canvas.drawColor(borderColor);
		canvas.drawBitmap(bitmap, borderSize, borderSize, null);
		return bitmapWithBorder;
	}

	/**
	 * Stacks the first bitmap over the second, both aligned left, centred or right.
	 */
	public static Bitmap combineImages(Bitmap top, Bitmap bottom, EnumAlign align) {
		if (top == null) {
			return bottom;
		}
		if (bottom == null) {
			return top;
		}
		// The narrower image gets transparent space beside it, placed by getAlignedLeft.
		int width = Math.max(top.getWidth(), bottom.getWidth());
		Bitmap combined = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		canvas.drawBitmap(top, getAlignedLeft(width, top.getWidth(), align), 0, null);
		canvas.drawBitmap(bottom, getAlignedLeft(width, bottom.getWidth(), align), top.getHeight(), null);
		return combined;
	}

	private static float getAlignedLeft(int totalWidth, int width, EnumAlign align) {
		if (align == EnumAlign.CENTER) {
			// Centred: totalWidth 100 and width 60 give x = 20.
			return (totalWidth - width) / 2f;
		} else if (align == EnumAlign.RIGHT) {
			return totalWidth - width;
		}
		// LEFT and null both draw at x = 0.
		return 0f;
	}

	/**
	 * Puts the unread red point at the top right of a marker icon whose time label sits at its top
	 * left, right of the label. The icon is widened when the label leaves no room.
	 */
	public static Bitmap combineImagesWithRedpoit(Bitmap redpoint, Bitmap timeLabel, Bitmap icon) {
		if (redpoint == null) {
			return icon;
		}
		if (icon == null) {
			return redpoint;
		}
		// Only the label's width is used; it reserves room so the red point never overlaps the
		// label. With icon 80, label 70 and red point 20, the width is max(80, 90) = 90 and the
		// point starts at x = 70.
		int labelWidth = timeLabel == null ? 0 : timeLabel.getWidth();
		int width = Math.max(icon.getWidth(), labelWidth + redpoint.getWidth());
		int height = Math.max(icon.getHeight(), redpoint.getHeight());
		Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		canvas.drawBitmap(icon, 0, 0, null);
		canvas.drawBitmap(redpoint, width - redpoint.getWidth(), 0, null);
		return combined;
	}

	/**
	 * Half-transparent dark oval marking the exact position under a marker.
	 */
	public static Bitmap drawOval(Context context, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(128, 0, 0, 0));
		// The oval is sized from the raw width and height, while the bitmap itself is at least 1 x
		// 1.
		canvas.drawOval(new RectF(0, 0, width, height), paint);
		return bitmap;
	}

	/**
	 * Marker pointer: a white triangle pointing down, its tip at the centre of a half-transparent
	 * oval below it.
	 */
	public static Bitmap drawTriangleAndOval(Context context, int triangleWidth, int triangleHeight, int ovalWidth, int ovalHeight) {
		int width = Math.max(1, Math.max(triangleWidth, ovalWidth));
		// The oval is centred on the triangle tip at y = triangleHeight, so its lower half,
		// rounded up, lies below the tip. Triangle height 30 with oval height 7 gives 30 + 3 + 1 =
		// 34 rows.
		int height = Math.max(1, triangleHeight + ovalHeight / 2 + ovalHeight % 2);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float centerX = width / 2f;

		Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ovalPaint.setStyle(Paint.Style.FILL);
		ovalPaint.setColor(Color.argb(128, 0, 0, 0));
		// Drawn before the triangle, so the white triangle covers the oval's upper half.
		float ovalTop = triangleHeight - ovalHeight / 2f;
		canvas.drawOval(new RectF(centerX - ovalWidth / 2f, ovalTop, centerX + ovalWidth / 2f, ovalTop + ovalHeight), ovalPaint);

		Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trianglePaint.setStyle(Paint.Style.FILL);
		trianglePaint.setColor(Color.WHITE);
		Path triangle = new Path();
		triangle.moveTo(centerX - triangleWidth / 2f, 0);
		triangle.lineTo(centerX + triangleWidth / 2f, 0);
		triangle.lineTo(centerX, triangleHeight);
		triangle.close();
		canvas.drawPath(triangle, trianglePaint);
		return bitmap;
	}

	/**
	 * One line of text on a rounded background, e.g. the "5 minutes ago" label of a marker.
	 */
	public static Bitmap drawText(String text, int textSize, int textColor, int backgroundColor) {
		String label = text == null ? "" : text;
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Padding is a third of the text size, at least 1: size 30 gives 10 px on every side, and
		// the same 10 px is used as the corner radius.
		int padding = Math.max(1, textSize / 3);
		int textWidth = (int) Math.ceil(textPaint.measureText(label));
		int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		int width = Math.max(1, textWidth + 2 * padding);
		int height = Math.max(1, textHeight + 2 * padding);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);
		canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, backgroundPaint);
		// The ascent is negative, so padding - ascent puts the top of the glyphs at padding.
		canvas.drawText(label, padding, padding - fontMetrics.ascent, textPaint);
		return bitmap;
	}

	/**
	 * Draws a view that is not attached to a window into a bitmap of its wrap-content size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED lets the view take its wrap-content size. layout then gives the view those
		// bounds, which draw needs because a detached view has never had a layout pass.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	// ---------------------------------------------------------------- screen

	public static int convertDpToPixel(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5 px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] getPhoneScreenSize(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
	}

	/**
	 * Info dialog with a "got it" button that closes it; shown when the given icon is clicked.
	 * The dialog is returned unshown, so callers may show it or replace its positive button.
	 */
	public static AlertDialog getAndSetupInfoDialog(Context context, View icon, int titleRes, int messageRes) {
		return getAndSetupInfoDialog(context, icon, context.getString(titleRes), context.getString(messageRes));
	}

	public static AlertDialog getAndSetupInfoDialog(Context context, View icon, String title, String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.create();
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Without an icon the dialog is only returned, and the caller must show it.
		if (icon != null) {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.show();
				}
			});
		}
		return alertDialog;
	}

	public static void hideSoftKeyboard(Context context, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && editText != null) {
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Starts the activity; from a service or application context it opens in a new task.
	 */
	public static void startNewActivity(Context context, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		// Outside an Activity there is no task to join, so Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---------------------------------------------------------------- device state

	/**
	 * True when the top activity of the app's task is the class of the given canonical name.
	 */
	public static boolean isActivityForeground(Context context, String canonicalClassName) {
		if (canonicalClassName == null) {
			return false;
		}
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first, most recent task is examined.
			List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
			if (runningTasks != null && !runningTasks.isEmpty() && runningTasks.get(0).topActivity != null) {
				return canonicalClassName.equals(runningTasks.get(0).topActivity.getClassName());
			}
		} catch (SecurityException e) {
			Log.w("MAPYOU_ANDROID", "Can not read the running tasks", e);
		}
		return false;
	}

	public static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive reports whether the device is awake for the user, which is how "screen on"
		// is read here.
		return powerManager != null && powerManager.isInteractive();
	}

	/**
	 * True when any data connection is up.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// isConnected is used rather than isConnectedOrConnecting, so a network that is still
		// coming up counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
	}

	public static void vibrate(Context context, int milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * Plays the phone's default notification sound.
	 */
	public static void playNotificationAlarm(Context context) {
		try {
			Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(context, notificationUri);
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (Exception e) {
			Log.w("MAPYOU_ANDROID", "Can not play the notification sound", e);
		}
	}

	public static void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {
		// isHeld guards against releasing a lock that is no longer held, which would throw.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Volume level 0 (silence) to 3 (loud) of MediaRecorder.getMaxAmplitude() (0..32767).
	 */
	public static int getVoiceStrengthByMaxAmplitude(int maxAmplitude) {
		// The thresholds map amplitude to levels: 800 gives 0, 4000 gives 1, 11999 gives 2, and
		// 12000 or more gives 3.
		if (maxAmplitude < 1000) {
			return 0;
		} else if (maxAmplitude < 5000) {
			return 1;
		} else if (maxAmplitude < 12000) {
			return 2;
		}
		return 3;
	}

	// ---------------------------------------------------------------- phone numbers and SQL

	/**
	 * Drops spaces, hyphens, brackets, dots and slashes: "+86 138-0013 8000" gives
	 * "+8613800138000". Null stays null.
	 */
	public static String removeSpecialCharactersForPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		// \\s covers tabs and line breaks as well as spaces; a leading + is kept.
		return phoneNumber.replaceAll("[\\s\\-()./]", "");
	}

	/**
	 * True for a missing or hidden caller number: null, blank, the call log's negative
	 * placeholders ("-1", "-2", ...) or text without any digit.
	 */
	public static boolean isPhoneNumberUnknown(String phoneNumber) {
		if (phoneNumber == null) {
			return true;
		}
		String normalized = removeSpecialCharactersForPhoneNumber(phoneNumber.trim());
		// The sign check uses the trimmed original, because normalising would strip the hyphen and
		// turn "-1" into "1".
		if (normalized.length() == 0 || phoneNumber.trim().startsWith("-")) {
			return true;
		}
		// Text with at least one digit counts as known, even when mixed with letters.
		return !normalized.matches(".*[0-9].*");
	}

	/**
	 * SQL expression "replace(expr, 'from', 'to')".
	 */
	public static String getReplacedStringForSqlite(String expression, String from, String to) {
		// The expression is inserted as is, so it must already be valid SQL; from and to are
		// quoted by toSqlLiteral.
		return "replace(" + expression + ", " + toSqlLiteral(from) + ", " + toSqlLiteral(to) + ")";
	}

	/**
	 * Bracketed SQL condition matching the column against a normalised number. The column is
	 * compared without spaces and hyphens; numbers of seven digits or more also match when the
	 * digits of one end with the digits of the other, so "+8613800138000", "008613800138000" and
	 * "13800138000" are the same number.
	 */
	public static String generatePhoneNumberWhereClauseForDB(String phoneNumber, String columnName) {
		if (phoneNumber == null) {
			// Null matches only rows whose column is NULL.
			return "(" + columnName + " IS NULL)";
		}
		String number = removeSpecialCharactersForPhoneNumber(phoneNumber);
		// Only hyphens and spaces are removed on the column side, whereas the number also loses
		// brackets, dots and slashes.
		String normalizedColumn = getReplacedStringForSqlite(getReplacedStringForSqlite(columnName, "-", ""), " ", "");
		String numberLiteral = toSqlLiteral(number);
		StringBuilder sb = new StringBuilder("(");
		sb.append(normalizedColumn).append(" = ").append(numberLiteral);
		String digits = number.startsWith("+") ? number.substring(1) : number;
		// Short or non-numeric values get only the equality test. For the suffix test, "+" is
		// stripped from both sides.
		if (digits.length() >= 7 && digits.matches("[0-9]+")) {
			String digitsColumn = getReplacedStringForSqlite(normalizedColumn, "+", "");
			// Either side may end with the other. For the number 13800138000, a column holding
			// 008613800138000 matches the first LIKE; for the number +8613800138000, a column
			// holding 13800138000 matches the second. The number side holds only digits, so it
			// carries no LIKE wildcards.
			sb.append(" OR (length(").append(digitsColumn).append(") >= 7 AND (")
					.append(digitsColumn).append(" LIKE ").append(toSqlLiteral("%" + digits))
					.append(" OR ").append(toSqlLiteral(digits)).append(" LIKE '%' || ").append(digitsColumn).append("))");
		}
		sb.append(")");
		return sb.toString();
	}

	private static String toSqlLiteral(String value) {
		// Doubling single quotes is SQL's escape inside a string literal: it's becomes 'it''s'.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	// ---------------------------------------------------------------- texts

	/**
	 * The address, or the "unknown address" text when there is none.
	 */
	public static String getAddressText(Context context, String address) {
		if (address == null || address.trim().length() == 0) {
			return context.getString(R.string.unknown_address);
		}
		return address;
	}

	/**
	 * Distance text: "850" + meter below one kilometre, "1.3" + kilometer above. A negative value
	 * (radii larger than the distance) reads as 0.
	 */
	public static String getDistanceStringByValue(Context context, double meters) {
		double value = meters < 0 ? 0d : meters;
		if (value < 1000d) {
			return Math.round(value) + context.getString(R.string.meter);
		}
		// Rounded to one decimal: 1250 m gives round(12.5) / 10 = 1.3, and 2000 m gives 2.0, which
		// the next line prints as "2".
		double kilometers = Math.round(value / 100d) / 10d;
		String kilometerText = kilometers == Math.floor(kilometers) ? String.valueOf((long) kilometers) : String.valueOf(kilometers);
		return kilometerText + context.getString(R.string.kilometer);
	}

	/**
	 * Distance in metres between two positions, null when a coordinate is missing.
	 */
	public static Double getDistanceBetweenTwoLocations(Double lat1, Double lng1, Double lat2, Double lng2) {
		if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) {
			return null;
		}
		float[] results = new float[1];
		// distanceBetween writes the distance in metres to results[0] as a float, which is widened
		// here to Double.
		Location.distanceBetween(lat1.doubleValue(), lng1.doubleValue(), lat2.doubleValue(), lng2.doubleValue(), results);
		return Double.valueOf(results[0]);
	}

	public static String getFormatedDisplayDateByPattern(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat is created per call, since that class is not thread-safe and may
		// not be shared.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Day label of a time relative to today: "today", "yesterday", a weekday of this week
	 * ("this Monday") or of last week ("last Friday"), otherwise the date. Weeks start on Monday.
	 */
	public static String getFormatDateTime(Context context, Long timeInMillis, Date today) {
		if (timeInMillis == null) {
			return "";
		}
		// Both times are cut to local midnight, so only calendar days are compared. Math.round
		// absorbs days of 23 or 25 hours at daylight-saving changes.
		Calendar day = getStartOfDay(timeInMillis.longValue());
		Calendar todayStart = getStartOfDay(today == null ? System.currentTimeMillis() : today.getTime());
		long daysBefore = Math.round((todayStart.getTimeInMillis() - day.getTimeInMillis()) / (double) ONE_DAY);
		if (daysBefore == 0) {
			return context.getString(R.string.today);
		} else if (daysBefore == 1) {
			return context.getString(R.string.yesterday);
		} else if (daysBefore > 1) {
			Calendar weekStart = (Calendar) todayStart.clone();
			// Calendar numbers the days from Sunday 1 to Saturday 7. Adding 5 and taking mod 7
			// makes Monday 0 and Sunday 6, the number of days back to this week's Monday.
			int daysSinceMonday = (todayStart.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			weekStart.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
			Calendar lastWeekStart = (Calendar) weekStart.clone();
			lastWeekStart.add(Calendar.DAY_OF_MONTH, -7);
			int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
			// Days two or more back that fall in this week get a this-weekday label; earlier days
			// of last week get a last-weekday label.
			if (!day.before(weekStart)) {
				return context.getString(getThisWeekdayRes(dayOfWeek));
			} else if (!day.before(lastWeekStart)) {
				return context.getString(getLastWeekdayRes(dayOfWeek));
			}
		}
		// Older days and future times (negative daysBefore) fall through to the plain date.
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	private static Calendar getStartOfDay(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static int getThisWeekdayRes(int dayOfWeek) {
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			return R.string.this_monday;
		case Calendar.TUESDAY:
			return R.string.this_tuesday;
		case Calendar.WEDNESDAY:
			return R.string.this_wednesday;
		case Calendar.THURSDAY:
			return R.string.this_thursday;
		case Calendar.FRIDAY:
			return R.string.this_friday;
		case Calendar.SATURDAY:
			return R.string.this_saturday;
		default:
			return R.string.this_sunday;
		}
	}

	private static int getLastWeekdayRes(int dayOfWeek) {
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			return R.string.last_monday;
		case Calendar.TUESDAY:
			return R.string.last_tuesday;
		case Calendar.WEDNESDAY:
			return R.string.last_wednesday;
		case Calendar.THURSDAY:
			return R.string.last_thursday;
		case Calendar.FRIDAY:
			return R.string.last_friday;
		case Calendar.SATURDAY:
			return R.string.last_saturday;
		default:
			return R.string.last_sunday;
		}
	}

	/**
	 * True when both times fall into the same minute; a negative first time (none yet) never
	 * matches.
	 */
	public static boolean isSameMinute(long firstTimeInMillis, Long secondTimeInMillis) {
		if (firstTimeInMillis < 0 || secondTimeInMillis == null || secondTimeInMillis.longValue() < 0) {
			return false;
		}
		// Epoch milliseconds are divided into whole minutes: 59999 and 60000 lie in different
		// minutes, while 60000 and 119999 lie in the same one.
		return firstTimeInMillis / ONE_MINUTE == secondTimeInMillis.longValue() / ONE_MINUTE;
	}

	/**
	 * The time from "from" to "to" split into days, hours, minutes and seconds; 0 when "to" is not
	 * after "from".
	 */
	public static Time getTimeDifferenceByDates(Date from, Date to) {
		long difference = (from == null || to == null) ? 0L : to.getTime() - from.getTime();
		if (difference < 0) {
			difference = 0L;
		}
		// Each unit takes the remainder of the next larger one: 90061000 ms gives 1 day, 1 hour, 1
		// minute and 1 second.
		int days = (int) (difference / ONE_DAY);
		int hours = (int) ((difference % ONE_DAY) / ONE_HOUR);
		int minutes = (int) ((difference % ONE_HOUR) / ONE_MINUTE);
		int seconds = (int) ((difference % ONE_MINUTE) / ONE_SECOND);
		return new Time(days, hours, minutes, seconds);
	}

	/**
	 * The largest non-zero unit of the time, e.g. "3" + hours; the caller appends "ago".
	 */
	public static String getRoughTimeTextByTime(Context context, Time time) {
		if (time == null) {
			return 0 + context.getString(R.string.seconds);
		}
		// 1 day 5 hours gives "1" + days; an all-zero Time falls through to "0" + seconds.
		if (time.getDay() > 0) {
			return time.getDay() + context.getString(R.string.days);
		} else if (time.getHour() > 0) {
			return time.getHour() + context.getString(R.string.hours);
		} else if (time.getMinute() > 0) {
			return time.getMinute() + context.getString(R.string.minutes);
		}
		return time.getSecond() + context.getString(R.string.seconds);
	}
}
