/*
 * Saves entities through their own save() and reads them back through the generic BaseDao. It
 * checks that the where and order-by strings reach the SQL unchanged, that list and single-row
 * reads agree, and that saving an entity again updates its row instead of adding one. Each query
 * takes the entity class to build its results, and the where strings name columns that match the
 * field names.
 */
package com.belvebex.mapyou.lib.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class BaseDaoTest {

	/**
	 * Saves a record with only a number and a created time, and returns it with the id save()
	 * assigned.
	 */
	private static TrustListRecord trust(String phoneNumber, long createdMs) {
		TrustListRecord record = new TrustListRecord();
		record.phoneNumber = phoneNumber;
		record.createdDate = new Date(createdMs);
		record.save();
		return record;
	}

	@Test
	public void listAndSingleQueriesWithWhereAndOrderBy() {
		// The type argument comes from the variable, while the class passed to each query decides
		// what is built.
		BaseDao<TrustListRecord> dao = BaseDao.getInstance();
		TrustListRecord first = trust("111", 1000L);
		trust("222", 3000L);
		trust("333", 2000L);

		// A null where clause reads every row. Created times 1000, 3000 and 2000, sorted
		// descending, give 222, 333, 111.
		List<TrustListRecord> all = dao.getMultipleObjectsFromDB(null, "createdDate desc", TrustListRecord.class);
		assertEquals(3, all.size());
		assertEquals("222", all.get(0).phoneNumber);
		assertEquals("333", all.get(1).phoneNumber);
		assertEquals(new Date(1000L), all.get(2).createdDate);

		// Comparing with 2000 keeps the records at 3000 and 2000, so dates are stored as
		// milliseconds; ordered by Id, 222 comes first because it was saved first.
		List<TrustListRecord> later = dao.getMultipleObjectsFromDB("createdDate >= 2000", "Id asc", TrustListRecord.class);
		assertEquals(2, later.size());
		assertEquals("222", later.get(0).phoneNumber);
		// No match gives an empty list, not null.
		assertTrue(dao.getMultipleObjectsFromDB("phoneNumber = '999'", null, TrustListRecord.class).isEmpty());

		// With several rows, the single read returns the first one in the given order.
		assertEquals("222", dao.getSingleObjectFromDB(null, "createdDate desc", TrustListRecord.class).phoneNumber);
		assertEquals("333", dao.getSingleObjectFromDB("phoneNumber = '333'", null, TrustListRecord.class).phoneNumber);
		assertEquals("111", dao.getSingleObjectById(first.getId(), TrustListRecord.class).phoneNumber);
		// A null id gives null rather than an exception.
		assertNull(dao.getSingleObjectById(null, TrustListRecord.class));
	}

	@Test
	public void savedFieldsComeBackAndUpdateKeepsTheRow() {
		BaseDao<GroupMemberLocation> dao = BaseDao.getInstance();
		GroupMemberLocation sent = new GroupMemberLocation();
		sent.groupMemberId = 5L;
		sent.lat = 39.9;
		sent.lng = 116.3;
		// This row has the same member id and has coordinates, so only the isSentOut = 0 condition
		// keeps it out of the query below.
		sent.isSentOut = true;
		sent.save();
		GroupMemberLocation received = new GroupMemberLocation();
		received.groupMemberId = 5L;
		received.lat = 40.1;
		received.lng = 116.4;
		received.radius = 30f;
		received.isSentOut = false;
		received.enumLocationType = EnumLocationType.GPS;
		received.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
		received.createdDate = new Date(5000L);
		received.save();
		assertNotNull(received.getId());

		// Booleans are stored as 0 and 1, which is why the where clause tests isSentOut = 0.
		GroupMemberLocation latest = dao.getSingleObjectFromDB(
				"groupMemberId = 5 and lat is not null and lng is not null and isSentOut = 0", "createdDate desc",
				GroupMemberLocation.class);
		assertEquals(received.getId(), latest.getId());
		assertEquals(Double.valueOf(40.1), latest.lat);
		assertEquals(Float.valueOf(30f), latest.radius);
		assertEquals(Boolean.FALSE, latest.isSentOut);
		assertEquals(EnumLocationType.GPS, latest.enumLocationType);
		assertEquals(GroupMemberLocation.EnumGrMemLocType.LOCATION, latest.enumGrMemLocType);
		// Fields that were never set come back null, not as a default enum or false.
		assertNull(latest.enumSendStatus);
		assertNull(latest.isViewed);

		// Saving an already saved entity updates its row. The sent row has no enumGrMemLocType and
		// enums are matched by name, so exactly one row is expected.
		latest.isViewed = true;
		latest.save();
		List<GroupMemberLocation> rows = dao.getMultipleObjectsFromDB("enumGrMemLocType = 'LOCATION'", null,
				GroupMemberLocation.class);
		assertEquals(1, rows.size());
		assertEquals(Boolean.TRUE, rows.get(0).isViewed);
	}
}
