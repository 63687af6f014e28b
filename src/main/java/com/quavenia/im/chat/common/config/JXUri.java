/*
 * Builds the relative REST paths the client calls, each starting with /rest/ and then a prefix
 * taken from the shared JXConfigManager. Most use its app-key segment, while the messages,
 * developer-config and agent-workgroup paths use the org id instead. Every builder is static and
 * asks the manager again on each call, so a path reflects the configuration current at that
 * moment. Arguments are appended exactly as given, with no encoding. Subclasses must supply
 * getBaseUrl, which none of the static builders call.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;

public abstract class JXUri {

	/**
	 * Ends with a slash, so the segment appended right after it is joined without adding one.
	 */
	public static final String REST_MODULE_NAME = "/rest/";

	public abstract String getBaseUrl();
	
	/**
	 * Example: customId 42 with app-key segment K gives
	 * /rest/K/mcsusers/getTokenByCustomId?customId=42. The value goes into the query unescaped, so
	 * callers pass an id that is already URL-safe.
	 */
	public static String getTokenByCustomIdUrl(String customId) {
		StringBuilder sb	=new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/mcsusers/getTokenByCustomId?customId=")
				.append(customId);
		return sb.toString();
	}

	/**
	 * Puts userId in the path, so user u1 under K gives /rest/K/mcsusers/u1/token.
	 */
	public static String getMcsUserTokenUrl(String userId) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/mcsusers/").append(userId).append("/token");
		return sb.toString();
	}

	/**
	 * The collection paths for users, chatrooms, groupchats and workgroups take no arguments and
	 * differ only in their final segment.
	 */
	public static String getUsersUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/users");
		return sb.toString();
	}
	
	/**
	 * get config info url
	 * @return
	 */
	public static String getConfigInfoUrl() {
		// StringBuffer gives the same result as the StringBuilder used elsewhere:
		// /rest/K/userconfig/configInfo.
		StringBuffer sb = new StringBuffer();
		sb.append(REST_MODULE_NAME).append(JXConfigManager.getInstance().getUrlOfAppKey());
		sb.append("/userconfig/configInfo");
		return sb.toString();
	}
	
	public static String getChatroomsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/chatrooms");
		return sb.toString();
	}

	public static String getGroupchatsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/groupchats");
		return sb.toString();
	}
	
	public static String getWorkgroupsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/workgroups");
		return sb.toString();
	}
	
	/**
	 * A bug report goes to "bugs", any other feedback to "feedback".
	 */
	public static String getReportBugsUrl(boolean isBugs) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append(isBugs ? "/bugs" : "/feedback");
		return sb.toString();
	}

	public static String getSdkVersionUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/sdk/version");
		return sb.toString();
	}

	/**
	 * Uses the org id rather than the app-key segment, then the channel. Org O, channel c and user
	 * u give /rest/O/c/users/u/messages/mcs.
	 */
	public static String getMcsMessagesUrl(String userId, String channel) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME).append(
				JXConfigManager.getInstance().getOrgId()).append("/")
				.append(channel).append("/users/").append(userId)
				.append("/messages/mcs");
		return sb.toString();
	}
	
	/**
	 * get satisfy list url
	 * @return
	 */
	public static String getSatisfyUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/satisfy");
		return sb.toString();
	}
	
	/**
	 * get satisfy info url
	 * @param infoId
	 * @return
	 */
	public static String getSatisfyUrlById(String infoId) {
		// infoId becomes the last path segment, so 9 gives /rest/K/satisfy/9.
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/satisfy/")
				.append(infoId);
		return sb.toString();
	}
	
	
	/**
	 * Makes two manager lookups, org id and then app name, joined by a slash:
	 * /rest/O/A/developer/config.
	 */
	public static String getDeveloperConfigUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getOrgId())
				.append("/")
				.append(JXConfigManager.getInstance().getAppName())
				.append("/developer/config");
		return sb.toString();
	}

	/**
	 * The trailing APP segment is fixed, and no caller argument changes it.
	 */
	public static String getQuickQuestionUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/quickquestion/")
				.append("APP");
		return sb.toString();
	}
	
	/**
	 * The three msgbox paths share the visitor/msgbox prefix and differ only in the action name at
	 * the end.
	 */
	public static String getUnreadCountUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/visitor/msgbox/getUnreadCount");
		return sb.toString();
	}
	
	public static String getMessageListUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/visitor/msgbox/getMessageList");
		return sb.toString();
	}
	
	public static String getMarkAllAsReadUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/visitor/msgbox/markAllAsRead");
		return sb.toString();
	}
	
	public static String getVisitorInfoUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/mcsusers/visitorInfo");
		return sb.toString();
	}
	
	/**
	 * channel sits between the app-key segment and push/save, giving /rest/K/c/push/save.
	 */
	public static String getPushSaveUrl(String channel) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/").append(channel).append("/push/save");
		return sb.toString();
	}
	
	/**
	 * workgroupNo becomes a path segment, while visitorId is sent as the channelNo query value:
	 * /rest/K/w/push?channelNo=v.
	 */
	public static String getPushUrl(String workgroupNo, String visitorId) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/").append(workgroupNo).append("/push?channelNo=").append(visitorId);
		return sb.toString();
	}

	/**
	 * Scoped by org id like the messages path, giving /rest/O/agents/a/workgroup.
	 */
	public static String getAgentWorkgroupUrl(String agentId) {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getOrgId())
				.append("/agents/")
				.append(agentId).append("/workgroup");
		return sb.toString();
	}
	
	/**
	 * Combines three manager values: the app-key segment in the path, the org id as suborgId and
	 * the channel as channelNo. For example, K, O and c give
	 * /rest/K/imroutes?suborgId=O&channelNo=c.
	 */
	public static String getImRoutesUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/imroutes?suborgId=")
				.append(JXConfigManager.getInstance().getOrgId())
				.append("&channelNo=")
				.append(JXConfigManager.getInstance().getChannel());
		return sb.toString();
	}

}
