/*
 * Runs the chat session: it gets an access token (by username and password through TokenManager,
 * by a custom id, or by an external token), opens one shared ConnectionManager, and tears
 * everything down on logout or on fatal errors. Every login path runs on JXAsyncService, checks
 * its input, points the database at the user, and then, under the lock inherited from JXSession,
 * either reports that the same user is already connected or reloads local data and connects. All
 * paths share the session state held in currentContact, password, savedUsername, loginKey and
 * connection; logout and notifyError clear it, and reconnect reuses it. Login outcomes reach
 * callers only through JXLoginCallback. requestSession is the HTTP Digest exchange that turns
 * credentials into a token.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.exception.AuthException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.NetworkException;
import com.quavenia.im.util.DigestUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.MediaDirs;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the logged-in identity in memory; the lock and the loggedIn flag it writes come from
 * JXSession. Every other method treats a null currentContact as logged out.
 */
public class JXSessionImpl extends JXSession {
    /**
     * Created once by initConnection and reused for every later login; it is disconnected on
     * failure but never set back to null in this class.
     */
    private ConnectionManager connection;
    private String savedUsername;
    /**
     * Plain password from the credential login; logout, clearLoginState and the token login paths,
     * which have no password, all clear it.
     */
    private String password;
    private JXContact currentContact;
    /**
     * Value returned by getDeviceId; only loginByCustomId and loginByToken write it, so a
     * credential login leaves whatever an earlier token login stored.
     */
    private String loginKey;
    /**
     * Captured once at construction, so JXApplication must already hold its context when this
     * session is created.
     */
    private Context context = JXApplication.getInstance().getContext();
    /**
     * Handed out by getConnectionLock; nothing in this class opens or closes it.
     */
    private ConditionVariable connectCondition = new ConditionVariable();
    public JXSessionImpl() {
        super();
    }

    @Override
    public final String getDeviceId() {
        return loginKey;
    }

    /**
     * Returns the key of the current token, or null when there is no token.
     * @return
     */
    @Override
    public String getToken() {
        // Reads the key of TokenManager's current token rather than anything cached in this
        // session, so it reflects whatever TokenManager currently holds.
        String key = null;
        Record token = TokenManager.getInstance().getCurrentToken();
        if(token != null) {
            key = token.key;
        }
        return key;
    }

    @Override
    public final Record requestSession(String username, String password) throws NetworkException, AuthException,
            JXException, IOException {
        // Performs a two-step HTTP Digest login: first an unauthenticated GET, then, only if the
        // server answers 401, a second GET that carries the computed Authorization header. Returns
        // the new token, or null when the final status is neither 200 nor one of the mapped error
        // codes.
        Record token = null;
        final String LOG_TAG = "gettoken";
        Map<String, String> headers = new HashMap<>();
        // The same headers map is reused for the second request, so the timeout setting travels
        // with the Authorization header.
        headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        try {
            // requestUrl is the bare base URL used as the digest uri and inside HA2, while url is
            // the full address actually requested; the digest must hash the same uri the header
            // declares.
            String requestUrl = JXEntityFactory.getInstance().getUri().getBaseUrl();
            String url = JXConfigManager.getInstance().getRequestUrl(requestUrl);
            JXResponseEntity resp = JXHttpClient.getInstance().execute(url, headers, null, "GET");
            int statusCode = resp.getCode();
            // Any first status other than 401 skips the digest step and is judged directly below,
            // so a server that answers 200 without a challenge yields a token with no credentials
            // sent.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Map<String, String> partHeaders = DigestUtil
                        .parseDigestHeader(resp.getResponseHeader().get("WWW-Authenticate"));
                String realm = partHeaders.get("realm");
                // Strips the surrounding quotes, so a realm value of "abc" becomes abc. If the
                // challenge lacks realm, nonce or qop, the null value throws here; the general
                // catch below logs it without rethrowing, and the method returns null.
                realm = realm.substring(1, realm.length() - 1);
                String nonce = partHeaders.get("nonce");
                nonce = nonce.substring(1, nonce.length() - 1);
                String qop = partHeaders.get("qop");
                qop = qop.substring(1, qop.length() - 1);
                // opaque keeps its quotes as received, which is why it is appended below without
                // adding new ones.
                String opaque = partHeaders.get("opaque");
                // The digest username is the app-key-prefixed form, and it must be the same string
                // in HA1 and in the header's username field.
                String xUsername = JXConfigManager.getInstance().prefixAppKey(username);
                String ha1 = DigestUtil.md5(xUsername + ":" + realm + ":" + password);//HA1=MD5(username:realm:password)
                String ha2 = DigestUtil.md5("GET:" + requestUrl);//HA2=MD5(method:digestURI)
                // A fresh random cnonce is made for each attempt, and the nonce count is fixed at
                // 00000001, so each challenge is answered exactly once.
                String cnonce = UUID.randomUUID().toString();
                String response = DigestUtil.md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":"
                        + qop + ":" + ha2);//response=MD5(HA1:nonce:nc:cnonce:qop:HA2)
                StringBuilder headerStr = new StringBuilder("Digest ");
                headerStr.append("username=\"").append(xUsername).append("\",");
                headerStr.append("realm=\"").append(realm).append("\",");
                headerStr.append("nonce=\"").append(nonce).append("\",");
                headerStr.append("uri=\"").append(requestUrl).append("\",");
                headerStr.append("qop=\"").append(qop).append("\",");
                headerStr.append("nc=\"").append("00000001").append("\",");
                headerStr.append("cnonce=\"").append(cnonce).append("\",");
                headerStr.append("response=\"").append(response).append("\",");
                // The last field has no trailing comma and no added quotes because opaque still
                // carries its own.
                headerStr.append("opaque=").append(opaque);
                headers.put("Authorization", headerStr.toString());
                resp = JXHttpClient.getInstance().execute(url, headers, null, "GET");
                statusCode = resp.getCode();
            } else {
                JXLog.w(JXLog.Module.token, "session", LOG_TAG,
                        "get token from server, first status code:" + statusCode);
            }

            // A 200 status only means the HTTP exchange worked; the JSON body has its own code
            // field, and only code 200 yields a token.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String resBody = resp.getContent();
                JSONObject obj = new JSONObject(resBody);
                int code = obj.getInt("code");
                if (code != HttpURLConnection.HTTP_OK) {
                    String showMessage = obj.getString("message");
                    throw new JXException(code, showMessage);
                } else {
                    long timestamp = obj.getLong("timestamp");
                    int expires = obj.getInt("expires");
                    String access = obj.getString("token");
                    token = new Record();
                    token.key = access;
                    // The stored timestamp is the expiry point, not the issue time: a server
                    // timestamp of 1000 with expires 3600 is saved as 4600.
                    token.timestamp = timestamp + expires;
                    // Saved under the caller's username as given, not under the prefixed digest
                    // username.
                    JXEntityFactory.getInstance().getTokenDao().saveToken(username, token);
                    JXLog.d(JXLog.Module.token, "session", LOG_TAG,
                            "get token from server succeed");
                }


            } else {
                JXLog.w(JXLog.Module.token, "session", LOG_TAG,
                        "get token from server, last status code:" + statusCode + " message = " + resp.getContent());
                // Only 401, 403, 404 and 500 become exceptions; any other final status falls
                // through and the method returns null.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new AuthException("username or password error");
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new JXException(1102, "user not exist.");
                } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND){
                    throw new JXException(1005, "server interanl");
                } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    throw new JXException(1005, "server interanl");
                }
            }

        } catch (AuthException authE) {
            // AuthException is rethrown untouched so the generic handler below cannot remap it.
            throw authE;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "session", LOG_TAG, "fetch token from server failed username=" + username);
            JXLog.e(JXLog.Module.token, "session", LOG_TAG, e.getMessage(), e);
            // Of the other failures, only a socket timeout (as code 1002) and JXException leave
            // this method; anything else, including JSON parse errors and IOException from the
            // client, is logged and swallowed, leaving token null.
            if (e instanceof SocketTimeoutException) {
                throw new JXException(1002, "login timeout.");
            } else if (e instanceof JXException) {
                throw (JXException)e;
            } else if (e instanceof AuthException) {
                throw new AuthException("not authentied.");
            }
        }
        return token;
    }

    @Override
    public final boolean isReady() {
        // Java precedence groups this as (in-memory username and password both set) or (last login
        // username and password both stored in AppSettings), so an earlier auto-login counts as
        // ready even when nobody is logged in now.
        return !TextUtils.isEmpty(getCurrentUsername()) && !TextUtils.isEmpty(password)
                || !TextUtils.isEmpty(AppSettings.getInstance().getLastLoginUsername())
                && !TextUtils.isEmpty(AppSettings.getInstance().getLastLoginPassword());
    }

    @Override
    public String getCurrentUsername() {
        // currentContact is the only source of the current username; it is null after logout and
        // before any login attempt.
        if (currentContact != null) {
            return currentContact.getUsername();
        }
        return null;
    }

    @Override
    public final String getCurrentPassword() {
        return password;
    }

    @Override
    public final void loginWithCredentials(final String username, final String password, final JXLoginCallback callback) {
        // All work runs in the runnable given to JXAsyncService, so this method returns at once
        // and every outcome, validation errors included, arrives through the callback from that
        // runnable.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {

                    final String LOG_TAG = "loginsync";
                    JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                            "login with username=" + username);

                    if (TextUtils.isEmpty(username)) {
                        String msg = "username is empty";
                        JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback
                                    .onError(1100, msg);
                        }
                        return;
                    }
                    // The username is lowercased once here; the database, JID, saved username and
                    // token lookup all use this form, so Alice and alice are the same account.
                    String lowerUsername = username.toLowerCase();

                    // The password check uses the raw argument, which is never transformed.
                    if (TextUtils.isEmpty(password)) {
                        String msg = "password is empty";
                        JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback
                                    .onError(1101, msg);
                        }
                        return;
                    }

                    // currentContact and password are set before the SDK check, so even a login
                    // rejected with 1000 leaves this user as the current one.
                    String jid = JIDUtil.getJidFromUsername(lowerUsername);
                    currentContact = new JXContact(lowerUsername, jid);

                    JXSessionImpl.this.password = password;

                    boolean serverConfig = JXApplication.getInstance().getServerConfig();
                    if (!JXApplication.getInstance().isSDKInitialized() || !serverConfig) {
                        String msg = "SDK not initialized, username=" + lowerUsername;
                        JXLog.w(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback.onError(1000,
                                    "SDK not initialized, username=" + lowerUsername);
                        }
                        return;
                    }

                    if (TextUtils.isEmpty(lowerUsername)) {
                        String msg = "username is empty";
                        JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback
                                    .onError(1100, msg);
                        }
                        return;
                    }

                    // The per-user database is selected before taking the lock and before any
                    // network work, so local reads during login hit this user's data.
                    DatabaseHelper.initialize(lowerUsername.toLowerCase());
                    // Holding the inherited lock serializes this with the other logins and with
                    // reconnect, so two threads cannot both build the connection.
                    synchronized (lock) {
                        boolean sameUser = false;
                        String saved = JXSessionImpl.this.getSavedUsername();
                        if (saved != null && saved.equals(lowerUsername)) {
                            sameUser = true;
                        }
                        // Logging in the same user again does nothing only when the connection is
                        // up and authenticated; otherwise the whole sequence below runs again.
                        // Example: with saved username bob, logging in bob while connected returns
                        // onSuccess at once, but logging in carol does not.
                        if (sameUser && isConnected()) {
                            JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                                    "has logined already username=" + lowerUsername);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return;
                        }

                        // Local caches are reset before the token fetch, so they stay cleared even
                        // when the fetch then fails.
                        reloadData();
                        Record tokenRecord = null;
                        try {
                            // Error mapping: a network failure gives 1001 and keeps the stored
                            // credentials. An auth failure gives 1104 and any other JXException
                            // gives its own code; both also wipe the saved password and token. Any
                            // other exception gives 9999 and keeps them.
                            tokenRecord = TokenManager.getInstance().getToken(lowerUsername, password);
                        } catch (NetworkException e) {
                            clearLoginState(false);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, "get token connection exception username="+lowerUsername);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                            if (callback != null) {
                                callback
                                        .onError(1001, "network not connected");
                            }
                            return;
                        } catch (AuthException e) {
                            clearLoginState(true);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, "get token authentication exception username="+lowerUsername);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                            if (callback != null) {
                                callback.onError(1104, "invalid username or password");
                            }
                            return;
                        } catch (JXException e) {
                            clearLoginState(true);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, "get token exception username="+lowerUsername);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                            if (callback != null) {
                                callback.onError(e.getErrorCode(), "user is not exist.");
                            }
                            return;
                        } catch (Exception e) {
                            clearLoginState(false);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, "get token exception username="+lowerUsername);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                            if (callback != null) {
                                callback.onError(9999, e.getMessage());
                            }
                            return;
                        }

                        // On a null token the caller gets 1005 at once, and then the credentials
                        // and the same callback are passed to scheduleTokenFetch.
                        if (tokenRecord == null) {
                            String msg = "get token failed, token is null";
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
                            if (callback != null) {
                                callback.onError(1005
                                        , "get token failed");
                            }
                            clearLoginState(false);
                            scheduleTokenFetch(lowerUsername, password, callback);
                            return;
                        }
                        // resetTokenFetch runs once a token is in hand, as it also does in
                        // reconnect and logout.
                        resetTokenFetch();
                        JXLog.d(JXLog.Module.mcs, "session", "loginSync", "set vistorinfo before login");
                        // Visitor info is set before the connection is built, as the log line
                        // states.
                        JXConfigManager.getInstance().setVisitorInfo();

                        try {
                            // initConnection must run before connectAndLogin: it creates or resets
                            // the shared connection and rebinds every manager to it.
                            initConnection(lowerUsername);
                            connection.connectAndLogin();
                            // loggedIn and the saved username are written only after
                            // connectAndLogin returns without throwing.
                            loggedIn = true;
                            JXSessionImpl.this.saveUsername(lowerUsername);

                            // The password is stored only when auto-login is on, Base64-encoded
                            // through AppSettings; isReady counts it as stored credentials.
                            if (AppSettings.getInstance().isLoginAuto()) {
                                String storedPassword = password;
                                if (!TextUtils.isEmpty(storedPassword)) {
                                    storedPassword = Base64
                                            .encodeToString(storedPassword.getBytes(),
                                                    Base64.DEFAULT);
                                    AppSettings.getInstance()
                                            .setLastLoginPassword(storedPassword);
                                }
                            }

                            String appKey = JXConfigManager.getInstance().getAppKey();
                            MediaDirs.getInstance().init(context, appKey, lowerUsername);
                            JXCall call = JXEntityFactory.getInstance().getCall();
                            // Call setup is skipped when the factory returns no JXCall.
                            if (call != null) {
                                call.addIceServer(appKey, lowerUsername, password, JXConfigManager.getInstance().getIceHosts());
                            }
                            ChatroomManager.getInstance().leaveJoinedRooms();
                            // Success is reported before the three configuration fetches start;
                            // they run as independent tasks whose failures never reach the
                            // callback.
                            if (callback != null) {
                                callback.onSuccess();
                            }

                            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                                @Override
                                public void run() {
                                    JXConfigManager.getInstance().loadDeveloperConfig();
                                }
                            });

                            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                                @Override
                                public void run() {
                                    JXConfigManager.getInstance().fetchQuickQuestions(
                                            JXConfigManager.getInstance().getOrgId());
                                }
                            });

                            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                                @Override
                                public void run() {
                                    JXConfigManager.getInstance().fetchSatisfication(
                                            JXConfigManager.getInstance().getOrgId());
                                }
                            });

                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, "login exception username=" + lowerUsername);
                            JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                            if (callback != null) {
                                if (e instanceof JXException) {
                                    callback.onError(((JXException)e).getErrorCode(), e.getMessage());
                                } else {
                                    callback.onError(9999, e.getMessage());
                                }
                            }
                            // The connection is dropped on any failure after the token step, but
                            // loggedIn, currentContact and password keep whatever values they had.
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // The outer catch covers anything thrown outside the inner handlers, such as
                    // by DatabaseHelper or reloadData, and reports a generic 9999.
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "login exception", e);
                    if (callback != null) {
                        callback.onError(9999, "login exception");
                    }
                }
            }
        });
    }

    @Override
    public final ConditionVariable getConnectionLock() {
        return connectCondition;
    }

    @Override
    public final void notifyError(int errorCode) {
        // Auto-reconnect is disabled first; because currentContact is still set at this point,
        // this also wipes the stored password and this user's token.
        setAutoReconnect(false);
        switch (errorCode) {
            // Code 1008 also removes the local message database when the isDeleteDateRemoved
            // setting is on, closing the database before deleting it. Every code, 1008 or not,
            // then ends in logout.
            case 1008: {
                if (AppSettings.getInstance().isDeleteDateRemoved()) {
                    DatabaseHelper.getInstance().closeDatabase();
                    JXChatManager.getInstance().deleteMessageDatabase();
                }
            }
        }
        logout();
    }

    @Override
    public final void setAutoReconnect(boolean isAutoReconnect) {
        // Turning auto-reconnect off forgets the credentials: it clears the stored password and
        // deletes the current user's token. It must run while currentContact is still set, or the
        // token deletion is skipped.
        if (!isAutoReconnect) {
            clearSavedPassword();
            String username = getCurrentUsername();
            if (username != null) {
                JXEntityFactory.getInstance().getTokenDao().deleteToken(username);
            }
        }
        // Stores the flag that loginWithCredentials reads to decide whether to keep the password.
        AppSettings.getInstance().setLoginAuto(isAutoReconnect);
    }

    @Override
    public final void reconnect() {
        final String TAG = "reconnectAsync";
        // A null current username means logout has run, so no reconnect is tried even though the
        // connection object remains.
        if (getCurrentUsername() == null) {
            JXLog.d(JXLog.Module.login, "session", TAG,
                    "client has logout, do not reconnect");
            return;
        }

        // With an existing connection the work is delegated to it; the full relogin below runs
        // only when this session never created a connection.
        if (null != connection) {
            JXLog.d(JXLog.Module.login, "connmng", "reconn", "reconnectAsync");
            connection.reconnect();
        } else {
            final String TAG2 = "relogin";
            JXLog.d(JXLog.Module.login, "session", TAG2, "reconnectAsync relogin");
            if (getCurrentUsername() != null) {
                // This takes the same lock as the login paths, and the connected check inside it
                // stops a relogin from racing a login that just finished.
                synchronized (lock) {
                    if (isConnected()) {
                        JXLog.d(JXLog.Module.login, "session", TAG2,
                                "client has logined, relogin interrupt");
                        return;
                    }

                    JXChatManager.getInstance().notifyReconnecting();

                    // Errors here are only logged: reconnect has no callback, so a failed relogin
                    // is silent to its caller.
                    Record tokenRecord = null;
                    try {
                        // Relogin uses the in-memory password, which is null after a token or
                        // custom-id login.
                        tokenRecord = TokenManager.getInstance().getToken(getCurrentUsername(), password);
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.login, "session", TAG2, "relogin failed get token exception username="+getCurrentUsername());
                        JXLog.e(JXLog.Module.login, "session", TAG2, e.getMessage(), e);
                        return;
                    }

                    if (tokenRecord == null) {
                        String msg = "get token failed, token is null";
                        JXLog.e(JXLog.Module.login, "session", TAG2, msg);
                        // A null token is passed on to scheduleTokenFetch with no callback.
                        scheduleTokenFetch(getCurrentUsername(), password, null);
                        return;
                    }
                    resetTokenFetch();

                    try {
                        initConnection(getCurrentUsername());
                        connection.connectAndLogin();
                        String appKey = JXConfigManager.getInstance().getAppKey();
                        MediaDirs.getInstance().init(context, appKey, getCurrentUsername());
                        JXCall call = JXEntityFactory.getInstance().getCall();
                        if (call != null) {
                            call.addIceServer(appKey, getCurrentUsername(), password,
                                    JXConfigManager.getInstance().getIceHosts());
                        }
                        // Unlike login, relogin does not call reloadData, so only the messages
                        // still marked as sending are set to failed here.
                        JXEntityFactory.getInstance().getMessageDao().markSendingAsFailed();
                        ChatroomManager.getInstance().leaveJoinedRooms();
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.login, "session", TAG2, "login failed username="+getCurrentUsername());
                        JXLog.e(JXLog.Module.login, "session", TAG2, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Tears down the session in an order that matters: setAutoReconnect(false) runs while
     * currentContact is still set so the token can be deleted, and the username is copied to
     * savedUsername before currentContact is cleared.
     */
    @Override
    public final void logout() {
        Server.getInstance().clearDms();
        loggedIn = false;
        resetTokenFetch();
        this.setAutoReconnect(false);
        JXChatManager.getInstance().clearRecentIds();
        JXChatManager.getInstance().clearCaches();
        McsSessionManager.getInstance().clearAllCache();
        JXEntityFactory.getInstance().getConversationManager().clear();
        JXEventNotifierManager.getInstance().onDestroy();
        ContactManager.getInstance().reset();
        JXGroupChatManager.getInstance().release();
        ChatroomManager.getInstance().destroy();
        JXConfigManager.getInstance().reset();
        JXCall jxCall = JXEntityFactory.getInstance().getCall();
        if(jxCall != null) jxCall.onDestroy();
        // Keeping savedUsername lets a later login compare against this user, though isConnected
        // decides whether that login returns early.
        if (currentContact != null) {
            this.savedUsername = currentContact.getUsername();
        }
        // From here getCurrentUsername returns null, which makes reconnect return early and lets
        // initDbWithoutLogin run.
        currentContact = null;
        password = null;
        JXChatManager.getInstance().reconnect();
        JXChatManager.getInstance().stopHeartBeat();
        JXChatManager.getInstance().disconnect();
    }

    @Override
    public final void logoutWithCallback(final JXLogoutCallback callback) {
        // Runs logout on JXAsyncService; onSuccess is always called once logout returns, because
        // logout reports no failure.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                logout();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * The connection object is created once and reused: an existing one is disconnected and set up
     * again for the new user rather than replaced. All four managers get the same instance, so
     * they are rebound on every login.
     */
    private void initConnection(String xmppUsername) {
        final String LOG_TAG = "initconn";
        if (connection != null) {
            JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                    "previous connection not null, disconnect first");
            connection.disconnect();
        } else {
            connection = new ConnectionManager();
        }
        connection.init(xmppUsername);
        JXChatManager.getInstance().init(connection);
        ContactManager.getInstance().init(connection);
        JXGroupChatManager.getInstance().initConnection(connection);
        ChatroomManager.getInstance().init(connection);
    }

    @Override
    public boolean isConnected() {
        // Both checks are needed: a socket that is up but not yet authenticated counts as not
        // connected, so a login runs in full instead of returning early.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    private String getSavedUsername() {
        // Falls back to the last login username in AppSettings only while the in-memory value is
        // null; logout fills that value from currentContact.
        if (savedUsername == null) {
            savedUsername = AppSettings.getInstance().getLastLoginUsername();
        }
        return savedUsername;
    }

    private void saveUsername(String saved) {
        // A null name is ignored, so neither memory nor AppSettings is overwritten with null.
        if (saved == null) {
            return;
        }
        savedUsername = saved;
        AppSettings.getInstance().setLastLoginUsername(savedUsername);
    }

    private static void clearSavedPassword() {
        // Clears the value by writing an empty string, which isReady treats as no stored password.
        AppSettings.getInstance().setLastLoginPassword("");
    }

    /**
     * The in-memory password is always dropped; markUnregister also drops the stored password and
     * the user's token. The login path asks for that only on authentication failures and
     * server-reported errors.
     */
    private void clearLoginState(boolean markUnregister) {
        password = null;
        if (markUnregister) {
            clearSavedPassword();
            String username = getCurrentUsername();
            if (username != null) {
                JXEntityFactory.getInstance().getTokenDao().deleteToken(username);
            }
        }
    }

    private void reloadData() {
        final String TAG2 = "reLoadData";
        // Clears the in-memory conversation, group and chat caches so that data from an earlier
        // user is not shown.
        JXEntityFactory.getInstance().getConversationManager().clear();
        JXGroupChatManager.getInstance().resetCache();
        JXChatManager.getInstance().clearCaches();
        // The message updates are wrapped so that a database error here is logged and does not
        // stop the login.
        try {
            JXChatManager.getInstance().failUnsentMessages();
            JXEntityFactory.getInstance().getMessageDao().markSendingAsFailed();
            JXEntityFactory.getInstance().getMessageDao().deleteUnevaluatedMessages();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.login, "session", TAG2,
                    "update message failed when login");
            JXLog.e(JXLog.Module.login, "session", TAG2, e.getMessage(), e);
        }
        // Conversations and group chats reload on a separate plain thread, so login goes on and
        // may report success before they are loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JXEntityFactory.getInstance().getConversationManager().loadConversations();
                JXGroupChatManager.getInstance().loadAllGroupChats();
            }
        }).start();

    }

    @Override
    public String getCurrentXmppUsername() {
        // Same value as getCurrentUsername; credential login uses the lowercased username as the
        // XMPP username.
        return getCurrentUsername();
    }

    @Override
    public final String getTokenForUser(String xmppUsername) {
        // Returns its argument unchanged; no lookup is done.
        return xmppUsername;
    }

    @Override
    public final void initDatabase(String username) {
        // Lowercased to match the database name the login paths choose; a null argument throws.
        DatabaseHelper.initialize(username.toLowerCase());
    }


    /**
     * Exchanges a customId for a token, records the customId as the device id, then goes on in
     * loginWithRecord on the same background thread.
     */
    @Override
    public final void loginByCustomId(final String customId, final JXLoginCallback callback) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String LOG_TAG = "loginByCustomIdSync";

                    JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                            "login with customId=" + customId);

                    if (TextUtils.isEmpty(customId)) {
                        String msg = "customId is empty";
                        JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback
                                    .onError(1100, msg);
                        }
                        return;
                    }

                    boolean serverConfig = JXApplication.getInstance().getServerConfig();
                    if (!JXApplication.getInstance().isSDKInitialized() || !serverConfig) {
                        String msg = "SDK not initialized, customId=" + customId;
                        JXLog.w(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback.onError(1000,
                                    "SDK not initialized, customId=" + customId);
                        }
                        return;
                    }

                    Record tokenRecord;
                    try {
                        tokenRecord = TokenManager.getInstance().fetchTokenByCustomId(customId);
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.login, "session", LOG_TAG,
                                "getTokenByCustomId exception: " + e.getMessage(), e);
                        if (callback != null) {
                            callback.onError(1005,
                                    "get token failed, customId=" + customId);
                        }
                        return;
                    }

                    // loginKey is set only after the token fetch succeeds, so a failed fetch keeps
                    // the earlier device id.
                    loginKey = customId;

                    // loginWithRecord runs inside the outer try, so anything it throws becomes a
                    // 9999 error.
                    loginWithRecord(tokenRecord, callback);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.login, "session", "loginByCustomIdSync", "loginByCustomIdSync exception", e);
                    if (callback != null) {
                        callback.onError(9999, "loginByCustomIdSync exception");
                    }
                }

            }
        });
    }


    /**
     * Authenticates an externally issued token for xmppUsername; a JXException keeps its own code,
     * and any other failure gives 1005.
     */
    @Override
    public final void loginByToken(final String loginKey,final String xmppUsername, final String token, final JXLoginCallback callback) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {

            public void run() {
                Record tokenRecord;
                try {
                    final String LOG_TAG = "fetchServerConfig";
                    boolean serverConfig = JXApplication.getInstance().getServerConfig();
                    if (!JXApplication.getInstance().isSDKInitialized() || !serverConfig) {
                        String msg = "SDK not initialized, username=" + xmppUsername;
                        JXLog.w(JXLog.Module.login, "session", LOG_TAG, msg);
                        if (callback != null) {
                            callback.onError(1000,
                                    "SDK not initialized, username=" + xmppUsername);
                        }
                        return;
                    }
                    JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                            "fetch server config finished.");
                    tokenRecord = TokenManager.getInstance().authenticateToken(xmppUsername, token);
                } catch (JXException e) {
                    JXLog.e(JXLog.Module.login , "session", "loginByToken", "authenticate token exception: " +  e.getMessage(), e);
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                    return;
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.login , "session", "loginByToken", "authenticate token exception: " +  e.getMessage(), e);
                    if (callback != null) {
                        callback.onError(1005, "server inernal error");
                    }
                    return;
                }

                // The parameter shadows the field, hence the explicit outer-instance reference;
                // the field is written only after authentication succeeds.
                JXSessionImpl.this.loginKey = loginKey;

                // Unlike in loginByCustomId, this call sits outside the try, so exceptions from
                // loginWithRecord are not turned into callback errors here.
                loginWithRecord(tokenRecord, callback);
            }
        });
    }


    /**
     * Shared tail of the token logins: the record's value holds the user's identity, which is cut
     * down to a username and rebuilt into a full JID so that both forms agree.
     */
    private void loginWithRecord(Record tokenRecord, final JXLoginCallback callback) {

        final String LOG_TAG = "loginByTokenSync";

        JXLog.d(JXLog.Module.login, "session", LOG_TAG, "token.username=" + tokenRecord.value);


        String xmppUsername = tokenRecord.value;
        xmppUsername = JIDUtil.getUsernameFromJid(xmppUsername);

        String userjid = JIDUtil.getJidFromUsername(xmppUsername);

        currentContact = new JXContact(xmppUsername, userjid);

        // Token logins carry no password, so any earlier credential password is dropped, and
        // isReady and reconnect then see null.
        password = null;

        if (TextUtils.isEmpty(xmppUsername)) {
            String msg = "username is empty";
            JXLog.e(JXLog.Module.login, "session", LOG_TAG, msg);
            if (callback != null) {
                callback
                        .onError(1100, msg);
            }
            return;
        }


        // The database name is lowercased, but the username compared and saved below is not.
        DatabaseHelper.initialize(xmppUsername.toLowerCase());


        // The token is stored before the same-user check, so it is kept even when that check
        // returns early.
        JXEntityFactory.getInstance().getTokenDao().saveToken(xmppUsername, tokenRecord);

        synchronized (lock) {
            boolean sameUser = false;
            String saved = getSavedUsername();
            if (saved != null && saved.equals(xmppUsername)) {
                sameUser = true;
            }
            // Same early return as in credential login: a matching saved username and an
            // authenticated connection mean immediate success.
            if (sameUser && isConnected()) {
                JXLog.d(JXLog.Module.login, "session", LOG_TAG,
                        "has logined already username=" + xmppUsername);
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }

            reloadData();

            try {
                initConnection(xmppUsername);
                connection.connectAndLogin();
                loggedIn = true;
                saveUsername(xmppUsername);

                String appKey = JXConfigManager.getInstance().getAppKey();
                MediaDirs.getInstance().init(context, appKey, xmppUsername);

                ChatroomManager.getInstance().leaveJoinedRooms();
                if (callback != null) {
                    callback.onSuccess();
                }

                // Here the three configuration loads run one after another in a single task,
                // unlike the three separate tasks of credential login.
                JXAsyncService.getInstance().asyncExecute(new Runnable() {
                    @Override
                    public void run() {
                        JXConfigManager.getInstance().loadDeveloperConfig();
                        JXConfigManager.getInstance().fetchQuickQuestions(
                                JXConfigManager.getInstance().getOrgId());
                        JXConfigManager.getInstance().fetchSatisfication(
                                JXConfigManager.getInstance().getOrgId());
                    }
                });


            } catch (Exception e) {
                JXLog.e(JXLog.Module.login, "session", LOG_TAG, "login exception username=" + xmppUsername);
                JXLog.e(JXLog.Module.login, "session", LOG_TAG, e.getMessage(), e);
                if (callback != null) {
                    if (e instanceof JXException) {
                        callback.onError(((JXException)e).getErrorCode(), e.getMessage());
                    } else {
                        callback.onError(9999, e.getMessage());
                    }
                }
                // loggedIn is left unchanged on failure; only the connection is dropped.
                connection.disconnect();
            }
        }
    }


    /**
     * Passes the short token as the username, with a fixed password, to loginWithCredentials, so
     * it gets the same lowercasing, checks and token flow.
     */
    @Override
    public final void loginWithShortToken(String shortToken, JXLoginCallback callback) {
        loginWithCredentials(shortToken, "123456", callback);
    }

    @Override
    public final void initDbWithoutLogin(String xmppUsername) {
        // Skipped while a user is logged in, so the open user database is never switched out from
        // under them.
        if (!TextUtils.isEmpty(getCurrentUsername())) {
            //already logged in, do not init
            return;
        }
        JXLog.d("init db without login username=" + xmppUsername);
        DatabaseHelper.initialize(xmppUsername.toLowerCase());
    }
}
