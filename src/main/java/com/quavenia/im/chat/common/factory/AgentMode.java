/*
 * Decides once, at class load, whether the app is the agent client and reports it through isAgent.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.ImConstants;
import com.quavenia.im.util.log.JXLog;

public final class AgentMode {

	private static int clientType = ClientKind.USER;

    static {
        try {
            // Class.forName throws rather than returning null when the class is absent, so the
            // catch keeps the user default.
            if (Class.forName("com.quavenia.mcs.config.JXAgentUri") != null) {
                clientType = ClientKind.AGENT;
                ImConstants.tag = "JX-MCS-A";
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "clienttype", "init", "com.quavenia.mcs.config.JXAgentUri not exist");
        }
    }

	public static boolean isAgent() {
	    if (ClientKind.AGENT==clientType) {
            return true;
        }else {
            return false;
        }
	}
}
