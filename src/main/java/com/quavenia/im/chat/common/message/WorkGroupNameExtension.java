/*
 * Holds a work group name and display name, read from attributes of a ts element in the
 * urn:xmpp:xWorkGroupName namespace. The nested provider reads both attributes from the start tag
 * and stores them through the setters. Only the name has a getter.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WorkGroupNameExtension implements ExtensionElement {

	private String workGroupName;
	private String workGroupDisplayName;

	public WorkGroupNameExtension() {
	}

	@Override
	public String getElementName() {
		return "ts";
	}

	@Override
	public CharSequence toXML() {
		return null;
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:xWorkGroupName";
	}

	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	public void setWorkGroupDisplayName(String workGroupDisplayName) {
		this.workGroupDisplayName = workGroupDisplayName;
	}

	public static final class WorkGroupNameExtensionProvider extends ExtensionElementProvider<WorkGroupNameExtension> {
		@Override
		public WorkGroupNameExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
				IOException, SmackException {

			WorkGroupNameExtension element = new WorkGroupNameExtension();

			// Each lookup returns null when its attribute is absent, and the provider returns
			// without moving past the start tag.
			String workGroupName = parser.getAttributeValue("", "workGroupName");
			String workGroupDisplayName = parser.getAttributeValue("", "workGroupDisplayName");
			element.setWorkGroupName(workGroupName);
			element.setWorkGroupDisplayName(workGroupDisplayName);
			
			return element;
		}
	}

}
