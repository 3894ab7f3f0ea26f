/*
 * Checks CallHistoryService on an empty call log. Grouping it gives no groups, and the cursor
 * built from those groups has no rows. Removing a phone number from the empty grouping leaves it
 * empty.
 */
package com.belvebex.mapyou.lib.android.service;

import static org.junit.Assert.assertEquals;

import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.domain.CallHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class CallHistoryServiceTest {

	private final CallHistoryService service = CallHistoryService.getInstance();

	@Test
	public void anEmptyCallLogGivesACursorWithNoRows() {
		// An empty input must group into an empty list without throwing.
		List<List<CallHistory>> groups = service.getGroupOfCallHistory(new ArrayList<CallHistory>());
		assertEquals(0, service.generateCursorAsPerGroupCallHistory(groups).getCount());
	}

	@Test
	public void anEmptyCallLogFilteredByANumberLeavesNoGroup() {
		List<List<CallHistory>> groups = service.getGroupOfCallHistory(new ArrayList<CallHistory>());
		// The removal works in place on the list it is given, so the size is read from that same
		// list afterwards.
		service.removeCallHistoryAsPerPhoneNumber("13800000001", groups);
		assertEquals(0, groups.size());
	}
}
