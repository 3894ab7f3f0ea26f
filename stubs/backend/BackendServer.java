/*
 * Stand-in for the app's backend web service (/mapyou_china/webservice/... and
 * /mapyou_china/images/...): a small in-memory server on the JDK's com.sun.net.httpserver. It does
 * the work the app's callers expect: users and SMS codes (the code it "sends" goes to its log and
 * to getLastSmsCode), groups and members, one-off and group location requests and their answers,
 * messages with stored photo and voice files, call records paired between the two sides, push
 * tokens, and the push each action sends to the other users (queued per device token and fetched
 * by the push stand-in through GET /xgpush_standin/pull/{token}). It also answers the static map
 * image host (GET /staticimage) with a plain placeholder PNG.
 *
 * Start: main(port, default 18080), or BackendServer.start(port) in a test.
 */
package backend;

import backend.BackendHttp.Failure;
import backend.BackendHttp.FilePart;
import backend.BackendHttp.Request;
import backend.BackendHttp.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class BackendServer {

	public static final int DEFAULT_PORT = 18080;

	private static final String WEB_SERVICE_PATH = "/mapyou_china/webservice/";
	private static final String IMAGES_PATH = "/mapyou_china/images/";
	private static final String PUSH_PULL_PATH = "/xgpush_standin/pull/";
	private static final String STATIC_IMAGE_PATH = "/staticimage";
	/** Texts longer than this go by push as an id, fetched with getLargeMessage. */
	private static final int LARGE_MESSAGE_LENGTH = 500;
	/** An OUT and an IN record of the same two users this close in time are the same call. */
	private static final long CALL_PAIRING_WINDOW_MS = 10 * 60 * 1000L;

	// ---- in-memory records ----

	private static class User {
		Long id;
		/** As the user's own app sent it (registration), or as first seen. */
		String phoneNumber;
		/** False once the user registered from the app. */
		boolean isAutoCreate = true;
		String pushToken;
	}

	private static class Group {
		Long id;
		User owner;
		String name;
		Date createdDate;
		List<Member> members = new ArrayList<Member>();
	}

	private static class Member {
		Long id;
		Group group;
		User user;
		/** As the owner's app sent it (echoed back in update_location_group_request). */
		String phoneNumber;
	}

	/** A pending request for one member's location, echoed back by the answer. */
	private static class GroupLocationRequest {
		Long id;
		Member member;
		String locationType;
	}

	/** A one-off request for a contact's location (messaging_based_location). */
	private static class OneOffLocationRequest {
		Long id;
		User requester;
		User requestee;
		String locationType;
	}

	private static class CallRecord {
		Long id;
		User owner;
		User theOtherSide;
		String inOrOut;
		String networkType;
		long time;
		CallRecord paired;
		String lat;
		String lng;
		String address;
		String radius;
	}

	/** The request object of add_new_group, as the app's Gson writes it. */
	private static class GroupObjectSentToServer {
		Long userIdOnServer;
		String groupName;
		List<String> phoneNumberList;
	}

	private final HttpServer httpServer;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private long nextId = 1;

	private final Map<Long, User> usersById = new HashMap<Long, User>();
	private final Map<String, User> usersByPhoneNumber = new HashMap<String, User>();
	private final Map<String, String> pendingSmsCodes = new HashMap<String, String>();
	private final Map<String, String> lastSmsCodes = new HashMap<String, String>();
	private final Map<Long, Group> groups = new HashMap<Long, Group>();
	private final Map<Long, Member> members = new HashMap<Long, Member>();
	private final Map<Long, GroupLocationRequest> groupLocationRequests = new HashMap<Long, GroupLocationRequest>();
	private final Map<Long, OneOffLocationRequest> oneOffLocationRequests = new HashMap<Long, OneOffLocationRequest>();
	private final Map<Long, CallRecord> callRecords = new LinkedHashMap<Long, CallRecord>();
	private final Map<Long, String> messages = new HashMap<Long, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, List<String>> pushQueues = new HashMap<String, List<String>>();

	private BackendServer(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/", new RootHandler());
		// Marker icons that the call history's static map request names.
		files.put("my_location.png", BackendHttp.solidPng(32, 32, 0x2E7D32));
		files.put("the_other_side_location.png", BackendHttp.solidPng(32, 32, 0xC62828));
	}

	// ---- API for a run and for tests ----

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		// The server's dispatcher thread keeps the JVM running.
	}

	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer(port);
		server.httpServer.start();
		log("listening on " + server.getBaseUrl());
		return server;
	}

	public void stop() {
		httpServer.stop(0);
		log("stopped");
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The last SMS code "sent" to this number (any format), or null. */
	public synchronized String getLastSmsCode(String phoneNumber) {
		return lastSmsCodes.get(normalizePhoneNumber(phoneNumber));
	}

	/** GET on this server (path like "/mapyou_china/webservice/..."), body as text. */
	public String httpGet(String path) throws IOException {
		return BackendHttp.call(getBaseUrl() + path, "GET", null);
	}

	/** POST of a form (name, value, name, value, ...) to this server, body as text. */
	public String httpPostForm(String path, String... namesAndValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(BackendHttp.encode(namesAndValues[i])).append('=')
					.append(BackendHttp.encode(namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]));
		}
		return BackendHttp.call(getBaseUrl() + path, "POST", form.toString());
	}

	/** Digits only, without a leading 0086/86 country code; "" when there are no digits. */
	public static String normalizePhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return "";
		}
		String digits = phoneNumber.replaceAll("[^0-9]", "");
		if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.startsWith("86") && digits.length() == 13) {
			digits = digits.substring(2);
		}
		return digits;
	}

	private static void log(String text) {
		System.out.println("[backend] " + text);
	}

	// ---- routing ----

	private class RootHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Response response;
			try {
				synchronized (BackendServer.this) {
					response = route(exchange);
				}
			} catch (Failure e) {
				log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + e.status + " " + e.getMessage());
				response = Response.of(e.status, "text/plain;charset=UTF-8", e.getMessage().getBytes("UTF-8"));
			} catch (RuntimeException e) {
				log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 500 " + e);
				response = Response.of(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
			}
			try {
				response.send(exchange);
			} finally {
				exchange.close();
			}
		}
	}

	private Response route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (path.startsWith(WEB_SERVICE_PATH)) {
			Request request = BackendHttp.readRequest(exchange, path.substring(WEB_SERVICE_PATH.length()));
			log(exchange.getRequestMethod() + " " + path + " " + request.params.keySet());
			return webService(request);
		} else if (path.startsWith(IMAGES_PATH)) {
			String name = BackendHttp.decode(path.substring(IMAGES_PATH.length()));
			byte[] data = files.get(name);
			if (data == null) {
				throw new Failure(404, "no file " + name);
			}
			return Response.of(200, BackendHttp.contentTypeOfFile(name), data);
		} else if (path.startsWith(PUSH_PULL_PATH)) {
			List<String> contents = pushQueues.remove(BackendHttp.decode(path.substring(PUSH_PULL_PATH.length())));
			return Response.json(gson.toJson(contents == null ? new ArrayList<String>() : contents));
		} else if (path.equals(STATIC_IMAGE_PATH)) {
			Request request = BackendHttp.readRequest(exchange, "");
			return Response.of(200, "image/png", BackendHttp.solidPng(
					size(request.param("width"), 400), size(request.param("height"), 300), 0xE8E4D8));
		}
		throw new Failure(404, "no such path " + path);
	}

	private Response webService(Request request) {
		String endpoint = request.segment(0) + "/" + request.segment(1);
		if (endpoint.equals("user/smsAuthRequest")) {
			return smsAuthRequest(request);
		} else if (endpoint.equals("user/validateSmsAuthCode")) {
			return validateSmsAuthCode(request.segment(2), request.segment(3));
		} else if (endpoint.equals("user/registerUser")) {
			return json(wsUser(registerUser(request.requiredParam("phoneNumber"))));
		} else if (endpoint.equals("xgpush/register")) {
			return registerPushToken(request.segment(2), request.segment(3));
		} else if (endpoint.equals("user/callMakingEvent")) {
			return callMakingEvent(request);
		} else if (endpoint.equals("call_record/updateLatLng")) {
			return updateLatLng(request);
		} else if (endpoint.equals("call_record/getTheOtherSideCallRecord")) {
			return getTheOtherSideCallRecord(request);
		} else if (endpoint.equals("messaging_based_location/requestLocInfo")) {
			return requestLocInfo(request);
		} else if (endpoint.equals("messaging_based_location/uploadLocInfo")) {
			return uploadLocInfo(request);
		} else if (endpoint.equals("messaging_based_location/locationTimeout")) {
			return oneOffLocationTimeout(request);
		} else if (endpoint.equals("group_location/add_new_group")) {
			return addNewGroup(request);
		} else if (endpoint.equals("group_location/addGroupMember")) {
			return addGroupMember(request);
		} else if (endpoint.equals("group_location/updateGroupName")) {
			group(request.requiredParam("groupId")).name = request.param("groupName");
			return Response.text("OK");
		} else if (endpoint.equals("group_location/deleteGroup")) {
			// The group list sends the group's id; its members go with it.
			Group group = groups.remove(group(request.requiredParam("groupId")).id);
			for (Member member : group.members) {
				members.remove(member.id);
			}
			return Response.text("OK");
		} else if (endpoint.equals("group_location/update_location_group_request")) {
			return updateLocationGroupRequest(request);
		} else if (endpoint.equals("group_location/update_individual_location_in_group_request")) {
			return updateIndividualLocationInGroupRequest(request);
		} else if (endpoint.equals("group_location/uploadLocInfoForGroup")) {
			return uploadLocInfoForGroup(request);
		} else if (endpoint.equals("group_location/locationTimeout")) {
			return groupLocationTimeout(request);
		} else if (endpoint.equals("messaging/sendMessage") || endpoint.equals("messaging/sendGroupMessage")) {
			return sendMessage(request, endpoint.equals("messaging/sendGroupMessage"));
		} else if (endpoint.equals("messaging/sendPhoto") || endpoint.equals("messaging/sendGroupPhoto")) {
			return sendPhoto(request, endpoint.equals("messaging/sendGroupPhoto"));
		} else if (endpoint.equals("messaging/sendVoice") || endpoint.equals("messaging/sendGroupVoice")) {
			return sendVoice(request, endpoint.equals("messaging/sendGroupVoice"));
		} else if (endpoint.equals("messaging/getLargeMessage")) {
			String message = messages.get(id(request.segment(2)));
			if (message == null) {
				throw new Failure(404, "no message " + request.segment(2));
			}
			return Response.text(message);
		}
		throw new Failure(404, "no such endpoint " + endpoint);
	}

	// ---- users, SMS codes, push tokens ----

	private Response smsAuthRequest(Request request) {
		String phoneNumber = request.requiredParam("phoneNumber");
		String key = normalizePhoneNumber(phoneNumber);
		if (key.length() == 0) {
			throw new Failure(400, "no digits in " + phoneNumber);
		}
		String code = String.format("%04d", random.nextInt(10000));
		pendingSmsCodes.put(key, code);
		lastSmsCodes.put(key, code);
		log("SMS to " + phoneNumber + ": code " + code);
		return Response.text("OK");
	}

	/** A right code registers the user and returns it; a wrong one gets an empty 200. */
	private Response validateSmsAuthCode(String phoneNumber, String code) {
		String key = normalizePhoneNumber(phoneNumber);
		String expected = pendingSmsCodes.get(key);
		if (expected == null || !expected.equals(code)) {
			log("wrong SMS code " + code + " for " + phoneNumber);
			return Response.empty();
		}
		pendingSmsCodes.remove(key);
		return json(wsUser(registerUser(phoneNumber)));
	}

	private User registerUser(String phoneNumber) {
		User user = findOrCreateUser(phoneNumber);
		user.isAutoCreate = false;
		user.phoneNumber = phoneNumber;
		log("registered user " + user.id + " " + phoneNumber);
		return user;
	}

	/** Token "" (or none) unbinds; a token belongs to one user only. */
	private Response registerPushToken(String userId, String token) {
		User user = usersById.get(id(userId));
		if (token == null || token.length() == 0) {
			if (user != null) {
				user.pushToken = null;
			}
			return Response.text("OK");
		}
		for (User other : usersById.values()) {
			if (token.equals(other.pushToken)) {
				other.pushToken = null;
			}
		}
		if (user == null) {
			log("push token " + token + " for unknown user " + userId + " not bound");
		} else {
			user.pushToken = token;
			log("push token " + token + " bound to user " + user.id);
		}
		return Response.text("OK");
	}

	private User findUser(String phoneNumber) {
		return usersByPhoneNumber.get(normalizePhoneNumber(phoneNumber));
	}

	private User findOrCreateUser(String phoneNumber) {
		String key = normalizePhoneNumber(phoneNumber);
		if (key.length() == 0) {
			throw new Failure(400, "no digits in phone number " + phoneNumber);
		}
		User user = usersByPhoneNumber.get(key);
		if (user == null) {
			user = new User();
			user.id = nextId++;
			user.phoneNumber = phoneNumber;
			usersById.put(user.id, user);
			usersByPhoneNumber.put(key, user);
		}
		return user;
	}

	private User requiredUser(String userId) {
		User user = usersById.get(id(userId));
		if (user == null) {
			throw new Failure(400, "unknown user " + userId);
		}
		return user;
	}

	private Map<String, Object> wsUser(User user) {
		Map<String, Object> wsUser = new LinkedHashMap<String, Object>();
		wsUser.put("id", user.id);
		wsUser.put("phoneNumber", user.phoneNumber);
		wsUser.put("isAutoCreate", Boolean.valueOf(user.isAutoCreate));
		wsUser.put("isCompany", Boolean.FALSE);
		return wsUser;
	}

	// ---- call records ----

	private Response callMakingEvent(Request request) {
		User me = usersById.get(id(request.segment(2)));
		User theOtherSide = findOrCreateUser(request.segment(3));
		String inOrOut = request.segment(4);
		if (!"IN".equals(inOrOut) && !"OUT".equals(inOrOut)) {
			throw new Failure(400, "direction must be IN or OUT: " + inOrOut);
		}
		CallRecord record = new CallRecord();
		record.id = nextId++;
		record.owner = me;
		record.theOtherSide = theOtherSide;
		record.inOrOut = inOrOut;
		record.networkType = request.segment(5);
		record.time = System.currentTimeMillis();
		// The other side's record of the same call: the latest unpaired one with the opposite
		// direction, made by the other user about me.
		if (me != null) {
			for (CallRecord candidate : callRecords.values()) {
				if (candidate.paired == null && candidate.owner == theOtherSide && candidate.theOtherSide == me
						&& !candidate.inOrOut.equals(inOrOut) && record.time - candidate.time <= CALL_PAIRING_WINDOW_MS) {
					record.paired = candidate;
				}
			}
			if (record.paired != null) {
				record.paired.paired = record;
				log("call record " + record.id + " paired with " + record.paired.id);
			}
		}
		callRecords.put(record.id, record);
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("myCallRecordId", record.id);
		response.put("theOtherSideUser", wsUser(theOtherSide));
		return json(response);
	}

	private Response updateLatLng(Request request) {
		CallRecord record = callRecord(request.requiredParam("callRecordId"));
		record.lat = requiredNumber(request, "lat");
		record.lng = requiredNumber(request, "lng");
		record.address = request.param("address");
		record.radius = request.param("radius");
		return Response.empty();
	}

	/**
	 * The other side's position for my call record (path segment or field callRecordId):
	 * {"lat":..,"lng":..,"address":..,"radius":..}, or an empty 200 while the other side has not
	 * sent one (or has no record of the call).
	 */
	private Response getTheOtherSideCallRecord(Request request) {
		String callRecordId = request.segment(2) != null && request.segment(2).length() > 0
				? request.segment(2) : request.requiredParam("callRecordId");
		CallRecord theOtherSideRecord = callRecord(callRecordId).paired;
		if (theOtherSideRecord == null || theOtherSideRecord.lat == null) {
			return Response.empty();
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("lat", Double.valueOf(theOtherSideRecord.lat));
		response.put("lng", Double.valueOf(theOtherSideRecord.lng));
		response.put("address", theOtherSideRecord.address);
		response.put("radius", theOtherSideRecord.radius == null || theOtherSideRecord.radius.length() == 0
				? null : Double.valueOf(theOtherSideRecord.radius));
		return json(response);
	}

	private CallRecord callRecord(String callRecordId) {
		CallRecord record = callRecords.get(id(callRecordId));
		if (record == null) {
			throw new Failure(404, "no call record " + callRecordId);
		}
		return record;
	}

	// ---- one-off location requests ----

	private Response requestLocInfo(Request request) {
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		User requester = usersById.get(id(request.param("userId")));
		User requestee = findUser(request.param("requesteePhoneNumber"));
		if (requester == null) {
			response.put("messageBasedLocationResponseStatusEnum", "SERVER_ERROR");
		} else if (requestee == null || requestee.isAutoCreate) {
			response.put("messageBasedLocationResponseStatusEnum", "USER_NOT_REGISTERED");
		} else {
			OneOffLocationRequest locationRequest = new OneOffLocationRequest();
			locationRequest.id = nextId++;
			locationRequest.requester = requester;
			locationRequest.requestee = requestee;
			locationRequest.locationType = locationType(request.param("locationTypeString"));
			oneOffLocationRequests.put(locationRequest.id, locationRequest);
			push(requestee, "GCM_REQUEST_LOCATION_TYPE",
					"UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER", requester.phoneNumber,
					"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", String.valueOf(locationRequest.id),
					"INDIVIDUAL_LOCATION_TYPE", locationRequest.locationType);
			response.put("messageBasedLocationResponseStatusEnum", "SUCCEED");
			response.put("messageBasedLocationIdOnServer", locationRequest.id);
		}
		return json(response);
	}

	/** The requestee's answer: its position goes to the requester (push LATLNG). */
	private Response uploadLocInfo(Request request) {
		OneOffLocationRequest locationRequest = oneOffLocationRequest(request);
		push(locationRequest.requester, "LATLNG",
				"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", String.valueOf(locationRequest.id),
				"UPLOAD_LOC_INFO_LAT", requiredNumber(request, "UPLOAD_LOC_INFO_LAT", "lat"),
				"UPLOAD_LOC_INFO_LNG", requiredNumber(request, "UPLOAD_LOC_INFO_LNG", "lng"),
				"UPLOAD_LOC_INFO_ADDRESS", request.param("UPLOAD_LOC_INFO_ADDRESS", "address"),
				"UPLOAD_LOC_INFO_RADIUS", radius(request),
				"UPLOAD_LOC_INFO_LOCATION_TYPE", answerLocationType(request, locationRequest.locationType));
		return Response.text("OK");
	}

	/** The requestee got no fix in time: the requester is told (push GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE). */
	private Response oneOffLocationTimeout(Request request) {
		OneOffLocationRequest locationRequest = oneOffLocationRequest(request);
		push(locationRequest.requester, "GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE",
				"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", String.valueOf(locationRequest.id),
				"UPLOAD_LOC_INFO_LOCATION_TYPE", answerLocationType(request, locationRequest.locationType));
		return Response.text("OK");
	}

	private OneOffLocationRequest oneOffLocationRequest(Request request) {
		String requestId = request.requiredParam("UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID");
		OneOffLocationRequest locationRequest = oneOffLocationRequests.get(id(requestId));
		if (locationRequest == null) {
			throw new Failure(404, "no location request " + requestId);
		}
		return locationRequest;
	}

	// ---- groups ----

	private Response addNewGroup(Request request) {
		GroupObjectSentToServer sent = gson.fromJson(request.requiredParam("groupObjectSentToServerJsonString"),
				GroupObjectSentToServer.class);
		Group group = new Group();
		group.id = nextId++;
		group.owner = requiredUser(String.valueOf(sent.userIdOnServer));
		group.name = sent.groupName;
		group.createdDate = new Date();
		groups.put(group.id, group);
		Map<String, String> groupMemberMap = new LinkedHashMap<String, String>();
		if (sent.phoneNumberList != null) {
			for (String phoneNumber : sent.phoneNumberList) {
				groupMemberMap.put(String.valueOf(addMember(group, phoneNumber).id), phoneNumber);
			}
		}
		log("group " + group.id + " '" + group.name + "' of user " + group.owner.id + ", members " + groupMemberMap);
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("groupIdOnServer", group.id);
		response.put("groupName", group.name);
		response.put("createdDate", isoDate(group.createdDate));
		response.put("groupMemberMap", groupMemberMap);
		return json(response);
	}

	/** Answers phone number -> member id, the id written as a decimal number (17.0). */
	private Response addGroupMember(Request request) {
		Group group = group(request.requiredParam("groupId"));
		String[] phoneNumbers = gson.fromJson(request.requiredParam("phoneNumberListForGroupMemberAddJson"), String[].class);
		Map<String, Double> response = new LinkedHashMap<String, Double>();
		for (String phoneNumber : phoneNumbers) {
			response.put(phoneNumber, Double.valueOf(addMember(group, phoneNumber).id.doubleValue()));
		}
		return json(response);
	}

	/** The group's member for the number's user; created (with an auto-created user) if missing. */
	private Member addMember(Group group, String phoneNumber) {
		User user = findOrCreateUser(phoneNumber);
		for (Member member : group.members) {
			if (member.user == user) {
				return member;
			}
		}
		Member member = new Member();
		member.id = nextId++;
		member.group = group;
		member.user = user;
		member.phoneNumber = phoneNumber;
		group.members.add(member);
		members.put(member.id, member);
		return member;
	}

	private Group group(String groupId) {
		Group group = groups.get(id(groupId));
		if (group == null) {
			throw new Failure(404, "no group " + groupId);
		}
		return group;
	}

	private Member member(String memberId) {
		Member member = members.get(id(memberId));
		if (member == null) {
			throw new Failure(404, "no group member " + memberId);
		}
		return member;
	}

	// ---- group location requests ----

	/** Asks every registered member; answers member number -> registered. */
	private Response updateLocationGroupRequest(Request request) {
		Group group = group(request.segment(2));
		Map<String, Boolean> response = new LinkedHashMap<String, Boolean>();
		for (Member member : group.members) {
			boolean registered = !member.user.isAutoCreate;
			if (registered) {
				// The app sends no location type for the whole group.
				requestGroupLocation(member, "NETWORK");
			}
			response.put(member.phoneNumber, Boolean.valueOf(registered));
		}
		return json(response);
	}

	private Response updateIndividualLocationInGroupRequest(Request request) {
		Member member = member(request.segment(2));
		boolean registered = !member.user.isAutoCreate;
		if (registered) {
			requestGroupLocation(member, locationType(request.segment(3)));
		}
		return json(Boolean.valueOf(registered));
	}

	private void requestGroupLocation(Member member, String locationType) {
		GroupLocationRequest locationRequest = new GroupLocationRequest();
		locationRequest.id = nextId++;
		locationRequest.member = member;
		locationRequest.locationType = locationType;
		groupLocationRequests.put(locationRequest.id, locationRequest);
		push(member.user, "GCM_REQUEST_GROUP_LOCATION_TYPE",
				"REQUESTER_PHONE_NUMBER", member.group.owner.phoneNumber,
				"GROUP_MEMBER_LOCATION_ID", String.valueOf(locationRequest.id),
				"GROUP_LOCATION_TYPE", locationType);
	}

	/** A member's answer: the position goes to the group's owner under the member's id. */
	private Response uploadLocInfoForGroup(Request request) {
		GroupLocationRequest locationRequest = groupLocationRequest(request);
		push(locationRequest.member.group.owner, "GCM_RECEIVE_GROUP_LOCATION_TYPE",
				"GROUP_MEMBER_ID", String.valueOf(locationRequest.member.id),
				"UPLOAD_LOC_INFO_LAT", requiredNumber(request, "UPLOAD_LOC_INFO_LAT", "lat"),
				"UPLOAD_LOC_INFO_LNG", requiredNumber(request, "UPLOAD_LOC_INFO_LNG", "lng"),
				"UPLOAD_LOC_INFO_ADDRESS", request.param("UPLOAD_LOC_INFO_ADDRESS", "address"),
				"UPLOAD_LOC_INFO_RADIUS", radius(request),
				"UPLOAD_LOC_INFO_LOCATION_TYPE", answerLocationType(request, locationRequest.locationType),
				"UPLOAD_LOC_INFO_RECEIVED_TIME", String.valueOf(System.currentTimeMillis()));
		return Response.text("OK");
	}

	private Response groupLocationTimeout(Request request) {
		GroupLocationRequest locationRequest = groupLocationRequest(request);
		push(locationRequest.member.group.owner, "GCM_GROUP_LOCATION_TIMEOUT_TYPE",
				"GROUP_MEMBER_ID", String.valueOf(locationRequest.member.id),
				"UPLOAD_LOC_INFO_LOCATION_TYPE", answerLocationType(request, locationRequest.locationType));
		return Response.text("OK");
	}

	private GroupLocationRequest groupLocationRequest(Request request) {
		String requestId = request.requiredParam("GROUP_MEMBER_LOCATION_ID");
		GroupLocationRequest locationRequest = groupLocationRequests.get(id(requestId));
		if (locationRequest == null) {
			throw new Failure(404, "no group location request " + requestId);
		}
		return locationRequest;
	}

	// ---- messages ----

	private Response sendMessage(Request request, boolean toGroup) {
		User sender = requiredUser(request.param("userId"));
		String message = request.param("message");
		if (message == null) {
			message = "";
		}
		Long messageId = nextId++;
		messages.put(messageId, message);
		boolean large = message.length() > LARGE_MESSAGE_LENGTH;
		for (User recipient : recipients(request, sender, toGroup)) {
			push(recipient, large ? "GCM_MESSAGE_LARGE_MESSAGING" : "GCM_MESSAGE_MESSAGING",
					"MESSAGING_SENDER_PHONE_NUMBER", sender.phoneNumber,
					"MESSAGING_LOC_INFO_MESSAGE", large ? String.valueOf(messageId) : message,
					"MESSAGING_LOC_INFO_LAT", request.param("lat"),
					"MESSAGING_LOC_INFO_LNG", request.param("lng"),
					"MESSAGING_LOC_INFO_ADDRESS", request.param("address"),
					"MESSAGING_LOC_INFO_RADIUS", request.param("radius"),
					"MESSAGING_LOC_INFO_TYPE", request.param("enumLocationType"),
					"MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE", toGroup ? "GROUP_MESSAGE" : "MESSAGE",
					"MESSAGING_LOC_INFO_RECEIVED_TIME", String.valueOf(System.currentTimeMillis()));
		}
		return Response.text(String.valueOf(messageId));
	}

	/** Stores <base>_large.jpg and <base>_small.jpg; the push names <base>. */
	private Response sendPhoto(Request request, boolean toGroup) {
		User sender = requiredUser(request.param("userId"));
		FilePart large = requiredFile(request, "uploadedImageLarge");
		FilePart small = requiredFile(request, "uploadedImageSmall");
		String base = baseName(large.fileName, "_large.jpg");
		files.put(base + "_large.jpg", large.data);
		files.put(base + "_small.jpg", small.data);
		sendFileMessage(request, sender, toGroup, "GCM_IMAGE_MESSAGING", base, toGroup ? "GROUP_IMAGE" : "IMAGE");
		return Response.text(base);
	}

	/** Stores <base>.3gp; the push names <base>. */
	private Response sendVoice(Request request, boolean toGroup) {
		User sender = requiredUser(request.param("userId"));
		FilePart voice = requiredFile(request, "uploadedVoice");
		String base = baseName(voice.fileName, ".3gp");
		files.put(base + ".3gp", voice.data);
		sendFileMessage(request, sender, toGroup, "GCM_VOICE_MESSAGING", base, toGroup ? "GROUP_VOICE" : "VOICE");
		return Response.text(base);
	}

	private void sendFileMessage(Request request, User sender, boolean toGroup, String pushType, String base,
			String grMemLocType) {
		for (User recipient : recipients(request, sender, toGroup)) {
			push(recipient, pushType,
					"MESSAGING_SENDER_PHONE_NUMBER", sender.phoneNumber,
					"MESSAGING_LOC_INFO_FILE_NAME", base,
					"MESSAGING_LOC_INFO_LAT", request.param("lat"),
					"MESSAGING_LOC_INFO_LNG", request.param("lng"),
					"MESSAGING_LOC_INFO_ADDRESS", request.param("address"),
					"MESSAGING_LOC_INFO_RADIUS", request.param("radius"),
					"MESSAGING_LOC_INFO_TYPE", request.param("enumLocationType"),
					"MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE", grMemLocType,
					"MESSAGING_LOC_INFO_RECEIVED_TIME", String.valueOf(System.currentTimeMillis()));
		}
	}

	/** Direct: the user of member groupMemberId; group: every member's user of groupId but the sender. */
	private Set<User> recipients(Request request, User sender, boolean toGroup) {
		Set<User> recipients = new LinkedHashSet<User>();
		if (toGroup) {
			for (Member member : group(request.requiredParam("groupId")).members) {
				if (member.user != sender) {
					recipients.add(member.user);
				}
			}
		} else {
			recipients.add(member(request.requiredParam("groupMemberId")).user);
		}
		return recipients;
	}

	private FilePart requiredFile(Request request, String name) {
		FilePart file = request.files.get(name);
		if (file == null) {
			throw new Failure(400, "missing file part " + name);
		}
		return file;
	}

	/** The uploaded name without its suffix (and path), safe as a file name; a new one if unusable. */
	private String baseName(String fileName, String suffix) {
		String base = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (base.endsWith(suffix)) {
			base = base.substring(0, base.length() - suffix.length());
		}
		if (!base.matches("[A-Za-z0-9_.-]+")) {
			base = "upload" + (nextId++);
		}
		return base;
	}

	// ---- pushes ----

	/**
	 * Queues a push for the user's device token: a JSON object whose values are all strings
	 * (null becomes ""), with the type under GCM_RECEIVED_MESSAGE_TYPE.
	 */
	private void push(User recipient, String type, String... keysAndValues) {
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("GCM_RECEIVED_MESSAGE_TYPE", type);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			content.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
		}
		String json = gson.toJson(content);
		if (recipient == null || recipient.pushToken == null) {
			log("push dropped, user " + (recipient == null ? null : recipient.id) + " has no push token: " + json);
			return;
		}
		List<String> queue = pushQueues.get(recipient.pushToken);
		if (queue == null) {
			queue = new ArrayList<String>();
			pushQueues.put(recipient.pushToken, queue);
		}
		queue.add(json);
		log("push to user " + recipient.id + " (token " + recipient.pushToken + "): " + json);
	}

	// ---- small helpers ----

	private Response json(Object object) {
		return Response.json(gson.toJson(object));
	}

	private static Long id(String text) {
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			throw new Failure(400, "not an id: " + text);
		}
	}

	/** GPS or NETWORK; anything else (none, "null") is taken as NETWORK. */
	private static String locationType(String text) {
		return "GPS".equals(text) ? "GPS" : "NETWORK";
	}

	private static String answerLocationType(Request request, String requestedType) {
		String sent = request.param("UPLOAD_LOC_INFO_LOCATION_TYPE", "enumLocationType");
		return "GPS".equals(sent) || "NETWORK".equals(sent) ? sent : requestedType;
	}

	private static String requiredNumber(Request request, String... names) {
		String value = request.requiredParam(names);
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new Failure(400, names[0] + " is not a number: " + value);
		}
		return value;
	}

	/** The answer's radius; "0.0" when none was sent, as the receiving side parses it as a float. */
	private static String radius(Request request) {
		String radius = request.param("UPLOAD_LOC_INFO_RADIUS", "radius");
		return radius == null || radius.length() == 0 ? "0.0" : requiredNumber(request, "UPLOAD_LOC_INFO_RADIUS", "radius");
	}

	private static int size(String text, int fallback) {
		try {
			int value = Integer.parseInt(text);
			return value > 0 && value <= 2048 ? value : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String isoDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
