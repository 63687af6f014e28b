/*
 * Serializes a member's message policy as an empty block element for the owner's admin query. It
 * is write-only: it has setters but no getters and no parser.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A member's message policy, set by the owner inside a muc#admin query:
 * &lt;block xmlns='jx:groupchat:block' nick='member jid' xBlock='N|C|Y'/&gt;, where N is no
 * limit, C muted and Y urged. The room reports it back in the x_muc#blocked field of its info.
 */
public class MUCBlockItem implements ExtensionElement {
	public static final String ELEMENT = "block";
	public static final String NAMESPACE = "jx:groupchat:block";

	private String nick;
	private String xBlock;

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setxBlock(String xBlock) {
		this.xBlock = xBlock;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// Either attribute left null is omitted, so with only the nick set the output is an empty
		// block element carrying just nick.
		xml.optAttribute("nick", nick);
		xml.optAttribute("xBlock", xBlock);
		xml.closeEmptyElement();
		return xml;
	}
}
