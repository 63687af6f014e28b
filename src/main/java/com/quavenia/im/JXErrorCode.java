/*
 * Turns an XMPP error, possibly null, into a numeric code based only on its condition.
 */
package com.quavenia.im;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Maps an XMPP error to the SDK's error code: a message the server refused as not acceptable
 * is rejected (1317), one it does not allow is 1318, anything else is 9999.
 */
public class JXErrorCode {

	public static int parseError(XMPPError error) {
		// A missing error gets the same catch-all 9999 as any unlisted condition.
		if (error == null) {
			return 9999;
		}
		switch (error.getCondition()) {
		case not_acceptable:
			return 1317;
		case not_allowed:
			return 1318;
		default:
			return 9999;
		}
	}
}
