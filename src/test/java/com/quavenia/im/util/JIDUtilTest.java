/*
 * Pins JIDUtil's mapping between names and XMPP addresses once the app key and domain are set.
 * Users get the app-key prefix joined by an underscore, and groups and chat rooms get their own
 * subdomains. When an address is read back, the resource after the slash is dropped. No Android
 * runtime is needed, so it runs as a plain JUnit test.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;

import com.quavenia.im.chat.manager.JXConfigManager;

import org.junit.Test;

public class JIDUtilTest {

    @Test
    public void usersGroupsAndRoomsMapToTheirJids() {
        // Both values are set before any mapping, because every expected address below is built
        // from them.
        JXConfigManager.getInstance().setAppKey("acme#chat");
        JXConfigManager.setDomain("im.test");
        assertEquals("acme#chat_bob@im.test", JIDUtil.getJidFromUsername("bob"));
        assertEquals("bob", JIDUtil.getUsernameFromJid("acme#chat_bob@im.test/JX-IM-A"));
        // A bare name with no prefix or domain comes back unchanged.
        assertEquals("bob", JIDUtil.getUsernameFromJid("bob"));
        assertEquals("acme#chat_bob", JIDUtil.getPrefixUsernameFromJid("acme#chat_bob@im.test/x"));
        assertEquals("sales", JIDUtil.getUsernameFromPrefixName("acme#chat_sales"));
        assertEquals("42@groupchat.im.test", JIDUtil.getJidFromGroupId("42"));
        assertEquals("42", JIDUtil.getMUCIdFromJid("42@groupchat.im.test/bob"));
        assertEquals("lobby@chatroom.im.test", JIDUtil.getJidFromChatroomId("lobby"));
        assertEquals("chatroom.im.test", JIDUtil.getDomainFromJid("lobby@chatroom.im.test/bob"));
    }
}
