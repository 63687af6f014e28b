/*
 * Checks that JXErrorCode.parseError turns not-acceptable and not-allowed errors into their
 * numeric codes, and maps any other condition or a null error to the fallback 9999.
 */
package com.quavenia.im;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.XMPPError;
import org.junit.Test;

public class JXErrorCodeTest {

    @Test
    public void refusedMessagesMapToTheirCodes() {
        assertEquals(1317, JXErrorCode.parseError(new XMPPError(XMPPError.Condition.not_acceptable)));
        assertEquals(1318, JXErrorCode.parseError(new XMPPError(XMPPError.Condition.not_allowed)));
        assertEquals(9999, JXErrorCode.parseError(new XMPPError(XMPPError.Condition.item_not_found)));
        assertEquals(9999, JXErrorCode.parseError(null));
    }
}
