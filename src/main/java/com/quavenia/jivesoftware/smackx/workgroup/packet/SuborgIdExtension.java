/*
 * Carries a suborg id in both directions: the nested provider copies the suborgId attribute into a
 * new instance, and toXML writes it back onto an empty element.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries a suborgId as the attribute of an empty sp element in urn:xmpp:suborg.
 */
public class SuborgIdExtension implements ExtensionElement {

	private String suborgId;

	public String getSuborgId() {
		return suborgId;
	}

	public void setSuborgId(String suborgId) {
		this.suborgId = suborgId;
	}

	@Override
	public String getElementName() {
		// The element name matches MUCInvite's, so only the namespace tells the two apart when
		// extensions are looked up or providers are chosen.
		return "sp";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:suborg";
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.optAttribute("suborgId", suborgId);
		xml.closeEmptyElement();
		return xml;
	}

	public static class SuborgIdExtensionProvider extends ExtensionElementProvider<SuborgIdExtension> {

		@Override
		public SuborgIdExtension parse(XmlPullParser parser, int initialDepth) {
			SuborgIdExtension extension = new SuborgIdExtension();
			// A missing attribute gives a null id, and toXML then writes the element with no
			// attributes.
			extension.setSuborgId(parser.getAttributeValue("", "suborgId"));
			return extension;
		}
	}
}
