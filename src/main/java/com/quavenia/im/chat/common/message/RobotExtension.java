/*
 * Stands for an empty robot element in the jx:mcs:robot namespace that, when received, exposes an
 * action attribute. The nested provider assigns the private action field directly from the start
 * tag, which it can do because it is nested in the same class. toXML writes only the empty
 * element.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RobotExtension implements ExtensionElement {

	private String action;
    public RobotExtension() {        
    }

    @Override
    public String getElementName() {
        return "robot";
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
        return "jx:mcs:robot";
    }
    
	public String getAction() {
		return action;
	}

	public static final class RobotExtensionProvider extends ExtensionElementProvider<RobotExtension> {
		@Override
		public RobotExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
				SmackException {
			RobotExtension extension = new RobotExtension();
			// Returns null when the action attribute is absent; no other attributes or children
			// are read.
			extension.action = parser.getAttributeValue("", "action");
			return extension;
		}
	}
}
