/*
 * Saves two trust-list records and loads them through the cursor loader that TrustListService
 * returns. It calls loadInBackground directly, so no loader manager is involved. The cursor must
 * list the newer record first and expose each row's id as _id, which cursor adapters require. It
 * must also watch the record's content URI, so that a list shown from it is told of changes to the
 * table.
 */
package com.belvebex.mapyou.lib.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class TrustListServiceTest {

	@Test
	public void cursorLoaderReturnsSavedRowsNewestFirstWithId() {
		Context context = RuntimeEnvironment.getApplication();
		TrustListRecord older = new TrustListRecord();
		older.phoneNumber = "13800000001";
		older.createdDate = new Date(1000L);
		older.save();
		TrustListRecord newer = new TrustListRecord();
		newer.phoneNumber = "13800000002";
		newer.createdDate = new Date(2000L);
		newer.save();

		// The cast is needed because the service declares a more general loader type.
		CursorLoader loader = (CursorLoader) TrustListService.getInstance().getCursorLoaderForAllTrustListRecord(context);
		// Runs the query on the test thread; the cursor is this test's to close, hence the
		// finally.
		Cursor cursor = loader.loadInBackground();
		assertNotNull(cursor);
		try {
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("13800000002", cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber")));
			// The record's id must come out under _id, not only under the entity's own id column.
			assertEquals(newer.getId().longValue(), cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			cursor.moveToNext();
			assertEquals(older.getId().longValue(), cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			// The notification URI is the table URI with no id, so a change to any record in the
			// table notifies this cursor.
			assertEquals(ContentProvider.createUri(TrustListRecord.class, null), cursor.getNotificationUri());
		} finally {
			cursor.close();
		}
	}
}
