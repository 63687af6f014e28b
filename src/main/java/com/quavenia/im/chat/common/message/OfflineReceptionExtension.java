/*
 * Represents an empty offlineReception element in the jx:mcs:offlineReception namespace, with a
 * prompt string that only the nested provider fills. The provider reads prompt from the start
 * tag's attributes and returns at once. The outbound form written by toXML carries no prompt.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OfflineReceptionExtension implements ExtensionElement {

	private String prompt;

    public OfflineReceptionExtension() {
    }
    
    @Override
    public String getElementName() {
        return "offlineReception";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

    @Override
    public String getNamespace() {
        return "jx:mcs:offlineReception";
    }

	public String getPrompt() {
		return prompt;
	}

	public static final class OfflineReceptionExtensionProvider extends ExtensionElementProvider<OfflineReceptionExtension> {
		@Override
		public OfflineReceptionExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			OfflineReceptionExtension extension = new OfflineReceptionExtension();
			// An empty namespace argument looks up an unqualified attribute; when prompt is absent
			// the result is null, so getPrompt can return null.
			extension.prompt = parser.getAttributeValue("", "prompt");
			return extension;
		}
	}
}
