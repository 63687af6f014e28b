/*
 * Tells whether the calling process is the app's main process. It looks up its own pid in
 * ActivityManager's running-process list and compares that process name with the package name,
 * ignoring case, so a name such as "pkg:remote" does not match.
 */
package com.quavenia.im.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class ProcessUtil {
	private static final String tag = "Progress";
	
	public static boolean isMainProcess(Context context) {
		String processName = getProcessName(context, Process.myPid());
		Log.d(tag, "application context processName=" + processName);
		
        // A null name (list unavailable or pid not listed) counts as not the main process.
        if (processName == null) {
            return false;
        }

        if (processName.equalsIgnoreCase(context.getPackageName())) {
            return true;
        }
        return false;
    }
	
	private static String getProcessName(Context context, int pid) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The list can be null; otherwise a linear scan returns the first entry with a matching
	    // pid.
	    List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
	    if (runningApps == null) {
	        return null;
	    }
	    for (RunningAppProcessInfo procInfo : runningApps) {
	        if (procInfo.pid == pid) {
	            return procInfo.processName;
	        }
	    }
	    return null;
	}
}
