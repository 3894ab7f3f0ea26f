/*
 * Checks three helpers of MapyouAndroidCommonUtils. The first builds a SQL where clause for a
 * phone number, run here against an in-memory SQLite table. The second labels days relative to a
 * fixed today, and the third splits the gap between two dates into days, hours, minutes and
 * seconds. All times come from at(), which builds May 2024 dates in the default time zone, so the
 * labels hold whatever zone the test runs in.
 */
package com.belvebex.mapyou.lib.android.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of MapyouAndroidCommonUtils that lookups, section headers and marker labels rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapyouAndroidCommonUtilsTest {

	/** A number saved with or without country code, spaces or hyphens is found by any form of it; short numbers only exactly. */
	@Test
	public void phoneNumberWhereClauseMatchesEveryFormOfTheSameNumber() {
		// A null path creates an in-memory database that disappears with the test.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table t (phoneNumber text)");
		// Three forms of one number, a number that differs only in its last digit, and a short
		// number both bare and with 86 in front.
		for (String saved : new String[] { "+86 138-0013 8000", "13800138000", "008613800138000", "13800138001", "10086", "8610086" }) {
			db.execSQL("insert into t values (?)", new Object[] { saved });
		}
		// matching orders by rowid, so results keep insertion order and can be compared as lists.
		List<String> sameNumber = Arrays.asList("+86 138-0013 8000", "13800138000", "008613800138000");
		assertEquals(sameNumber, matching(db, "138 0013 8000"));
		assertEquals(sameNumber, matching(db, "+8613800138000"));
		// The short number matches only its exact form, not the row with 86 prefixed.
		assertEquals(Arrays.asList("10086"), matching(db, "10086"));
	}

	/** Today Wednesday 2024-05-15; weeks start on Monday. */
	@Test
	public void dayLabelsCountBackFromToday() {
		Context context = RuntimeEnvironment.getApplication();
		// Traced against 15 May 10:00: the 15th at 00:01 is today, the 14th at 23:59 is yesterday,
		// and the 13th is this Monday. The 12th is the Sunday before that Monday, and the 6th is
		// the Monday of last week. The 5th is older still and falls back to a plain date.
		Date today = at(15, 10, 0).getTime();
		assertEquals(context.getString(R.string.today), label(context, at(15, 0, 1), today));
		assertEquals(context.getString(R.string.yesterday), label(context, at(14, 23, 59), today));
		assertEquals(context.getString(R.string.this_monday), label(context, at(13, 8, 0), today));
		assertEquals(context.getString(R.string.last_sunday), label(context, at(12, 8, 0), today));
		assertEquals(context.getString(R.string.last_monday), label(context, at(6, 8, 0), today));
		assertEquals("2024-05-05", label(context, at(5, 8, 0), today));
	}

	@Test
	public void timeDifferenceSplitsIntoDaysHoursMinutesSeconds() {
		Context context = RuntimeEnvironment.getApplication();
		// From 13 May 22:50 to 15 May 01:55:30 is 1 day, 3 hours, 5 minutes and 30 seconds.
		Time time = MapyouAndroidCommonUtils.getTimeDifferenceByDates(at(13, 22, 50).getTime(), new Date(at(15, 1, 55).getTimeInMillis() + 30000));
		assertEquals(Arrays.asList(1, 3, 5, 30), Arrays.asList(time.getDay(), time.getHour(), time.getMinute(), time.getSecond()));
		// With a whole day in the gap, the rough text is the day count and the day unit alone.
		assertEquals("1" + context.getString(R.string.days), MapyouAndroidCommonUtils.getRoughTimeTextByTime(context, time));
		// An end earlier than the start gives all zeros, not negative parts.
		Time none = MapyouAndroidCommonUtils.getTimeDifferenceByDates(at(15, 1, 0).getTime(), at(14, 1, 0).getTime());
		assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(none.getDay(), none.getHour(), none.getMinute(), none.getSecond()));
	}

	private static List<String> matching(SQLiteDatabase db, String number) {
		List<String> found = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select phoneNumber from t where "
				+ MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(number, "phoneNumber") + " order by rowid", null);
		while (cursor.moveToNext()) {
			found.add(cursor.getString(0));
		}
		cursor.close();
		return found;
	}

	private static String label(Context context, Calendar time, Date today) {
		// Passing today explicitly keeps the labels fixed instead of following the clock.
		return MapyouAndroidCommonUtils.getFormatDateTime(context, time.getTimeInMillis(), today);
	}

	/** A time in May 2024 in the default time zone. */
	private static Calendar at(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the same arguments always give
		// the same instant.
		calendar.clear();
		calendar.set(2024, Calendar.MAY, day, hour, minute);
		return calendar;
	}
}
