/*
 * Queries a REST service for the current user's message box within a sub-organisation: it reads
 * the unread count, fetches a page of messages and marks all of them as read. Each call builds its
 * URL from JXConfigManager plus query parameters taken from the session, then sends a GET. A
 * result is accepted only when both the HTTP status and the JSON body's code field are 200. The
 * first two methods run their own loop, which refreshes the token through TokenManager once after
 * a 401 and tries again; the third leaves retrying to RequestUtil. Failures reach the caller as
 * JXException, with code 9999 for every failure these methods raise themselves.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.RequestUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息盒子管理接口
 */
final class MessageBoxManager {

    /**
     * Not meant to be instantiated by callers. The public methods are static.
     */
    private MessageBoxManager() {
    }

    /**
     * Holder class idiom: the JVM initialises this nested class, and so builds the single
     * instance, only on the first getInstance call, with no explicit locking.
     */
    private static class SingletonHolder {
        static final MessageBoxManager INSTANCE = new MessageBoxManager();
    }

    static MessageBoxManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取消息盒子未读数
     *
     * @param suborgId 子组织ID
     * @return 消息盒子未读数
     * @throws com.quavenia.im.exception.JXException 获取消息盒子未读数异常
     */
    public static int getMessageBoxUnreadCount(String suborgId) throws JXException {
        // Every pass of the loop below either sets this from the receipt or throws, so a returned
        // value always comes from the server's unreadCount.
        int size = 0;

        final String path = JXUri.getUnreadCountUrl();

        try {
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
            StringBuilder sb = new StringBuilder(requestUrl);
            // This query uses the session's XMPP username, while the other two methods send
            // getCurrentUsername. suborgId goes in as given, and a null value is appended as the
            // text null.
            sb.append("?username=").append(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
            sb.append("&suborgId=").append(suborgId);
            requestUrl = sb.toString();

            boolean succeed = false;
            // At most two requests are sent. A first 401 raises retryCount to 2, refreshes the
            // token and loops once more; a second 401 finds retryCount at 2 and falls through to
            // the throw below.
            int retryCount = 1;
            while (retryCount <= 2 && !succeed) {
                // The headers are rebuilt on each pass, so the second request carries the token
                // read from the session after the refresh.
                Map<String, String> params = new HashMap<String, String>();
                params.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
                params.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());

                JXResponseEntity rsp = JXHttpClientManager.execute(requestUrl.toString(), params, null, "GET");
                if (rsp != null && rsp.getCode() == 200) {
                    // Setting this ends the loop after the current pass; problems found in the
                    // body still throw rather than retry.
                    succeed = true;
                    String content = rsp.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject rootObj = new JSONObject(content);
                        // The body carries its own status: code must also be 200, and the optional
                        // message is used only in the error text.
                        int responseCode = rootObj.getInt("code");
                        String message = null;
                        if (rootObj.has("message")) {
                            message = rootObj.getString("message");
                        }

                        if (responseCode == 200) {
                            if (rootObj.has("receipt")) {
                                JSONObject receiptObj = rootObj.getJSONObject("receipt");
                                // getInt throws a JSONException if unreadCount is missing or not
                                // numeric, and the catch below turns that into the generic
                                // exception.
                                size = receiptObj.getInt("unreadCount");
                            } else {
                                throw new JXException(9999, "get message box unread count , receipt not found.");
                            }
                        } else {
                            throw new JXException(9999, "get message box unread count , response code =" + responseCode + ", message=" + message);
                        }
                    } else {
                        throw new JXException(9999, "get message box unread count , response content is empty.");
                    }
                } else if (null == rsp) {
                    throw new JXException(9999, "get message box unread count , response is empty.");
                } else {
                    // Only a 401 on the first attempt is retried; any other status, or a second
                    // 401, throws with the HTTP code in the text.
                    if (rsp.getCode() == 401) {
                        if (retryCount <= 1) {
                            retryCount++;
                            JXLog.i(JXLog.Module.mcs, "JXImRestManager", "get message box unread count ", "request rest interface 401, now refresh token...");
                            TokenManager.getInstance().refreshToken();
                            continue;
                        }
                    }
                    throw new JXException(9999, "get message box unread count , response status code =" + rsp.getCode());
                }
            }
        } catch (Exception e) {
            // JXExceptions raised above pass through unchanged after logging. Anything else, such
            // as a JSON parse error, is replaced by a generic 9999 exception that does not carry
            // the original cause.
            JXLog.e(JXLog.Module.mcs, "JXImRestManager", "getMessageBoxUnReadCount", "get message box unread count occur exception.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            throw new JXException(9999, "get message box unread count , occur exception.");
        }

        return size;
    }

    /**
     * 获取消息盒子消息列表
     *
     * @param start    起始位置
     * @param limit    数量
     * @param suborgId 子组织ID
     * @return 消息盒子消息列表
     * @throws com.quavenia.im.exception.JXException 获取消息盒子消息列表异常
     */
    public static List<JXMessage> getMessagesInBox(int start, int limit, String suborgId) throws JXException {
        try {
            final String path = JXUri.getMessageListUrl();
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
            // Here the plain session username is sent, not the XMPP one used for the unread count;
            // start and limit are passed to the server unchecked.
            requestUrl += "?start=" + start + "&limit=" + limit + "&username=" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
            requestUrl += "&suborgId=" + suborgId;

            boolean succeed = false;
            int retryCount = 1;
            // The list is created once, outside the loop, and only the successful pass adds to it,
            // so a 200 reply with an empty list yields an empty result.
            List<JXMessage> messageList = new ArrayList<JXMessage>();
            while (retryCount <= 2 && !succeed) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
                params.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());

                JXResponseEntity rsp = JXHttpClientManager.execute(requestUrl, params, null, "GET");
                if (rsp != null && rsp.getCode() == 200) {
                    succeed = true;

                    String content = rsp.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject rootObj = new JSONObject(content);
                        int responseCode = rootObj.getInt("code");
                        String message = null;
                        if (rootObj.has("message")) {
                            message = rootObj.getString("message");
                        }

                        if (responseCode == 200) {
                            // getJSONArray throws if list is absent, so a reply without it ends in
                            // the generic exception rather than an empty list.
                            JSONArray messageArray = rootObj.getJSONArray("list");
                            if (messageArray != null) {
                                for (int i = 0; i < messageArray.length(); i++) {
                                    JSONObject messageObj = messageArray.getJSONObject(i);
                                    String workgroupJID = messageObj.getString("workgroupJID");
                                    String from = messageObj.getString("agentName");
                                    String body = messageObj.getString("content");
                                    int index = workgroupJID.indexOf("_");
                                    String date = messageObj.getString("creationTime");

                                    // The workgroup JID is cut after its first underscore, so
                                    // abc_sales_01 becomes sales_01. With no underscore, indexOf
                                    // gives -1 and the JID is kept whole.
                                    if (index >= 0) {
                                        workgroupJID = workgroupJID.substring(index + 1, workgroupJID.length());
                                    }

                                    // The entry is built with the send-text helper and then turned
                                    // into a received customer-service message from agentName. Its
                                    // date is set only when creationTime is non-empty, parsed with
                                    // the yyyy-MM-dd HH:mm:ss pattern.
                                    JXMessage msg = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, workgroupJID, body);
                                    if (!TextUtils.isEmpty(date)) {
                                        msg.setDate(DateUtil.getFormattedTimeStamp(date, "yyyy-MM-dd HH:mm:ss"));
                                    }
                                    msg.setFrom(from);
                                    msg.setDirect(JXMessage.Direction.RECEIVE);
                                    messageList.add(msg);
                                }
                            }
                        } else {
                            throw new JXException(9999, "get messages in box , response code = " + responseCode + ",message=" + message);
                        }
                    } else {
                        throw new JXException(9999, "get messages in box , response content is empty.");
                    }
                } else if (null == rsp) {
                    throw new JXException(9999, "get messages in box , response is empty.");
                } else {
                    if (rsp.getCode() == 401) {
                        if (retryCount <= 1) {
                            retryCount++;
                            JXLog.i(JXLog.Module.mcs, "JXImRestManager", "get messages in box ", "request rest interface 401, now refresh token...");
                            TokenManager.getInstance().refreshToken();
                            continue;
                        }
                    }
                    throw new JXException(9999, "get messages in box , response status code =" + rsp.getCode());
                }
            }
            // Reached only after a successful pass, since every other pass throws or retries.
            return messageList;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXImRestManager", "getMessagesInBox", "get messages in box occur exception.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            throw new JXException(9999, "get message box unread count , occur exception.");
        }
    }

    /**
     * 设置消息盒子消息为已读
     *
     * @param suborgId 子组织ID
     * @throws com.quavenia.im.exception.JXException 设置已读异常
     */
    public static void setMessagesAsRead(String suborgId) throws JXException {
        try {
            // Unlike the two methods above, retrying and headers are handled by
            // RequestUtil.requestWithRetry rather than by a loop here.
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(JXUri.getMarkAllAsReadUrl());
            requestUrl += "?username=" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
            requestUrl += "&suborgId=" + suborgId;
            JXResponseEntity rsp = RequestUtil.requestWithRetry(requestUrl, null, "GET");
            // A non-200 HTTP status or an empty body fails before parsing; after that, the body's
            // code must also be 200. Nothing else in the reply is read.
            if (rsp.getCode() != 200 || TextUtils.isEmpty(rsp.getContent())) {
                throw new JXException(9999, "set messages as read , response status code =" + rsp.getCode());
            }
            int responseCode = new JSONObject(rsp.getContent()).getInt("code");
            if (responseCode != 200) {
                throw new JXException(9999, "set messages as read , response code = " + responseCode);
            }
        } catch (Exception e) {
            // Same wrapping as the other methods: a JXException passes through, and anything else
            // becomes code 9999.
            JXLog.e(JXLog.Module.mcs, "JXImRestManager", "setMessagesAsRead", "set messages as read occur exception.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            throw new JXException(9999, "set messages as read , occur exception.");
        }
    }
}
