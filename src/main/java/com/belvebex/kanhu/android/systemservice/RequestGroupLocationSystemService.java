/*
 * Overrides only the five hooks of the individual request service: three extra and form keys and
 * two server paths. The request flow, wake lock, visibility check and time-out are all inherited
 * unchanged.
 */
package com.belvebex.kanhu.android.systemservice;

/**
 * Answers a group member's location request that came by push (GCM_REQUEST_GROUP_LOCATION_TYPE):
 * the same visibility check, fix and time-out as RequestLocationSystemService, with the group
 * request's keys and the group_location endpoints. The server relays the answer to the requester
 * as GCM_RECEIVE_GROUP_LOCATION_TYPE or GCM_GROUP_LOCATION_TIMEOUT_TYPE.
 */
public class RequestGroupLocationSystemService extends RequestLocationSystemService {

	@Override
	protected String getRequesterPhoneNumberKey() {
		// Also used as the form field name in the answer, because the parent reads and posts under
		// the same key.
		return "REQUESTER_PHONE_NUMBER";
	}

	@Override
	protected String getRequestIdKey() {
		return "GROUP_MEMBER_LOCATION_ID";
	}

	@Override
	protected String getLocationTypeKey() {
		return "GROUP_LOCATION_TYPE";
	}

	@Override
	protected String getUploadLocationPath() {
		return "/mapyou_china/webservice/group_location/uploadLocInfoForGroup";
	}

	@Override
	protected String getLocationTimeoutPath() {
		return "/mapyou_china/webservice/group_location/locationTimeout";
	}
}
