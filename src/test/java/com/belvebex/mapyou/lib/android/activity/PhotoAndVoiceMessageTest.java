/*
 * Tests sending photos and voice recordings to another user through the MessagingWorld rule, which
 * supplies the group, the server, the pushes and my position. Each send test opens the history
 * with the other user and gives a position, then sends. sent() then polls that user's rows until
 * the first row leaves IN_PROGRESS and checks that it succeeded with the right type. The push
 * payload and the file on the server are checked last. AsyncTasks go through a paused executor
 * only in tests that call overrideExecutor, so those tests can tap while a task is still queued.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * A photo picked in the history screen and a recorded voice go to the other user
 * with my position; a received photo opens full size.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndVoiceMessageTest {

	@Rule
	public final MessagingWorld world = new MessagingWorld();
	private GroupMember other;
	private MessageHistoryListActivity history;
	/** Holds the screens' background tasks until a test runs them. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		other = world.myGroupWithTheOtherUser();
	}

	@Test
	public void pickedPhotoGoesWithMyPosition() throws Exception {
		PhotoPreviewActivity preview = previewOfAPickedPhoto().get();

		// Sending finishes the preview.
		Screens.tapAction(preview, R.id.send_out);
		assertTrue(preview.isFinishing());
		GroupMemberLocation row = sent(EnumGrMemLocType.IMAGE);
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_IMAGE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals(row.fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME").getAsString());
		// 39.9 is the latitude given in openHistoryAtMyPosition; 1e-9 allows only rounding
		// differences.
		assertEquals(39.9, push.get("MESSAGING_LOC_INFO_LAT").getAsDouble(), 1e-9);
		// The upload is stored as the file name plus _large.jpg and must not be empty.
		assertTrue(world.server.httpGet("/mapyou_china/images/" + row.fileName + "_large.jpg").length() > 0);
	}

	@Test
	public void pickedPhotoStillGoesAfterThePreviewWasPaused() throws Exception {
		ActivityController<PhotoPreviewActivity> preview = previewOfAPickedPhoto();
		// Pausing and resuming before the tap must not stop the photo from going out.
		preview.pause().resume();

		Screens.tapAction(preview.get(), R.id.send_out);
		assertTrue(world.server.httpGet("/mapyou_china/images/" + sent(EnumGrMemLocType.IMAGE).fileName + "_large.jpg").length() > 0);
	}

	@Test
	public void photoTakenWhileTheHistoryWasRecreatedGoes() throws Exception {
		openHistoryAtMyPosition();
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.take_a_photo).performClick();
		Intent camera = shadowOf(history).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes an 800x600 JPEG to the camera's output path, standing in for the camera app.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));

		// Short of memory, the system drops the history while the camera is open.
		ActivityController<MessageHistoryListActivity> screen = ReflectionHelpers.getField(shadowOf(history), "controller");
		history = screen.recreate().get();
		// RESULT_OK with an empty intent; the photo is known only from the earlier EXTRA_OUTPUT
		// path.
		shadowOf(history).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(world.server.httpGet("/mapyou_china/images/" + sent(EnumGrMemLocType.IMAGE).fileName + "_large.jpg").length() > 0);
	}

	@Test
	public void recordedVoiceGoesWithMyPosition() throws Exception {
		openHistoryAtMyPosition();
		recordVoice();
		assertEquals(View.VISIBLE, history.findViewById(R.id.playRetrySendContainer).getVisibility());

		history.findViewById(R.id.sendButton).performClick();
		GroupMemberLocation row = sent(EnumGrMemLocType.VOICE);
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_VOICE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals(row.fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME").getAsString());
		assertEquals(39.9, push.get("MESSAGING_LOC_INFO_LAT").getAsDouble(), 1e-9);
		// The server returns exactly the bytes written in recordVoice, so the file was uploaded
		// unchanged.
		assertEquals("#!AMR my voice", world.server.httpGet("/mapyou_china/images/" + row.fileName + ".3gp"));
	}

	@Test
	public void receivedPhotoOpensFullSizeFromTheHistory() throws Exception {
		String photo = world.otherSendsPhoto();
		// Delivers the other user's push to my side so the photo row is stored.
		world.runMyNextPushedService();
		MessagingWorld.waitFor("the photo arrives", () -> !world.rowsOf(other).isEmpty());
		history = world.openHistory(other, false);
		// A received message sits in the left-hand frame; tapping it starts the full-size display.
		MessagingWorld.tappableInHistory(history, R.id.message_frame_left).performClick();

		DisplayPhotoActivity display = Robolectric.buildActivity(DisplayPhotoActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();
		// The loading image is hidden once loading has ended.
		MessagingWorld.waitFor("the large photo is shown", () -> display.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
		// The large photo has been saved locally under the received name.
		assertTrue(MapyouAndroidCommonUtils.getFileByFileName(world.app, photo + "_large.jpg").length() > 0);
		assertNotNull(((ImageView) display.findViewById(R.id.displayed_photo)).getDrawable());
	}

	@Test
	public void closingTheVoicePanelDeletesTheRecording() throws Exception {
		history = world.openHistory(other, false);
		File recorded = recordVoice();
		// Set only after recording, so just the work that closing starts is held back.
		ShadowPausedAsyncTask.overrideExecutor(background);

		history.findViewById(R.id.closeButton).performClick();
		background.runAll();
		// The recording is deleted only when the held task runs.
		assertFalse(recorded.exists());
	}

	@Test
	public void stopTappedBeforeTheRecorderStartsEndsTheRecording() throws Exception {
		history = world.openHistory(other, false);
		// Set before recording starts, so starting the recorder waits in the executor while stop
		// is tapped.
		ShadowPausedAsyncTask.overrideExecutor(background);
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.record_voice).performClick();
		history.findViewById(R.id.recordButtonContainer).performClick();
		// Read before the held start has run, so the test holds this recorder from the moment it
		// is created.
		ShadowMediaRecorder microphone = shadowOf((MediaRecorder) ReflectionHelpers.getField(history, "mRecorder"));
		background.runAll();

		history.findViewById(R.id.stopButtonContainer).performClick();
		MessagingWorld.idle();
		// The recorder is released even though stop was tapped before it had started.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone.getState());
		assertEquals(View.VISIBLE, history.findViewById(R.id.playRetrySendContainer).getVisibility());
	}

	/** Opens the photo preview from the history at my position and picks a photo there, which it then shows. */
	private ActivityController<PhotoPreviewActivity> previewOfAPickedPhoto() throws Exception {
		openHistoryAtMyPosition();
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.choose_a_picture).performClick();
		ActivityController<PhotoPreviewActivity> screen = Robolectric.buildActivity(PhotoPreviewActivity.class,
				shadowOf(history).getNextStartedActivity()).setup();
		PhotoPreviewActivity preview = screen.get();

		// The preview asks for a photo with ACTION_PICK as soon as it is set up.
		Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(Files.createTempDirectory("gallery").toFile(), "holiday.jpg");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		// The picked photo is returned as the result's data URI.
		shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		View shown = preview.findViewById(R.id.photoPreviewImageView);
		MessagingWorld.waitFor("the photo is shown", () -> shown.getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Records a voice in the history's voice panel, then taps stop; the recorded file. */
	private File recordVoice() throws Exception {
		history.findViewById(R.id.additional_message_type_button).performClick();
		history.findViewById(R.id.record_voice).performClick();
		history.findViewById(R.id.recordButtonContainer).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(history, "mRecorder");
		ShadowMediaRecorder microphone = shadowOf(recorder);
		// Output is only written after the recorder reports that it is recording, so its output
		// path is final.
		MessagingWorld.waitFor("the recording runs", () -> microphone.getState() == ShadowMediaRecorder.STATE_RECORDING);
		File recorded = new File(microphone.getOutputPath());
		// Known bytes let the send test compare the upload with the recording byte for byte.
		Files.write(recorded.toPath(), "#!AMR my voice".getBytes("UTF-8"));
		history.findViewById(R.id.stopButtonContainer).performClick();
		return recorded;
	}

	private void openHistoryAtMyPosition() {
		history = world.openHistory(other, false);
		// The latitude, 39.9, is the value that the push assertions expect.
		world.givePosition(39.9, 116.4, 30f);
	}

	private GroupMemberLocation sent(EnumGrMemLocType type) {
		// Checks both that a row exists and that its send has ended, so a row that is still in
		// progress is not taken as the result.
		MessagingWorld.waitFor("the send ends", () -> !world.rowsOf(other).isEmpty()
				&& world.rowsOf(other).get(0).enumSendStatus != EnumSendStatus.IN_PROGRESS);
		GroupMemberLocation row = world.rowsOf(other).get(0);
		assertEquals(type, row.enumGrMemLocType);
		assertEquals(EnumSendStatus.SUCCEED, row.enumSendStatus);
		return row;
	}
}
