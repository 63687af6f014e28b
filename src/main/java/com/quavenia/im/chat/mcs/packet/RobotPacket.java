/*
 * IQ whose child element carries a robot's username and nickname as attributes; the nested
 * provider builds one from the parser's current element.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The answer to joining a queue when a robot takes the visitor:
 * &lt;robot xmlns='jx:mcs:robot' username='...' nickname='...'/&gt;.
 */
public class RobotPacket extends IQ {

	/**
	 * Public and set directly by the provider; either stays null when its attribute is absent.
	 */
	public String username;
	public String nickname;

	public RobotPacket() {
		super("robot", "jx:mcs:robot");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// optAttribute skips null values, so an unset field adds no attribute, and the child is
		// always written as an empty element.
		xml.optAttribute("username", username);
		xml.optAttribute("nickname", nickname);
		xml.setEmptyElement();
		return xml;
	}

	public static class Provider extends IQProvider<RobotPacket> {

		@Override
		public RobotPacket parse(XmlPullParser parser, int initialDepth) {
			RobotPacket packet = new RobotPacket();
			packet.username = parser.getAttributeValue("", "username");
			packet.nickname = parser.getAttributeValue("", "nickname");
			return packet;
		}
	}
}
