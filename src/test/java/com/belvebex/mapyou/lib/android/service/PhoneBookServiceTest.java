/*
 * Checks that PhoneBookService reads a contact's full-size photo through the contacts content
 * provider and closes the descriptor it opened. A provider subclass registered under the contacts
 * authority answers every asset request with a freshly written 300x300 PNG and notes the close,
 * which the test then asserts.
 */
package com.belvebex.mapyou.lib.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.belvebex.mapyou.lib.android.activity.PhoneBookContactsProvider;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class PhoneBookServiceTest {

	@Test
	public void aContactsDisplayPhotoIsReadAndItsFileClosed() {
		// Registering under the contacts authority routes the service's photo request here; the
		// contact id 7 is arbitrary because openAssetFile ignores the URI.
		PhotoProvider provider = Robolectric.setupContentProvider(PhotoProvider.class, ContactsContract.AUTHORITY);
		Bitmap photo = PhoneBookService.getInstance().fetchPhotoRealSizeInPhoneBook(RuntimeEnvironment.getApplication(), 7L);
		assertEquals(300, photo.getWidth());
		assertTrue(provider.closed);
	}

	/**
	 * The test phone book, whose contacts' display photo is a 300x300 PNG. Its descriptor
	 * notes being closed rather than closing the file (which Robolectric cannot do on Java 17).
	 */
	public static class PhotoProvider extends PhoneBookContactsProvider {

		/**
		 * Set only by the descriptor's close(); package-private so the test reads it directly.
		 */
		boolean closed;

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
			try {
				// A new temporary file on every call, deleted when the JVM exits.
				File png = File.createTempFile("display_photo", ".png");
				png.deleteOnExit();
				FileOutputStream out = new FileOutputStream(png);
				// PNG is lossless, so the quality argument has no effect; the width of 300 is what
				// the test checks.
				Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// Wraps a real read-only descriptor; the overriding close() only sets the flag, so
				// the file itself stays open.
				ParcelFileDescriptor file = new ParcelFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY)) {
					@Override
					public void close() {
						closed = true;
					}
				};
				// Offset 0 with an unknown length gives the reader the whole file.
				return new AssetFileDescriptor(file, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
			} catch (IOException e) {
				// openAssetFile here declares no checked exception, so an IOException from writing
				// the file is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
}
