/*
 * Checks that cloning a ContactAddressInfo whose member location is null keeps the contact name.
 * The clone holds an empty location object instead of null, so reading the clone's location lat
 * needs no null check.
 */
package com.belvebex.mapyou.lib.android.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvebex.mapyou.lib.android.app.MapyouApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class ContactAddressInfoTest {

	@Test
	public void aMemberWithoutALocationClonesWithAnEmptyOne() throws Exception {
		ContactAddressInfo info = new ContactAddressInfo();
		info.setContactName("Carol Zhao");
		info.setGroupMemberLocation(null);

		ContactAddressInfo cloned = info.clone();
		assertEquals("Carol Zhao", cloned.getContactName());
		assertNull(cloned.getGroupMemberLocation().lat);
	}
}
