package com.quavenia.im.chat.manager;

import com.quavenia.im.util.log.JXLog;

/**
 * reconnect
 */
final class ConnectionManager$3 implements Runnable {
    final ConnectionManager connectionManager;

    ConnectionManager$3(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Makes one reconnect attempt under the same static lock as connectAndLogin. It does nothing
     * when the connection is already connected or authenticated.
     */
    @Override
    public final void run() {
        try {
            synchronized (ConnectionManager.lock) {
                try {
                    if (this.connectionManager.connection == null) {
                        JXLog.i(JXLog.Module.login, "connmng", "reconn", "connection is null, ignore reconnect.");
                        return;
                    }
                    if (this.connectionManager.connection.isConnected() || this.connectionManager.connection.isAuthenticated()) {
                        JXLog.e(JXLog.Module.login, "connmng", "reconn", "connection has connected");
                    } else {
                        JXChatManager.getInstance().notifyReconnecting();
                        this.connectionManager.connect();
                        this.connectionManager.addConnectionListener();
                        this.connectionManager.login2();
                    }
                } catch (Exception ex) {
                    JXLog.e(JXLog.Module.login, "connmng", "reconn", "reconnect failed");
                    JXLog.e(JXLog.Module.login, "connmng", "reconn", ex.getMessage(), ex);
                    // Recovery depends on the message text. "not-authorized" refreshes the token
                    // and disconnects through JXChatManager. "token empty" (from login2) refreshes
                    // the token and drops only this connection. Anything else just drops the
                    // connection.
                    if (ex.getMessage() != null && ex.getMessage().contains("not-authorized")) {
                        TokenManager.getInstance().refreshToken();
                        JXChatManager.getInstance().disconnect();
                    } else {
                        if (ex.getMessage() != null && ex.getMessage().contains("token empty")) {
                            TokenManager.getInstance().refreshToken();
                        }
                        this.connectionManager.disconnect();
                    }
                }
            }
        } catch (Exception ex) {
            // Keeps a failure inside the recovery steps from escaping run().
            JXLog.e(JXLog.Module.login, "connmng", "reconn", "reconnectAsync", ex);
        }
    }
}
