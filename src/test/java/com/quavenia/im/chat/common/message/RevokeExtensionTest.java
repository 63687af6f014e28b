package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class RevokeExtensionTest {

	@Test
	public void revokeNoticeSurvivesXmlRoundTrip() throws Exception {
		String xml = new RevokeExtension("msg-42").toXML().toString();
		XmlPullParser parser = PacketParserUtils.getParserFor(xml);
		RevokeExtension parsed = (RevokeExtension) new RevokeExtension.RevokeExtensionProvider().parse(parser);
		assertEquals("msg-42", parsed.getMessageId());
		assertEquals("urn:xmpp:revoke", parsed.getNamespace());
	}
}
