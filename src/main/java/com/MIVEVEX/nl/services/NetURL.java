/*
 * Builds the relative endpoint paths that the networking code requests. Each parameterised method
 * fills one fixed template with String.format, substituting the arguments into the %s slots in the
 * order given; a null argument is written as the text "null". Three getters return constant paths
 * unchanged. The class holds no mutable state, so its methods can be called in any order and from
 * any thread.
 */
package com.MIVEVEX.nl.services;

public class NetURL {
	private static final String BASE_START = "/start/POST/%s/json";
	/**
	 * The only template without a leading slash: liveConnectUrl("c1", "a1", "m") gives
	 * "c1/a1/m/json", so any root must come from the first argument.
	 */
	private static final String BASE_LIVE_CONNECTION_URL = "%s/%s/%s/json";
	private static final String BASE_BUDDY = "/avm/POST/%s/json";
	private static final String BASE_BLOCK = "/ablock/POST/%s/json";
	private static final String BASE_MISC = "/misc/%s/%s/json";
	private static final String BASE_ONLINE_TOTALS = "/signout/%s/%s/json";
	private static final String BASE_ONLINE_ANNOUNCEMENTS = "/a/%s/%s/json";
	private static final String BASE_STATS = "/get_stats/%s/%s/json";

	/**
	 * These two paths end with a slash and have no placeholder, so any further segment has to be
	 * appended by whoever uses them.
	 */
	private static final String FP_POST = "/fp/POST/";
	private static final String SNA_POST = "/sna/POST/";
	private static final String LOGIN_00 = "/login/0/0/json";
	private static final String BASE_GET_USER_DATA = "/get_user_data/%s/%s/json";
	/**
	 * Unlike the other templates this one has no "/json" suffix: postMedia("c1", "x") gives
	 * "/media/c1/x".
	 */
	private static final String BASE_POST_MEDIA = "/media/%s/%s";
	private static final String BASE_UPDATE_MY_INFO = "/update_my_info/%s/%s/json";
	private static final String BASE_PRIVATE_PHOTO_AUTH = "/auth/%s/%s/json";

	public static String getStart(String momentName) {
		return String.format(BASE_START, momentName);
	}

	public static String getUserData(String vars, String momentName) {
		return String.format(BASE_GET_USER_DATA, vars, momentName);
	}

	public static String block(String momentName) {
		return String.format(BASE_BLOCK, momentName);
	}

	public static String liveConnectUrl(String connectionId,
			String connectionAuth, String momentName) {
		// The argument order must match the template's slot order; swapping connectionId and
		// connectionAuth would build a well-formed but wrong path.
		return String.format(BASE_LIVE_CONNECTION_URL, connectionId,
				connectionAuth, momentName);
	}

	public static String privatePhotoPostAuth(String connectionId, String momentName) {
		return String.format(BASE_PRIVATE_PHOTO_AUTH, connectionId, momentName);
	}
	
	public static String updateMyInfo(String connectionId,
			String connectionAuth) {
		return String.format(BASE_UPDATE_MY_INFO, connectionId, connectionAuth);
	}

	public static String postMedia(String connectionId, String mediaUrl) {
		return String.format(BASE_POST_MEDIA, connectionId, mediaUrl);
	}

	public static String buddy(String momentName) {
		return String.format(BASE_BUDDY, momentName);
	}

	public static String misc(String accountId, String connectionId) {
		return String.format(BASE_MISC, accountId, connectionId);
	}

	public static String getOnlineTotals(String connectionId,
										 String connectionAuth) {
		return String.format(BASE_ONLINE_TOTALS, connectionId, connectionAuth);
	}

	public static String getOnlineAnnouncements(String connectionId, String connectionAuth) {
		return String.format(BASE_ONLINE_ANNOUNCEMENTS, connectionId, connectionAuth);
	}

	public static String getStats(String connectionId, String connectionAuth) {
		return String.format(BASE_STATS, connectionId, connectionAuth);
	}

	public static String getFpPost() {
		return FP_POST;
	}

	public static String getLogin00() {
		return LOGIN_00;
	}

	public static String getSnaPost() {
		return SNA_POST;
	}

}
