/*
 * Runs the voice upload task against a local HTTP backend on port 18080. A user and a friend are
 * registered, a group is created on the server, and two local members are saved: one carries the
 * server's member id, the other an id the server lacks. The overridden executor runs each task's
 * background work inline, and idling the main looper then finishes both sends. Only after that is
 * the status of each member's newest location row read.
 */
package com.belvebex.mapyou.lib.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvebex.mapyou.lib.android.asynctask.SendVoiceWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/** The app's multipart upload (a voice message) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultipartUploadTest {

	/**
	 * Path prefix shared by the backend's web-service endpoints.
	 */
	private static final String WS = "/mapyou_china/webservice/";

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, stopped after it, so no server state carries over between
		// tests.
		server = BackendServer.start(18080);
		// Makes AsyncTask background work run on the calling thread at once instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** File bytes and a non-ASCII text part arrive intact; a 404 for a member the server lacks marks the row ERROR. */
	@Test
	public void voiceReachesTheMemberAndAnErrorStatusMarksTheSendFailed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long me = userId("13800138000");
		long friend = userId("13900000002");
		// Registers a push token for the friend, so the server queues the push that the end of the
		// test pulls.
		server.httpGet(WS + "xgpush/register/" + friend + "/friend-token");
		JSONObject group = new JSONObject(server.httpPostForm(WS + "group_location/add_new_group", "groupObjectSentToServerJsonString",
				"{\"userIdOnServer\":" + me + ",\"groupName\":\"g\",\"phoneNumberList\":[\"13900000002\"]}"));
		// The group has one member, so the first key of groupMemberMap is that member's id on the
		// server.
		GroupMember known = member(Long.valueOf(group.getJSONObject("groupMemberMap").keys().next()));
		GroupMember unknown = member(999L);
		// The sending account is taken from this preference; commit() writes it before the tasks
		// run.
		app.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE).edit()
				.putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", me).commit();
		// The cast wraps, so the bytes run 0..127, then -128..-1, over and over; every byte value
		// occurs, and a dropped or changed byte fails the array comparison.
		byte[] voice = new byte[3000];
		for (int i = 0; i < voice.length; i++) {
			voice[i] = (byte) i;
		}
		// The name without its extension, 4711, is what the push carries as the file name.
		File voiceFile = MapyouAndroidCommonUtils.getFileByFileName(app, "4711.3gp");
		Files.write(voiceFile.toPath(), voice);

		// Both members get the same file and location; only the member unknown to the server gets
		// the 404.
		for (GroupMember member : new GroupMember[] { known, unknown }) {
			new SendVoiceWithLocationAsyncTask(app, false, 39.98, 116.31, 20f, "北京市海淀区", EnumLocationType.GPS,
					member.getId(), voiceFile).execute();
		}
		// Runs what the tasks posted to the main looper, so both sends are finished before the
		// statuses are read.
		shadowOf(Looper.getMainLooper()).idle();

		// The service lists a member's newest row first, hence the get(0) in lastRowStatus.
		assertEquals(EnumSendStatus.SUCCEED, lastRowStatus(known));
		assertEquals(EnumSendStatus.ERROR, lastRowStatus(unknown));
		// Reads the stored file back from the server's images path under the uploaded name.
		try (InputStream in = new URL(server.getBaseUrl() + "/mapyou_china/images/4711.3gp").openStream()) {
			assertArrayEquals(voice, in.readAllBytes());
		}
		// The friend's queued pushes come back as a JSON array of message strings; the first is
		// the voice message.
		JSONObject push = new JSONObject(new JSONArray(server.httpGet("/xgpush_standin/pull/friend-token")).getString(0));
		assertEquals("4711", push.getString("MESSAGING_LOC_INFO_FILE_NAME"));
		assertEquals("北京市海淀区", push.getString("MESSAGING_LOC_INFO_ADDRESS"));
	}

	private long userId(String phone) throws Exception {
		return new JSONObject(server.httpPostForm(WS + "user/registerUser", "phoneNumber", phone)).getLong("id");
	}

	private static GroupMember member(Long idOnServer) {
		GroupMember member = new GroupMember();
		member.groupMemberIdOnServer = idOnServer;
		member.save();
		return member;
	}

	private static EnumSendStatus lastRowStatus(GroupMember member) {
		return GroupLocationService.getInstance().getGroupMemberLocationListByGroupMemberId(member.getId()).get(0).enumSendStatus;
	}
}
