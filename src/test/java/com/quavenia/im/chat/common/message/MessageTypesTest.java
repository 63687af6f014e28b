/*
 * Round-trips each message kind through the JSON body of a chat stanza and back. It also checks
 * how messages and contacts compare for equality, how a file URL is cut to a relative path, and
 * that a location message is restored from the database.
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.dao.ConversationDb;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.file.UrlPathHelper;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.example.ExampleApp;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class MessageTypesTest {

    /** The message as a peer receives it: its JSON body in a chat stanza. */
    private static JXMessage overTheWire(JXMessage sent) throws Exception {
        // The stanza's sender and receiver are fixed test JIDs; only the body and stanza id come
        // from the message. parseFromXmpp must rebuild the right subclass for the casts below to
        // pass.
        Message stanza = new Message("acme#chat_bob@im.test", Message.Type.chat);
        stanza.setFrom("acme#chat_ann@im.test/JX-IM-A");
        stanza.setStanzaId(sent.getMessageId());
        stanza.setBody(MessageJsonUtil.getJson(sent, true));
        return MessageJsonUtil.parseFromXmpp(stanza);
    }

    @Test
    public void messageBodiesSurviveJson() throws Exception {
        // Sets the domain to the one used by the JIDs in overTheWire.
        JXConfigManager.setDomain("im.test");
        LocationMessage location = (LocationMessage) overTheWire(JXMessageUtil.createSendLocationMessage(
                JXMessage.ChatType.SINGLE_CHAT, "bob", "Harbour", 31.2, 121.5));
        assertEquals("Harbour", location.getLabel());
        // A delta of 0 requires the exact double to come back after the JSON round trip.
        assertEquals(121.5, location.getLongitude(), 0);

        // Built with createMessage, so the recipient, direction and chat type are set by hand
        // before the round trip.
        VcardMessage card = (VcardMessage) JXMessageUtil.createMessage(JXMessage.Type.VCARD, "v1");
        card.setName("Ann");
        card.setFilename("ann.vcf");
        card.setRemoteUrl("http://127.0.0.1:5280/oss/files/ann.vcf");
        card.setTo("bob");
        card.setDirect(JXMessage.Direction.SEND);
        card.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        VcardMessage cardIn = (VcardMessage) overTheWire(card);
        assertEquals("Ann", cardIn.getName());
        assertEquals("ann.vcf", cardIn.getFilename());

        RichTextMessage rich = (RichTextMessage) overTheWire(JXMessageUtil.createSendRichMessage(
                JXMessage.ChatType.SINGLE_CHAT, "bob", "Sale", "Half price", "http://shop.test", "http://img.test/a.png"));
        assertEquals("Half price", rich.getContent());
        assertEquals("http://img.test/a.png", rich.getRemoteImageUrl());

        // Voice and video share FileMessage. The type's name labels the assertion, so a failure
        // shows which kind lost its expiry time.
        for (JXMessage.Type type : new JXMessage.Type[] { JXMessage.Type.VOICE, JXMessage.Type.VIDEO }) {
            FileMessage media = (FileMessage) JXMessageUtil.createMessage(type, "m" + type);
            media.setTo("bob");
            media.setDirect(JXMessage.Direction.SEND);
            media.setChatType(JXMessage.ChatType.SINGLE_CHAT);
            media.setExpiredTime(1234L);
            assertEquals(type.toString(), 1234L, ((FileMessage) overTheWire(media)).getExpiredTime());
        }
    }

    @Test
    public void messagesAndContactsAreKeyedByIdAndName() {
        JXMessage text = JXMessageUtil.createMessage(JXMessage.Type.TEXT, "same");
        // A text message and an image message with the same id collapse to one set entry, so
        // equality and hashing follow the id alone, not the kind.
        assertEquals(1, new HashSet<JXMessage>(Arrays.asList(text, JXMessageUtil.createMessage(JXMessage.Type.IMAGE, "same"))).size());
        // Comparing with a String returns false rather than throwing, even when the String equals
        // the id.
        assertFalse(text.equals("same"));
        // Two contacts with the same username but different second arguments are one entry, so
        // contacts compare by username.
        assertEquals(1, new HashSet<JXContact>(Arrays.asList(new JXContact("bob", "j1"), new JXContact("bob", "j2"))).size());
    }

    @Test
    public void aFileUrlEndingAtTheAppHasAnEmptyRelativePath() {
        assertEquals("", UrlPathHelper.toRelativePath("http://127.0.0.1:5280/acme/chat"));
    }

    @Test
    public void locationSurvivesTheDatabase() throws Exception {
        // A fresh database per run, named by nanoTime, keeps earlier rows out of the list read
        // below.
        DatabaseHelper.initialize("types_" + System.nanoTime());
        LocationMessage location = JXMessageUtil.createSendLocationMessage(
                JXMessage.ChatType.SINGLE_CHAT, "bob", "Harbour", 31.2, 121.5);
        long conversationId = ConversationDb.getOrCreateByUsername("bob", JXMessage.ChatType.SINGLE_CHAT);
        location.setConversationId(conversationId);
        // A positive return from saveMessage is taken to mean a row was stored.
        assertTrue(MessageDao.saveMessage(location) > 0);
        List<JXMessage> stored = MessageDao.getMessageList(conversationId, null, 10);
        assertEquals(31.2, ((LocationMessage) stored.get(0)).getLatitude(), 0);
    }
}
