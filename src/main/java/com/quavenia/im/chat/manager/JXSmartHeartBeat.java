/*
 * Sends a whitespace keep-alive over the XMPP connection about every three minutes, using a
 * one-shot AlarmManager alarm. The alarm's broadcast is caught by a receiver built with this
 * object, which leads to the next start. onInit must run before start can arm any alarm, because
 * onInit creates the PendingIntent and registers the receiver. All instance methods synchronize on
 * the instance, so init, start and stop never overlap.
 */
package com.quavenia.im.chat.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.message.WhitespaceStanza;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Keeps the XMPP stream alive: each start sends a whitespace keep-alive on an authenticated
 * connection and sets an alarm whose broadcast, caught by JXSmartHeartBeatReceiver, starts it
 * again. stop cancels the alarm.
 */
final class JXSmartHeartBeat {
    private static final String TAG = "JXSmartHeartBeat";
    private static final String ACTION = "com.quavenia.im.HEARTBEAT";
    /**
     * 3 × 60 × 1000 = 180 000 ms, measured on the elapsed-realtime clock, which keeps counting
     * through deep sleep.
     */
    private static final long INTERVAL = 3 * 60 * 1000L;

    private XMPPTCPConnection connection;
    /**
     * Guards registration: once true, later onInit calls only swap the connection and register no
     * second receiver.
     */
    private boolean inited = false;
    private PendingIntent alarmIntent;

    private JXSmartHeartBeat() {
    }

    static JXSmartHeartBeat create() {
        return new JXSmartHeartBeat();
    }

    /**
     * Binds the heartbeat to a connection, which may be null; the receiver is registered once.
     */
    final synchronized void onInit(XMPPTCPConnection connection) {
        // Assigned before the inited check, so a later onInit can rebind the heartbeat to a new or
        // null connection.
        this.connection = connection;
        if (inited) {
            return;
        }
        Context context = JXApplication.getInstance().getContext();
        // Without a context, inited stays false so a later call can retry, and alarmIntent stays
        // null so start and stop skip the alarm.
        if (context == null) {
            return;
        }
        JXSmartHeartBeatReceiver receiver = new JXSmartHeartBeatReceiver(this);
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered as not exported, so only broadcasts from this app reach it; the intent
            // below is limited to this package to match.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
        // PendingIntent, which is why stop can cancel whatever start set.
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        inited = true;
    }

    final synchronized boolean isInited() {
        return inited;
    }

    final synchronized void start() {
        XMPPTCPConnection conn = connection;
        if (conn != null && conn.isAuthenticated()) {
            try {
                conn.sendStanza(new WhitespaceStanza());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.network, TAG, "start", e.getMessage(), e);
            }
        }
        AlarmManager alarmManager = alarmManager();
        if (alarmManager != null && alarmIntent != null) {
            // set() arms a single alarm, not a repeating one, so each later beat depends on the
            // broadcast leading to start again.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, alarmIntent);
        }
    }

    final synchronized void stop() {
        AlarmManager alarmManager = alarmManager();
        if (alarmManager != null && alarmIntent != null) {
            // Cancelling leaves the receiver registered and the connection bound, so a later start
            // resumes the cycle.
            alarmManager.cancel(alarmIntent);
        }
    }

    private AlarmManager alarmManager() {
        Context context = JXApplication.getInstance().getContext();
        return context == null ? null : (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
