package com.quavenia.jivesoftware.smackx.muc.packet;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class GroupElementsTest {

    private static XmlPullParser parserOf(CharSequence xml) throws Exception {
        return PacketParserUtils.getParserFor(xml.toString());
    }

    @Test
    public void applicationAndInviteSurviveXml() throws Exception {
        MUCUser user = new MUCUser();
        MUCUser.Apply apply = new MUCUser.Apply();
        apply.setTo("42@groupchat.im.test");
        apply.setApplyType("apply");
        apply.setReason("let me in");
        user.setApply(apply);
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo("acme#chat_bob@im.test");
        user.setInvite(invite);
        MUCUser parsed = new MUCUser.Provider().parse(parserOf(user.toXML()));
        assertEquals("42@groupchat.im.test", parsed.getApply().getTo());
        assertEquals("apply", parsed.getApply().getApplyType());
        assertEquals("let me in", parsed.getApply().getReason());
        assertEquals("acme#chat_bob@im.test", parsed.getInvite().getTo());

        MUCInvite kind = new MUCInvite();
        kind.setType("publicInvite");
        assertEquals("publicInvite", new MUCInvite.Provider().parse(parserOf(kind.toXML()), 0).getType());
    }

    @Test
    public void blockItemCarriesNickAndPolicy() {
        MUCBlockItem item = new MUCBlockItem();
        item.setNick("acme#chat_bob@im.test");
        item.setxBlock("C");
        assertEquals("<block xmlns='jx:groupchat:block' nick='acme#chat_bob@im.test' xBlock='C'/>",
                item.toXML().toString());
    }
}
