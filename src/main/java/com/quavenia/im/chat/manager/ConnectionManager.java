/*
 * Manages one Smack XMPP-over-TCP connection to the host chosen by JXConfigManager. init builds a
 * connection that requires TLS and reconnects automatically after a fixed delay. connectAndLogin
 * then connects, registers the factory-supplied listener, and logs in with the app-key-prefixed
 * account and the current TokenManager token. Login failures become JXException codes or are
 * wrapped in ConnectionException. The static lock makes connectAndLogin and the background
 * reconnect task take turns; on failure that task refreshes the token or disconnects, depending on
 * the error text.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.ImConstants;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.ConnectionException;
import com.quavenia.im.exception.ConnectionNotInitException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class ConnectionManager {
    private final String TAG = "connmng";
    /**
     * Assigned only inside buildConnection and read by every other method; null means init has not
     * produced a connection, which connect reports as ConnectionNotInitException and getConnection
     * as RuntimeException.
     */
    XMPPTCPConnection connection;
    private XMPPTCPConnectionConfiguration config;
    /**
     * Read lazily by both login paths, so the order inside init does not matter as long as login
     * comes after init.
     */
    private String account;
    private BaseConnectionListener connectionListener;
    /**
     * Static, so it is one monitor shared by every ConnectionManager instance, serializing
     * connectAndLogin with the reconnect task.
     */
    static final Object lock = new Object();

    ConnectionManager() {
        connectionListener = JXEntityFactory.getInstance().getConnectionListener();
    }
    
    /**
     * Returns null without touching the field when no host is configured; on an exception after
     * the connection is created, the field keeps that new connection even though null is returned.
     */
    private XMPPTCPConnection buildConnection() {
        AppSettings.getInstance().isDebugMode();
        AppSettings.getInstance();
        // Used as the XMPP resource and passed again to both login calls, so the resource stays
        // the same across manual and automatic logins.
        String sTag = ImConstants.tag;

        final Server.Host host = JXConfigManager.getInstance().getCurrentHost();
        if (host == null) {
            String errorMsg = "current im server info is empty";
            JXLog.e(JXLog.Module.login, TAG, "init", errorMsg);
            return null;
        }

        try {
            //依据SSL池构建TCP socket
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults, so the
            // server certificate is checked against the system trust store.
            sc.init(null, null, new SecureRandom());

            //准备进行SSL连接
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setHost(host.ip)
                    .setPort(host.port)
                    .setServiceName(host.domain)
                    .setDebuggerEnabled(false)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(sc)//构造SSL环境
                    .setResource(sTag)
                    .setConnectTimeout(20000)
                    .setHostnameVerifier(hostnameVerifier);//主机名验证

            //准备建立连接
            config = builder.build();
            // The no-argument login override is what Smack calls when it re-authenticates after an
            // automatic reconnect, so it cannot ask the caller for credentials.
            connection = new XMPPTCPConnection(config) {
                // Smack logs in again by itself inside connect() after a drop; as in login, that
                // login takes the current token, which the reconnect task may have refreshed.
                @Override
                public synchronized void login() throws XMPPException, SmackException, IOException {
                    Record token = TokenManager.getInstance().getCurrentToken();
                    // Uses the same prefixed username as login(); with no current token it passes
                    // a null password rather than failing early as login() does.
                    login(JXConfigManager.getInstance().prefixAppKey(account), token == null ? null : token.key, ImConstants.tag);
                }
            };

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            // With the FIXED_DELAY policy each automatic attempt waits this fixed interval, in
            // seconds, instead of a growing back-off.
            reconnectionManager.setFixedDelay(30);
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.enableAutomaticReconnection();

            // USER mode has Smack stamp the logged-in user's JID as the from attribute on outgoing
            // stanzas.
            connection.setFromMode(XMPPConnection.FromMode.USER);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.login, TAG, "init", e.getMessage(), e);
            return null;
        }

        return connection;
    }

    /**
     * init chat connection,must call this before use this class.
     */
    final void init(String account) {
        //init connection and config
        buildConnection();
        // The returned connection is ignored; later calls work only through the field that
        // buildConnection set.
        this.account = account;
    }

    /**
     * get xmpp tcp connection
     */
    final XMPPTCPConnection getConnection() {
        if (connection == null) {
            JXLog.e(JXLog.Module.login, TAG, "get", "please init connection first");
            throw new RuntimeException("please init connection first");
        }
        return connection;
    }

    /**
     * Swallows any exception from the underlying check and reports it as not connected, so callers
     * never see an error from this probe.
     */
    final boolean isConnected() {
        try {
            if (connection == null) {
                return false;
            }
            return connection.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    final boolean isAuthenticated() {
        if (connection == null) {
            return false;
        }
        return connection.isAuthenticated();
    }

    /**
     * Order matters here. addConnectionListener throws unless connect succeeded, and login needs
     * a live connection.
     */
    final void connectAndLogin() throws ConnectionNotInitException, ConnectionException, JXException {
        // Held for all three steps so a reconnect task cannot interleave between connect and login
        // on the same connection.
        synchronized (lock) {
            connect();
            addConnectionListener();
            login();
        }
    }

    /**
     * connect
     * @throws ConnectionNotInitException
     * @throws ConnectionException
     */
    final void connect() throws ConnectionNotInitException, ConnectionException {
        if (connection == null) {
            String error = "connection not init";
            JXLog.e(JXLog.Module.login, TAG, "connect", "connection is null");
            throw new ConnectionNotInitException(error);
        }

        // Returns quietly when already connected, which makes repeated connectAndLogin calls
        // harmless for this step.
        if (isConnected()) {
            JXLog.d(JXLog.Module.login, TAG, "connect", "connection connected already");
            return;
        }

        JXLog.d(JXLog.Module.login, TAG, "connect", "try to connection.connect()");
        Exception ex = null;
        try {
            connection.connect();
            JXLog.d(JXLog.Module.login, TAG, "connect", "connection.connect() success");
        } catch (SmackException | IOException | XMPPException e) {
            ex = e;
        }
        if (ex != null) {
            JXLog.e(JXLog.Module.login, TAG, "connect", "connection.connect() failed:" + ex.getMessage(), ex);
            // Only the message survives in the wrapper, and reconnect's recovery matches on that
            // text.
            throw new ConnectionException(ex.getMessage());
        }
    }

    /**
     * add connection listener
     * @throws ConnectionException
     */
    final void addConnectionListener() throws ConnectionException {
        if (!isConnected()) {
            String error = "connection not connected";
            JXLog.e(JXLog.Module.login, TAG, "addlst", error);
            throw new ConnectionException(error);
        }

        JXLog.d(JXLog.Module.login, TAG, "addlst", "add connection listener");
        // This runs on every successful connectAndLogin and every reconnect pass, registering the
        // same listener object each time.
        connection.addConnectionListener(connectionListener);
    }

    /**
     * login with account and token
     */
    final void login() throws ConnectionException, JXException {
        JXLog.d(JXLog.Module.login, TAG, "login", "login()");
        // Checked before the connection state so a second call after success returns without
        // touching the token.
        if (isAuthenticated()) {
            JXLog.d(JXLog.Module.login, TAG, "login", "login already");
            return;
        }

        if (!isConnected()) {
            String error = "connection not connected";
            JXLog.e(JXLog.Module.login, TAG, "login", error);
            throw new ConnectionException(error);
        }

        Exception ex = null;

        JXLog.d(JXLog.Module.login, TAG, "login", "try to connection.login()");
        try {
            String fullAccount = JXConfigManager.getInstance().prefixAppKey(account);
            Record token = TokenManager.getInstance().getCurrentToken();
            if (token == null) {
                String error = "token is null, login failed";
                JXLog.d(JXLog.Module.login, TAG, "login", error);
                // A plain Exception lands in the last catch below and comes out as a
                // ConnectionException with message "token empty", the text reconnect looks for.
                throw new Exception("token empty");
            }
            // Read once into a local so the login call uses one reference even if the field is
            // reassigned meanwhile.
            XMPPTCPConnection connection = this.connection;
            String key = token.key;
            AppSettings.getInstance();
            connection.login(fullAccount, key, ImConstants.tag);
            JXLog.d(JXLog.Module.login, TAG, "login", "connection.login() success");
        } catch (XMPPException xe) {
            // A JXException thrown inside this catch skips the later catch clauses of the same try
            // and leaves the method directly. Any other SASL condition falls through to the
            // generic ConnectionException.
            if (xe instanceof SASLErrorException) {
                SASLErrorException e = (SASLErrorException) xe;
                SaslStreamElements.SASLFailure sf = e.getSASLFailure();
                if (sf != null) {
                    SASLError saslError = sf.getSASLError();
                    if (saslError != null) {
                        // Example: a SASL failure with account_disabled gives code 1106,
                        // not_authorized gives 1102; the original message is kept in both.
                        if (saslError == SASLError.account_disabled) {
                            String msg = "account disabled.";
                            JXLog.e(JXLog.Module.login, TAG, "login", msg);
                            throw new JXException(1106, e.getMessage());
                        }
                        if (saslError == SASLError.not_authorized) {
                            String msg = "account not auth.";
                            JXLog.e(JXLog.Module.login, TAG, "login", msg);
                            throw new JXException(1102, e.getMessage());
                        }
                    }
                }
            } else if (xe instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e = (XMPPException.XMPPErrorException) xe;
                XMPPError error = e.getXMPPError();
                // Unlike the SASL branch, a not_authorized stanza error maps to 1106, the same
                // code as a disabled account.
                if (error != null && error.getCondition() == XMPPError.Condition.not_authorized) {
                    String msg = "account disabled.";
                    JXLog.e(JXLog.Module.login, TAG, "login", msg);
                    throw new JXException(1106, e.getMessage());
                }
            }
            ex = xe;
        } catch (SmackException e) {
            ex = e;
        } catch (Exception e){
            ex = e;
        }
        
        // All non-mapped failures, including a missing token and Smack or network errors, end up
        // here as a single ConnectionException carrying the original message.
        if (ex != null) {
            JXLog.e(JXLog.Module.login, TAG, "login", "connection.login() failed:" + ex.getMessage(), ex);
            //throw exception
            throw new ConnectionException(ex.getMessage());
        }
    }

    final void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    final void removeConnectionListener() {
        if (connection != null) {
            connection.removeConnectionListener(connectionListener);
        } else {
            JXLog.e(JXLog.Module.login, TAG, "removeconnlst", "connection is null");
        }
    }

    /**
     * Failures here are logged only, so disconnect or cleanup code can call this without a try
     * block.
     */
    final void disableReconnection() {
        if (connection != null) {
            try {
                ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.login, TAG, "disable", e.getMessage(), e);
            }
        }
    }

    /**
     * Static, so it is set when the class loads, before any instance's buildConnection reads it;
     * the default HTTPS verifier requires the certificate to match the host name.
     */
    static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    final void reconnect() {
        // Returns at once; the work runs on JXAsyncService, so callers get no result or exception
        // back.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public final void run() {
                try {
                    synchronized (ConnectionManager.lock) {
                        try {
                            if (ConnectionManager.this.connection == null) {
                                JXLog.i(JXLog.Module.login, "connmng", "reconn", "connection is null, ignore reconnect.");
                                return;
                            }
                            // A connection that is already up or authenticated is left alone; only
                            // the log records that the request was skipped.
                            if (ConnectionManager.this.connection.isConnected() || ConnectionManager.this.connection.isAuthenticated()) {
                                JXLog.e(JXLog.Module.login, "connmng", "reconn", "connection has connected");
                            } else {
                                // Listeners are told before the attempt starts, so a failure below
                                // still follows a reconnecting notice.
                                JXChatManager.getInstance().notifyReconnecting();
                                // Same order as connectAndLogin; this code already holds the lock,
                                // and being reentrant here does not matter because connectAndLogin
                                // is not called.
                                ConnectionManager.this.connect();
                                ConnectionManager.this.addConnectionListener();
                                ConnectionManager.this.login();
                            }
                        } catch (Exception ex) {
                            JXLog.e(JXLog.Module.login, "connmng", "reconn", "reconnect failed");
                            JXLog.e(JXLog.Module.login, "connmng", "reconn", ex.getMessage(), ex);
                            // Recovery depends on the message text. "not-authorized" refreshes the token
                            // and disconnects through JXChatManager. "token empty" (from login) refreshes
                            // the token and drops only this connection. Anything else just drops the
                            // connection.
                            if (ex.getMessage() != null && ex.getMessage().contains("not-authorized")) {
                                // The token refresh comes before the disconnect, so a later login
                                // can pick up the refreshed token.
                                TokenManager.getInstance().refreshToken();
                                JXChatManager.getInstance().disconnect();
                            } else {
                                if (ex.getMessage() != null && ex.getMessage().contains("token empty")) {
                                    TokenManager.getInstance().refreshToken();
                                }
                                ConnectionManager.this.disconnect();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Catches anything thrown by the recovery steps themselves, such as
                    // refreshToken or disconnect, so the background task never ends with an
                    // uncaught exception.
                    JXLog.e(JXLog.Module.login, "connmng", "reconn", "reconnectAsync", ex);
                }
            }
        });
    }
}
