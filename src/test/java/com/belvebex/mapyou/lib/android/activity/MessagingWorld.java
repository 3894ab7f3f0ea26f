/*
 * Extends GroupTestWorld with the two users of the messaging tests. start signs me in, binds this
 * phone, registers the other user and binds a push token for it, all before any test runs. One
 * group of helpers acts as the other user purely over HTTP to the test server: texts, multipart
 * photo and voice uploads, and the other user's own group that holds me. They also read back what
 * the server queued for that user's device. The other helpers drive the app side: making my group
 * through the app's own task, opening the history screen, feeding positions, starting the service
 * my next push names, and reading stored rows.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belvebex.mapyou.lib.android.asynctask.createNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The world of the location-message tests: me registered in the app (my account and push token,
 * as registration leaves them), and the other user, played over HTTP with a push token of its own.
 */
public class MessagingWorld extends GroupTestWorld {

	/**
	 * Phone numbers of the two users; the tests also add them as phone-book contacts and compare
	 * pushed numbers against them.
	 */
	public static final String ME = "13800000001";
	public static final String OTHER = "13900000002";
	/**
	 * Common path prefix of the web services the other user's requests go to.
	 */
	private static final String WS = "/mapyou_china/webservice/";
	private static final Gson GSON = new Gson();

	/**
	 * The base world's context under the name the tests use for the app.
	 */
	public final Context app = context;
	/**
	 * Server-side id of the other user, set by start and posted as userId in everything it sends.
	 */
	public long otherId;
	/**
	 * The other user's bound push token; pushesToTheOtherUser fetches that device's queue with it.
	 */
	private String otherToken;
	/**
	 * My member id in the other user's group, as the server returned it; null until the first send
	 * needs that group.
	 */
	private String otherGroupMemberForMe;

	@Override
	protected void start() throws Exception {
		super.start();
		signIn(ME);
		bindThisPhone();
		otherId = register(OTHER);
		// The token is bound after registration, because the binding needs the other user's id.
		otherToken = bindPushToken(otherId);
	}

	/** My group with the other user in it, made through the app; its member for the other user. */
	public GroupMember myGroupWithTheOtherUser() {
		return myGroupWith(OTHER);
	}

	/** My group with this one member, made through the app and selected; that member. */
	public GroupMember myGroupWith(String phoneNumber) {
		// The app's own create-group task runs with a main-looper handler; the wait watches
		// SELECTED_GROUP_ID, which reads -1 until the group is stored and selected.
		new createNewGroupOnServerAsyncTask(app, new Handler(Looper.getMainLooper()), Arrays.asList(phoneNumber), "Family").execute();
		waitFor("the group is stored", () -> prefs.getLong("SELECTED_GROUP_ID", -1) != -1);
		// The group is made with one phone number, so its member list holds that member at index
		// 0.
		return GroupLocationService.getInstance().getGroupMemberListByGroupId(prefs.getLong("SELECTED_GROUP_ID", -1)).get(0);
	}

	/** The other user sends me a text at a position, through its own group that holds me. */
	public String otherSendsText(String text, String lat, String lng) throws Exception {
		// The text goes through the other user's group that holds me, so it reaches me as a member
		// there; the position is posted as strings.
		return server.httpPostForm(WS + "messaging/sendMessage", "userId", "" + otherId, "groupMemberId", otherGroupMemberForMe(),
				"message", text, "lat", lat, "lng", lng, "address", "Other street", "radius", "25.0", "enumLocationType", "GPS");
	}

	/** The other user sends me a photo (its large and small copy); the name the server gives it. */
	public String otherSendsPhoto() throws Exception {
		return otherSendsFiles("sendPhoto", "uploadedImageLarge", jpeg("p_large.jpg", 640, 480), "uploadedImageSmall", jpeg("p_small.jpg", 64, 48));
	}

	/** The other user sends me a recorded voice; the name the server gives it. */
	public String otherSendsVoice() throws Exception {
		// A fresh temporary directory per call, so repeated sends never collide on the file name.
		File voice = new File(Files.createTempDirectory("other").toFile(), "v.3gp");
		Files.write(voice.toPath(), "#!AMR voice".getBytes("UTF-8"));
		return otherSendsFiles("sendVoice", "uploadedVoice", voice.getPath());
	}

	private String otherSendsFiles(String endpoint, String... namesAndPaths) throws Exception {
		// A multi-value map of parts lets the form converter write a multipart body, with files as
		// resources.
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		for (String[] field : new String[][] { { "userId", "" + otherId }, { "groupMemberId", otherGroupMemberForMe() }, { "lat", "31.2" },
				{ "lng", "121.5" }, { "radius", "25.0" }, { "address", "Other street" }, { "enumLocationType", "GPS" } }) {
			form.add(field[0], field[1]);
		}
		// namesAndPaths alternates field name and file path; the i + 1 bound skips a trailing name
		// without a path. Example: four items give two file parts.
		for (int i = 0; i + 1 < namesAndPaths.length; i += 2) {
			form.add(namesAndPaths[i], new FileSystemResource(namesAndPaths[i + 1]));
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		RestTemplate restTemplate = new RestTemplate();
		// Only two converters: the form one writes the multipart request and the string one reads
		// the server's answer as plain text.
		restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(new FormHttpMessageConverter(), new StringHttpMessageConverter()));
		return restTemplate.postForObject(server.getBaseUrl() + WS + "messaging/" + endpoint,
				new HttpEntity<MultiValueMap<String, Object>>(form, headers), String.class);
	}

	private static String jpeg(String name, int width, int height) throws Exception {
		File file = new File(Files.createTempDirectory("other").toFile(), name);
		// A blank RGB image of the given size saved as JPEG; 640x480 and 64x48 give the large and
		// the small copy.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	private String otherGroupMemberForMe() throws Exception {
		// The other user's group is created on the first send only; later sends reuse the cached
		// id.
		if (otherGroupMemberForMe == null) {
			JsonObject sent = new JsonObject();
			sent.addProperty("userIdOnServer", otherId);
			sent.addProperty("groupName", "Theirs");
			sent.add("phoneNumberList", GSON.toJsonTree(Arrays.asList(ME)));
			JsonObject answer = GSON.fromJson(server.httpPostForm(WS + "group_location/add_new_group",
					"groupObjectSentToServerJsonString", GSON.toJson(sent)), JsonObject.class);
			// The answer maps each new member's id to its member; the group was made with my
			// number only, so the first key is mine.
			otherGroupMemberForMe = answer.getAsJsonObject("groupMemberMap").keySet().iterator().next();
		}
		return otherGroupMemberForMe;
	}

	/** The pushes queued for the other user's device, each as its JSON object. */
	public List<JsonObject> pushesToTheOtherUser() throws Exception {
		List<JsonObject> pushes = new ArrayList<JsonObject>();
		// The queue comes back as a JSON array of strings, and each string is itself a JSON
		// object, so each one is parsed twice.
		for (String content : GSON.fromJson(server.httpGet("/xgpush_standin/pull/" + otherToken), String[].class)) {
			pushes.add(GSON.fromJson(content, JsonObject.class));
		}
		return pushes;
	}

	/** Runs the service my next push starts, as the platform would. */
	@SuppressWarnings("unchecked")
	public void runMyNextPushedService() throws Exception {
		// The intent my next push would start; its service class is loaded by name from the
		// intent's component.
		Intent intent = nextPushedService();
		// create() comes first, then startCommand with flags 0 and start id 1, the order in which
		// the platform runs a started service.
		Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
	}

	/** A network fix from the platform, after the 2 s the location clients ask between fixes. */
	public void givePosition(double lat, double lng, float accuracy) {
		// Always through the network provider, so the tests never wait on GPS.
		giveFix(LocationManager.NETWORK_PROVIDER, lat, lng, accuracy);
	}

	/** The message history with one member, or with the whole selected group, as a list opens it. */
	public MessageHistoryListActivity openHistory(GroupMember member, boolean wholeGroup) {
		Intent intent = new Intent(app, MessageHistoryListActivity.class);
		// The extras the history screen reads; the contact name is fixed and the number is always
		// the other user's.
		intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", member.getId());
		intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", "Other");
		intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", OTHER);
		intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", wholeGroup);
		return Robolectric.buildActivity(MessageHistoryListActivity.class, intent).setup().get();
	}

	/** The rows of the history list as it shows them now, section headers included. */
	public static List<View> shownViews(MessageHistoryListActivity history) {
		List<View> views = new ArrayList<View>();
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// getView with a null convert view builds a fresh view for every position, independent of
		// what is on screen; a list without an adapter yields an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			views.add(list.getAdapter().getView(i, null, list));
		}
		return views;
	}

	/** Waits until a listed row's view with this id can be tapped, and returns it. */
	public static View tappableInHistory(MessageHistoryListActivity history, int viewId) {
		View[] tappable = new View[1];
		waitFor("a listed row's view can be tapped", () -> {
			for (View row : shownViews(history)) {
				View view = row.findViewById(viewId);
				// Only a view with a click listener counts, so the wait also covers rows whose
				// listener is set after binding; the last match wins.
				if (view != null && view.hasOnClickListeners()) {
					tappable[0] = view;
				}
			}
			return tappable[0] != null;
		});
		return tappable[0];
	}

	/** The stored rows of a member, newest first. */
	public List<GroupMemberLocation> rowsOf(GroupMember member) {
		List<GroupMemberLocation> rows = GroupLocationService.getInstance().getGroupMemberLocationListByGroupMemberId(member.getId());
		// A null from the service becomes an empty list, so callers can test isEmpty or read index
		// 0 after checking.
		return rows == null ? new ArrayList<GroupMemberLocation>() : rows;
	}

	public GroupMember memberOf(String phoneNumber) {
		// Goes through the user for this number, via getOrCreateUserByPhoneNumber, and then to
		// that user's location-group member.
		return GroupLocationService.getInstance().getLocationGroupMemberByUser(UserService.getInstance().getOrCreateUserByPhoneNumber(phoneNumber));
	}
}
