/*
 * Runs the DAOs against a fresh database under Robolectric, mixing the factory's DAO instances
 * with the static helpers so both are shown to see the same rows. It covers tokens, then a
 * conversation and its message, then a group and a member, and ends with a failed query that must
 * not leave a transaction open.
 */
package com.quavenia.im.chat.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.Record;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class DaoTest {

    @Test
    public void rowsGoInAndComeBackAsTheManagersUseThem() throws Exception {
        // A name unique to this run gives an empty database, so the conversation read below is the
        // only one and sits at index 0.
        DatabaseHelper.initialize("dao_" + System.nanoTime());
        JXEntityFactory factory = JXEntityFactory.getInstance();

        Record token = new Record();
        token.key = "t0k3n";
        token.timestamp = 1234L;
        factory.getTokenDao().saveToken("ann", token);
        assertEquals("t0k3n", factory.getTokenDao().findToken("ann").key);
        TokenStore.deleteToken("ann");
        // After deletion the lookup still returns a record, only with a null key, so the assertion
        // reads the field instead of checking the record for null.
        assertNull(factory.getTokenDao().findToken("ann").key);

        long cid = ConversationDb.getOrCreateByUsername("bob", JXMessage.ChatType.SINGLE_CHAT);
        JXMessage message = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, "bob", "hi");
        message.setConversationId(cid);
        // The message is tied to the conversation id before saving. The conversation list then
        // reports it as its one message and its text as the body.
        MessageDao.saveMessage(message);
        List<JXConversation> conversations = factory.getConversationDao().getConversations();
        assertEquals("bob", conversations.get(0).getUsername());
        assertEquals(1, conversations.get(0).getMessageList().size());
        assertEquals("hi", conversations.get(0).getBody());

        JXGroupChat group = new JXGroupChat();
        group.setGroupId("g1");
        group.setSubject("Team");
        factory.getGroupChatDao().insertGroupChat(group);
        assertEquals("Team", GroupChatDao.getGroupChat("g1").getSubject());
        factory.getMemberDao().addMember(new JXMember(0, "g1", "bob", "Bobby", 0, 1L));
        assertEquals("Bobby", GroupMemberDao.getMember("g1", "bob").getNickName());
        // A query that can't be bound leaves no transaction open behind it.
        try {
            // A null group id is expected to raise IllegalArgumentException; reaching fail() means
            // it did not.
            GroupMemberDao.getMembers(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(GroupMemberDao.getDbHelper().getWritableDatabase().inTransaction());
    }
}
