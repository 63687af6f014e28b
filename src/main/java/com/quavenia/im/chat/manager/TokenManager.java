/*
 * Holds the current authentication token for the IM session and obtains new ones. getToken reuses
 * a stored token when the caller's password matches the saved last-login password and the token
 * has not expired; otherwise it asks the session for a new one. refreshToken and
 * refreshTokenForVisitor renew the token from the session's password or, lacking one, from the
 * device id via fetchTokenByCustomId. fetchTokenByCustomId and authenticateToken call REST
 * endpoints and parse a receipt into a Record whose value is the username and whose key is the
 * token. Every path that obtains a token stores it in currentToken, which getCurrentToken returns.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.AuthException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.NetworkException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TokenManager {

    private final String tag = "tokenmng";

    public static TokenManager instance;

    /**
     * Last token obtained by any method here. key holds the token string, value holds the username
     * (set by the two REST methods), and getToken reads timestamp as an expiry time in
     * milliseconds.
     */
    private Record currentToken;

    private TokenManager() {
    }

    /**
     * Synchronized on the class, so calls through this method build at most one instance, on the
     * first call.
     */
    public synchronized static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    /**
     * 获取token，记录默认为用户名和token结构体
     *
     * @param userName token关联用户
     * @param passwd   获取token密码
     * @return token记录实例
     */
    public final Record getToken(String userName, String passwd)
            throws NetworkException, AuthException,
            JXException, IOException, Exception {
        Record token = null;

        // 是否是退出后再次登录，如果是使用保存的密码
        String encryptPass = AppSettings.getInstance().getLastLoginPassword();
        if (!TextUtils.isEmpty(encryptPass)) {
            // The saved last-login password is stored Base64-encoded and is decoded here before
            // the comparison.
            String decryptPass = new String(Base64.decode(encryptPass, Base64.DEFAULT));
            // A matching password allows reuse of the token stored for this user. A null password
            // means logging in again with the saved one, with no token lookup. Any other password
            // skips both, so a new session is requested.
            if (passwd != null && passwd.equals(decryptPass)) {// 如果密码一样
                // 查看db中是否已经存在与用户相关的token
                token = JXEntityFactory.getInstance().getTokenDao()
                        .findToken(userName);
            } else if (passwd == null) {// 如果要登录的时候，密码为空
                passwd = decryptPass;
            }
        }

        // A record with an empty key counts as no token.
        if (token == null || TextUtils.isEmpty(token.key)) {
            currentToken = null;
        } else {
            // 缓存的token
            currentToken = token;
        }

        if (currentToken != null) {
            long tokenExpiredTime = currentToken.timestamp;
            // timestamp is an absolute expiry time: a token with timestamp 5000 is returned while
            // currentTimeMillis is at most 4999, and from 5000 on a new session is requested.
            boolean isTokenValid = System.currentTimeMillis() < tokenExpiredTime;
            if (isTokenValid) {
                return currentToken;
            }
        }

        // requestSession runs with the possibly replaced password; if no password was given and
        // none was saved, passwd is still null here.
        currentToken = JXEntityFactory.getInstance()
                .getSession().requestSession(userName, passwd);

        return currentToken;
    }

    /**
     * 刷新token
     */
    public final void refreshToken() {
        JXLog.d(JXLog.Module.token, tag, "refresh", "refresh token");

        // Without a logged-in session nothing is requested; refreshTokenForVisitor below runs the
        // same steps without this check.
        if (!JXEntityFactory.getInstance().getSession().isLoggedIn()) {
            JXLog.e(JXLog.Module.token, tag, "refresh", "has not login operation, refresh token refused");
            return;
        }

        try {
            String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            String password = JXEntityFactory.getInstance().getSession().getCurrentPassword();
            // A stored password is preferred; only when it is empty does the device id serve as
            // the customId.
            if (!TextUtils.isEmpty(password)) {
                currentToken = JXEntityFactory.getInstance().getSession().requestSession(username, password);
            } else {
                JXLog.d(JXLog.Module.token, tag, "refresh", "password empty, refresh token by customId");
                String customId = JXEntityFactory.getInstance().getSession().getDeviceId();
                if (!TextUtils.isEmpty(customId)) {
                    currentToken = fetchTokenByCustomId(customId);
                } else {
                    JXLog.e(JXLog.Module.token, tag, "refresh", "refresh token failed: customId is empty");
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers such as the 401 retry in
            // MessageBoxManager carry on without knowing whether currentToken changed.
            JXLog.e(JXLog.Module.token, tag, "refresh", e.getMessage(), e);
        }
    }

    public final Record getCurrentToken() {
        return currentToken;
    }

    /**
     * 通过customId获取token
     */
    public final Record fetchTokenByCustomId(String customId)
            throws JXException, IOException, Exception {
        final String func = "getTokenByCustomId";

        Record token = null;
        // Only the timeout is set; unlike authenticateToken, no token header is sent.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));

        try {
            final String path = JXUri.getTokenByCustomIdUrl(customId);
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);

            JXResponseEntity rsp = JXHttpClient.getInstance()
                    .execute(requestUrl, params, null, "GET");

            // Success needs HTTP 200 and a body code of 200. A different body code is thrown with
            // the server's own code and message, and a non-200 status is thrown as 1005.
            int statusCode = rsp.getCode();
            if (statusCode == 200) {
                String content = rsp.getContent();

                JSONObject rspJson = new JSONObject(content);
                int code = rspJson.getInt("code");

                // 鉴权失败和鉴权成功后分别进行处理
                if (code != 200) {
                    String message = rspJson.getString("message");
                    throw new JXException(code, message);
                }

                JSONObject receipt = rspJson.getJSONObject("receipt");
                String username = receipt.getString("username");
                String tokenValue = receipt.getString("token");

                // Only value and key are filled; timestamp is left as the Record constructor
                // leaves it.
                token = new Record();
                token.value = username;
                token.key = tokenValue;

                currentToken = token;

                JXLog.d(JXLog.Module.token, tag, func, "get token succeed");

            } else {
                JXLog.w(JXLog.Module.token, tag, func,
                        "get token, last status code:" + statusCode + " message = " + rsp.getContent());

                throw new JXException(1005, "server interanl");
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, tag, func, "get token failed customId=" + customId);
            JXLog.e(JXLog.Module.token, tag, func, e.getMessage(), e);
            // Timeouts map to 1002, and JXExceptions, including the 1005 and body-code ones thrown
            // above, pass through. Any other exception becomes 9999 with its message.
            if (e instanceof SocketTimeoutException) {
                throw new JXException(1002, "login timeout.");
            } else if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(9999, e.getMessage());
            }
        }

        return token;
    }

    /**
     * 认证token
     *
     * @throws JXException 1、系统错误<p>
     *                     2、超时<p>
     *                     3、无权限
     */
    public final Record authenticateToken(String username, String token)
            throws JXException, IOException, Exception {
        final String func = "authenticate";

        Record resultToken = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        // The token to check is sent in the JXHttpConfig.XTOKEN header, and the user goes into the
        // URL path.
        params.put(JXHttpConfig.XTOKEN, token);

        try {

            // An empty username yields the path user unknow; otherwise the result of
            // JIDUtil.getUsernameFromJid is used.
            String user = "unknow";
            if (!TextUtils.isEmpty(username)) {
                user = JIDUtil.getUsernameFromJid(username);
            }

            final String path = JXUri.getMcsUserTokenUrl(user);
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);

            JXResponseEntity rsp = JXHttpClient.getInstance()
                    .execute(requestUrl, params, null, "GET");
            int statusCode = rsp.getCode();
            if (statusCode == 200) {
                String content = rsp.getContent();

                JSONObject rspJson = new JSONObject(content);
                int code = rspJson.getInt("code");

                // 鉴权失败和鉴权成功后分别进行处理
                if (code != 200) {
                    String message = rspJson.getString("message");
                    throw new JXException(code, message);
                } else {
                    JSONObject receipt = rspJson.getJSONObject("receipt");
                    String name = receipt.getString("username");
                    String tk = receipt.getString("token");

                    // A successful check replaces currentToken with the receipt's token and
                    // username, not with the arguments.
                    resultToken = new Record();
                    resultToken.value = name;
                    resultToken.key = tk;

                    // 缓存的token
                    currentToken = resultToken;

                    JXLog.d(JXLog.Module.token, tag, func, "authenticate token succeed");
                }
            } else {
                JXLog.w(JXLog.Module.token, tag, func,
                        "authenticate token, last status code:" + statusCode +
                                " message = " + rsp.getContent());
                throw new JXException(1005, "server interanl");
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, tag, func, "authenticate token failed");
            JXLog.e(JXLog.Module.token, tag, func, e.getMessage(), e);
            // Same mapping as in fetchTokenByCustomId, except that the timeout text says connect
            // timeout.
            if (e instanceof SocketTimeoutException) {
                throw new JXException(1002, "connect timeout.");
            } else if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(9999, e.getMessage());
            }
        }

        return resultToken;
    }

    public final void refreshTokenForVisitor(){
        final String func = "refreshTokenForSetVistorInfo";
        JXLog.d(JXLog.Module.token, tag, func, "refresh token");

        try {
            String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            String password = JXEntityFactory.getInstance().getSession().getCurrentPassword();
            // Same renewal as refreshToken but without the logged-in check, so it also runs for a
            // session that has not logged in; failures are again only logged.
            if (!TextUtils.isEmpty(password)) {
                currentToken = JXEntityFactory.getInstance().getSession().requestSession(username, password);
            } else {
                JXLog.d(JXLog.Module.token, tag, func, "password empty, refresh token by customId");
                String customId = JXEntityFactory.getInstance().getSession().getDeviceId();
                if (!TextUtils.isEmpty(customId)) {
                    currentToken = fetchTokenByCustomId(customId);
                } else {
                    JXLog.e(JXLog.Module.token, tag, func, "refresh token failed: customId is empty");
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, tag, "refresh", e.getMessage(), e);
        }
    }
}
