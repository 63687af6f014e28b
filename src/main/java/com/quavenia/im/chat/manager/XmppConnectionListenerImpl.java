/*
 * Smack connection listener that keeps the session and chat managers in step with XMPP connection
 * events. After authentication it opens the session's connection lock, starts the heartbeat,
 * notifies listeners and rejoins synced group chats on a new thread. On a normal close it undoes
 * those steps and, if the user is still logged in, reconnects after five seconds when the network
 * is active. On a close with an error, stream errors are mapped to error codes without
 * reconnecting, and other exceptions disconnect and go through the same reconnect path. A
 * reconnection failure caused by not-authorized disconnects and refreshes the token.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class XmppConnectionListenerImpl extends BaseConnectionListener {
    @Override
    public void connected(XMPPConnection xmppConnection) {
        JXLog.d(JXLog.Module.login, connListenerTag, "connected", "connection connected");
    }

    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
        JXLog.d(JXLog.Module.login, connListenerTag, "authenticated", "connection authenticated");

        // Existing MUC and chatroom listeners are removed before the group chats are rejoined
        // below.
        JXGroupChatManager.getInstance().removeMucListeners();
        ChatroomManager.getInstance().removeRoomListeners();
        // Opening the ConditionVariable releases threads waiting for a connection;
        // closeAndReconnect and connectionClosedOnError close it again.
        JXEntityFactory.getInstance().getSession().getConnectionLock().open();
        JXChatManager.getInstance().startHeartBeat();
        JXChatManager.getInstance().notifyConnected();
        McsSessionManager.getInstance().init(xmppConnection);
        // Sync and join run on a separate thread so this callback does not wait on them. The loop
        // sits inside the try, so a JXException from one join skips every remaining group.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<JXGroupChat> jxGroupChats = JXGroupChatManager.getInstance().syncGroupChats();
                    for (int i = 0; i < jxGroupChats.size(); i++) {
                        JXGroupChatManager.getInstance().join(jxGroupChats.get(i).getGroupId());
                    }
                } catch (JXException e) {
                    JXLog.e(JXLog.Module.login, connListenerTag, "authenticated","join group exception after logined");
                    JXLog.e(JXLog.Module.login, connListenerTag, "authenticated", e.getMessage(), e);
                }
            }
        }).start();
        // Runs right after the thread starts, without waiting for the group joins to finish.
        McsSessionManager.getInstance().onAuthenticated(xmppConnection);
    }

    @Override
    public void connectionClosed() {
        JXLog.w(JXLog.Module.login, connListenerTag, "connclosed", "connection closed");

        closeAndReconnect("connection closed");
    }

    private void closeAndReconnect(final String reason) {
        JXEntityFactory.getInstance().getSession().getConnectionLock().close();
        // Code 0 marks a plain close, as opposed to the error codes in connectionClosedOnError.
        JXChatManager.getInstance().notifyDisconnected(0);
        JXChatManager.getInstance().stopHeartBeat();
        McsSessionManager.getInstance().release();

        boolean logined = JXEntityFactory.getInstance().getSession().isLoggedIn();
        // A reconnect is scheduled only when both an XMPP username exists and the session reports
        // logged in.
        if(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername()!=null && logined){
            JXLog.w(JXLog.Module.login, connListenerTag, "closeandreconn", "client not logout, " + reason +", reconnect in 5 seconds");
            // The five-second wait runs on the async service rather than on the listener's thread.
            // If the sleep is interrupted, the interruption is logged and the reconnect check
            // still runs at once.
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        JXLog.e(JXLog.Module.login, connListenerTag, "closeandreconn", e.getMessage(), e);
                    }
                    JXLog.d(JXLog.Module.login, connListenerTag, "closeandreconn", "reconnect by " + reason);
                    // Network state is checked after the wait; if it is inactive, this path makes
                    // no further attempt.
                    if(NetworkUtil.isActive(JXApplication.getInstance().getContext())) {
                        JXEntityFactory.getInstance().getSession().reconnect();
                    }else{
                        JXLog.w(JXLog.Module.login, connListenerTag, "closeandreconn", "network not active");
                    }

                }
            });
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        final String TAG = "closeonerror";
        JXLog.e(JXLog.Module.login, connListenerTag, TAG, "reconnection closed error " + e.getMessage(), e);

        JXEntityFactory.getInstance().getSession().getConnectionLock().close();
        JXChatManager.getInstance().stopHeartBeat();
        McsSessionManager.getInstance().release();

        // 9999 remains the code for any exception or stream condition not matched below.
        int errorCode = 9999;
        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException xme = (XMPPException.StreamErrorException) e;
            StreamError streamError = xme.getStreamError();
            if (streamError != null) {
                switch (streamError.getCondition()){
                    // For conflict, the descriptive text chooses the code: "password was changed"
                    // gives 1007, "user was deleted" gives 1008, anything else gives 1004. Only
                    // this case also calls notifyError.
                    case conflict:
                        String text = streamError.getDescriptiveText();
                        JXLog.w(JXLog.Module.login, connListenerTag, TAG, "account conflict text:" + text);
                        if("password was changed".equals(streamError.getDescriptiveText())){
                            errorCode = 1007;
                        }else if("user was deleted".equals(streamError.getDescriptiveText())){
                            errorCode = 1008;
                        }else{
                            errorCode = 1004;
                        }
                        JXEntityFactory.getInstance().getSession().notifyError(errorCode);
                        break;
                    // 1005 and 1006 reach the app only through notifyDisconnected at the end, and
                    // no reconnect is scheduled for any stream error.
                    case internal_server_error:
                        errorCode = 1005;
                        break;
                    case system_shutdown:
                        errorCode = 1006;
                        break;
                }
            }
        }else{
            // For non-stream errors, closeAndReconnect closes the lock and stops the heartbeat a
            // second time, and sends notifyDisconnected(0) before the final
            // notifyDisconnected(9999).
            JXChatManager.getInstance().disconnect();
            closeAndReconnect("Exception:" + e.getMessage());
        }

        JXChatManager.getInstance().notifyDisconnected(errorCode);
    }

    /**
     * This method and reconnectionSuccessful are empty; in this class, reconnects go through
     * closeAndReconnect.
     */
    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception e) {
        JXLog.e(JXLog.Module.login, connListenerTag, "reconnfailed", "reconnection failed " + e.getMessage(), e);
        // The message is checked for null first; any message containing "not-authorized" ends the
        // connection and asks TokenManager for a new token.
        if(e.getMessage() != null && e.getMessage().contains("not-authorized")){
            JXChatManager.getInstance().disconnect();
            TokenManager.getInstance().refreshToken();
        }
    }
}
