/*
 * Broadcast receiver that restarts a JXSmartHeartBeat each time it is delivered a broadcast,
 * whatever the intent's action. The heartbeat is passed in the constructor, and a null heartbeat
 * turns each broadcast into a log line only.
 */
package com.quavenia.im.chat.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavenia.im.util.log.JXLog;

class JXSmartHeartBeatReceiver extends BroadcastReceiver {
    private static final String TAG = "JXSmartHeartBeatReceiver";


    JXSmartHeartBeat smartHeartbeat = null;

    public JXSmartHeartBeatReceiver(JXSmartHeartBeat smartHeartbeat) {
        this.smartHeartbeat = smartHeartbeat;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        JXLog.d(JXLog.Module.network, TAG, "onReceive", "onReceive JXSmartHeartBeatReceiver");
        try{
            if(smartHeartbeat != null)
                smartHeartbeat.start();
        }catch(Exception e){
            // A RuntimeException from start is wrapped with the intent in its message and
            // rethrown. Any other exception is dropped without logging.
            if (e instanceof RuntimeException) {
                JXLog.e(JXLog.Module.network, TAG, "onReceive", "error receiving broadcast");
                throw new RuntimeException(
                        "Error receiving broadcast " + intent
                                + " in JXSmartHeartBeatReceiver", e);
            }
        }
    }
}
