package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * J13, J14, J16: a photo picked in the history screen and a recorded voice go to the other user
 * with my position; a received photo opens full size.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndVoiceMessageTest {

	@Rule
	public final MessagingWorld world = new MessagingWorld();
	private GroupMember other;
	private MessageHistoryListActivity history;

	@Before
	public void setUp() {
		other = world.myGroupWithTheOtherUser();
	}

	@Test
	public void pickedPhotoGoesWithMyPosition() throws Exception {
		openHistoryAtMyPosition();
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.choose_a_picture).performClick();
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();

		Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(Files.createTempDirectory("gallery").toFile(), "holiday.jpg");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		View shown = preview.findViewById(R.id.photoPreviewImageView);
		MessagingWorld.waitFor("the photo is shown", () -> shown.getVisibility() == View.VISIBLE);

		Screens.tapAction(preview, R.id.send_out);
		assertTrue(preview.isFinishing());
		GroupMemberLocation row = sent(EnumGrMemLocType.IMAGE);
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_IMAGE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals(row.fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME").getAsString());
		assertEquals(39.9, push.get("MESSAGING_LOC_INFO_LAT").getAsDouble(), 1e-9);
		assertTrue(world.server.httpGet("/mapyou_china/images/" + row.fileName + "_large.jpg").length() > 0);
	}

	@Test
	public void recordedVoiceGoesWithMyPosition() throws Exception {
		openHistoryAtMyPosition();
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.record_voice).performClick();
		history.findViewById(R.id.recordButtonContainer).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(history, "mRecorder");
		ShadowMediaRecorder microphone = shadowOf(recorder);
		MessagingWorld.waitFor("the recording runs", () -> microphone.getState() == ShadowMediaRecorder.STATE_RECORDING);
		Files.write(new File(microphone.getOutputPath()).toPath(), "#!AMR my voice".getBytes("UTF-8"));
		history.findViewById(R.id.stopButtonContainer).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.playRetrySendContainer).getVisibility());

		history.findViewById(R.id.sendButton).performClick();
		GroupMemberLocation row = sent(EnumGrMemLocType.VOICE);
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_VOICE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals(row.fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME").getAsString());
		assertEquals(39.9, push.get("MESSAGING_LOC_INFO_LAT").getAsDouble(), 1e-9);
		assertEquals("#!AMR my voice", world.server.httpGet("/mapyou_china/images/" + row.fileName + ".3gp"));
	}

	@Test
	public void receivedPhotoOpensFullSizeFromTheHistory() throws Exception {
		String photo = world.otherSendsPhoto();
		world.runMyNextPushedService();
		MessagingWorld.waitFor("the photo arrives", () -> !world.rowsOf(other).isEmpty());
		history = world.openHistory(other, false);
		MessagingWorld.tappableInHistory(history, R.id.message_frame_left).performClick();

		DisplayPhotoActivity display = Robolectric.buildActivity(DisplayPhotoActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();
		MessagingWorld.waitFor("the large photo is shown", () -> display.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
		assertTrue(MapyouAndroidCommonUtils.getFileByFileName(world.app, photo + "_large.jpg").length() > 0);
		assertNotNull(((ImageView) display.findViewById(R.id.displayed_photo)).getDrawable());
	}

	private void openHistoryAtMyPosition() {
		history = world.openHistory(other, false);
		world.givePosition(39.9, 116.4, 30f);
	}

	private GroupMemberLocation sent(EnumGrMemLocType type) {
		MessagingWorld.waitFor("the send ends", () -> !world.rowsOf(other).isEmpty()
				&& world.rowsOf(other).get(0).enumSendStatus != EnumSendStatus.IN_PROGRESS);
		GroupMemberLocation row = world.rowsOf(other).get(0);
		assertEquals(type, row.enumGrMemLocType);
		assertEquals(EnumSendStatus.SUCCEED, row.enumSendStatus);
		return row;
	}
}
