/*
 * Abstract base for the chat session between the app and the server: subclasses supply login,
 * logout, connection state, reconnect and database setup, while the base keeps a logged-in flag
 * and a delayed credential retry. scheduleTokenFetch arms a one-shot timer that calls
 * loginWithCredentials with the same credentials after five minutes, limited by a retry counter,
 * and resetTokenFetch cancels that timer and zeroes the counter. These two methods share the
 * counter, timer and task fields. isLoggedIn is package-private, so only code in this package can
 * read the flag that subclasses set.
 */
package com.quavenia.im.chat.manager;

import android.os.ConditionVariable;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.RequestException;
import com.quavenia.im.exception.ResponseException;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 应用与服务器之间创建通信的类
 *
 */
public abstract class JXSession {

    /**
     * Counts calls to scheduleTokenFetch since the last reset. Once it reaches 5,
     * scheduleTokenFetch returns at once until resetTokenFetch sets it back to 0.
     */
    private int fetchRetryCount = 0;

    private Timer tokenTimer;
    /**
     * Non-null means a retry is armed. Running the task does not clear it; only resetTokenFetch
     * sets it back to null, so no second retry can be armed before a reset.
     */
    private TimerTask tokenFetchTask = null;


    protected final Object lock = new Object();
    /**
     * Set by subclasses and read through isLoggedIn.
     */
    protected boolean loggedIn = false;
    protected final String sessionTag = "session";

    final boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Any exception while arming is caught and logged with the username, so callers never see a
     * failure here.
     */
    protected final void scheduleTokenFetch(final String username, final String password, final JXLoginCallback callback) {
        try {
            JXLog.d(JXLog.Module.token, sessionTag, "fetch", "token null, start fetch token timer");
            // The cap is checked before incrementing: calls one to five raise the count to 5, and
            // the sixth logs an error and returns.
            if (fetchRetryCount >= 5) {
                JXLog.e(JXLog.Module.token, sessionTag, "fetch", "retry fetching token task over 5 times");
                return;
            }
            // The increment comes before the pending-task check, so calls made while a retry is
            // waiting still use up the five allowed.
            fetchRetryCount++;
            if (tokenFetchTask != null) {
                return;
            }
            tokenFetchTask = new TimerTask() {
                @Override
                public final void run() {
                    // Runs on the Timer's own thread, reusing the captured username, password and
                    // callback.
                    loginWithCredentials(username, password, callback);
                }
            };
            // A fresh Timer, with its own background thread, is created for each armed task.
            tokenTimer = new Timer();
            // One-shot delay of 300000 ms; the task does not repeat.
            tokenTimer.schedule(tokenFetchTask, TimeUnit.MINUTES.toMillis(5));
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, sessionTag, "fetch", "username=" + username);
            JXLog.e(JXLog.Module.token, sessionTag, "fetch", e.getMessage(), e);
        }
    }

    /**
     * Call after a login outcome to drop any pending retry and allow five new attempts.
     */
    protected final void resetTokenFetch() {
        fetchRetryCount = 0;
        // Testing the task is enough because scheduleTokenFetch assigns the task and the timer
        // together.
        if (tokenFetchTask != null) {
            // Cancelling the Timer discards the pending task and ends its thread, so the delayed
            // login never runs.
            tokenTimer.cancel();
            tokenTimer = null;
        }
        tokenFetchTask = null;
    }

    /**
     * 对于需要自动刷新token的sdk可以覆盖此方法
     */
    public void refreshToken(){
        // By default this delegates to the TokenManager singleton; subclasses may replace it.
        TokenManager.getInstance().refreshToken();
    }

    /**
     *
     * @param username 用户名
     * @param password 密码
     * @throws RequestException
     * @throws ResponseException
     * @throws JXException
     * @throws IOException
     * @return 返回用户实体
     */
    public abstract Record requestSession(String username, String password) throws RequestException, ResponseException, JXException, IOException;

    /**
     * session是否已经创建
     * @return true为存在，false不存在
     */
    public abstract boolean isReady();

    /**
     * 获取服务器分配的用户名
     * @return 若存在则返回当前用户名，否则返回null
     */
    public abstract String getCurrentUsername();

    public abstract String getCurrentPassword();

    /**
     * The default is null, for subclasses that have no device id.
     */
    public String getDeviceId(){
        return null;
    }

    public abstract String getTokenForUser(String username);

    /**
     * 获取当前用户的登陆用户名
     * @return 若存在则返回当前用户登陆用户名，否则返回null
     */
    public abstract String getCurrentXmppUsername();
    /**
     * 使用username和密码登录
     * @param username
     * @param password
     * @param callback
     */
    public abstract void loginWithCredentials(String username, String password, JXLoginCallback callback);

    /**
     * 自定义ID登录
     * @param username
     * @param callback
     */
    public void loginByCustomId(String username, JXLoginCallback callback) {
        // The default only logs, so a login attempted here never invokes the callback unless a
        // subclass overrides it; the token and short-token variants below behave the same.
        JXLog.d(JXLog.Module.token, sessionTag, "loginByCustomId", "do noting here");
    }

    /**
     * 使用deviceId，username，token登录
     * @param deviceId
     * @param username
     * @param token
     * @param callback
     */
    public void loginByToken(String deviceId, String username, String token, JXLoginCallback callback) {
        JXLog.d(JXLog.Module.token, sessionTag, "loginByToken", "do noting here");
    }

    /**
     * 获取到shortToken后，登录前的操作
     * @param shortToken
     * @param jxLoginCallback
     */
    public void loginWithShortToken(String shortToken, JXLoginCallback jxLoginCallback){
        JXLog.d(JXLog.Module.token, sessionTag, "loginWithShortToken", "do noting here");
    }


    /**
     * 设置是否需要自动重连，当网络断开后是否自动尝试重连
     * @param autoReconnect 是否需要自动重连
     */
    public abstract void setAutoReconnect(boolean autoReconnect);

    /**
     * sdk是否处于连接状态
     * @return 存在连接返回true，不存在返回false
     */
    public abstract boolean isConnected();

    /**
     * 获取连接锁的ConditionVariable对象
     * @return 返回连接锁的ConditionVariable对象
     */
    public abstract ConditionVariable getConnectionLock();

    /**
     * 发送异常通知给应用
     * @param errorCode 异常错误码
     */
    public abstract void notifyError(int errorCode);

    /**
     * 网络断开后重连
     */
    public abstract void reconnect();

    /**
     * 直接注销当前登录用户，当重连的时候不会重连此用户
     */
    public abstract void logout();

    /**
     * 注销当前登录用户，当重连的时候不会重连此用户
     * @param callback
     */
    public abstract void logoutWithCallback(JXLogoutCallback callback);

    /**
     * 使用用户名初始化数据库
     * @param userName 用户名
     */
    public abstract void initDatabase(String userName);

    /**
     * 未登录时使用用户名初始化数据库
     * @param userName 用户名
     */
    public abstract void initDbWithoutLogin(String userName);

    public abstract String getToken();
}
