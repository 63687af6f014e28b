/*
 * Checks the natural ordering of conversations that Collections.sort uses.
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JXConversationTest {

    /**
     * Builds a single-chat conversation with the given date and top flag; a nonzero top marks it
     * pinned.
     */
    private static JXConversation conversation(String name, long date, int top) {
        JXConversation conversation = new JXConversation(name, JXMessage.ChatType.SINGLE_CHAT);
        conversation.setDate(date);
        conversation.setTop(top);
        return conversation;
    }

    @Test
    public void pinnedComeFirstThenTheNewest() {
        JXConversation old = conversation("old", 1, 0);
        JXConversation recent = conversation("recent", 5, 0);
        JXConversation pinned = conversation("pinned", 0, 1);
        List<JXConversation> list = new ArrayList<JXConversation>(java.util.Arrays.asList(old, recent, pinned));
        // With dates 1, 5 and 0 and only the last one pinned, sorting puts the pinned one first
        // despite its oldest date, then date 5, then date 1.
        Collections.sort(list);
        assertSame(pinned, list.get(0));
        assertSame(recent, list.get(1));
        assertSame(old, list.get(2));
    }
}
