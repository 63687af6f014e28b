/*
 * Extends Smack's muc#user element with an apply child. The Provider walks every child of an
 * incoming x element into the matching setter, toXML writes them back in a fixed order, and from()
 * returns the extension only when it is this subclass. Invite, decline and apply share
 * parseReason, which consumes their whole subtree so the main loop resumes after them.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.provider.MUCParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The muc#user extension with one more child: an application to join a group, or its refusal,
 * sent as a chat message to the group's owner or back to the applicant:
 * <pre>
 * &lt;x xmlns='http://jabber.org/protocol/muc#user'&gt;
 *   &lt;apply to='room@groupchat.domain' type='apply|unapply'&gt;&lt;reason&gt;...&lt;/reason&gt;&lt;/apply&gt;
 * &lt;/x&gt;
 * </pre>
 * Its Provider takes the place of Smack's muc#user provider, so every muc#user element parses to
 * this class.
 */
public class MUCUser extends org.jivesoftware.smackx.muc.packet.MUCUser {

	private Apply apply;

	/** The stanza's muc#user element, or null when it has none. */
	public static MUCUser from(Stanza packet) {
		Object extension = packet.getExtension(ELEMENT, NAMESPACE);
		// The instanceof check returns null instead of throwing when the stanza's muc#user element
		// was built by another provider.
		return extension instanceof MUCUser ? (MUCUser) extension : null;
	}

	public Apply getApply() {
		return apply;
	}

	public void setApply(Apply apply) {
		this.apply = apply;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.optElement(getInvite());
		xml.optElement(getDecline());
		xml.optElement(getItem());
		xml.optElement("password", getPassword());
		xml.append(getStatus());
		xml.optElement(getDestroy());
		// Apply is written last, after the stock children; optElement leaves it out when it is
		// null.
		xml.optElement(apply);
		xml.closeElement(this);
		return xml;
	}

	public static class Apply implements NamedElement {
		public static final String ELEMENT = "apply";

		private String to;
		private String reason;
		private String applyType;

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String getApplyType() {
			return applyType;
		}

		public void setApplyType(String applyType) {
			this.applyType = applyType;
		}

		@Override
		public String getElementName() {
			return ELEMENT;
		}

		@Override
		public XmlStringBuilder toXML() {
			XmlStringBuilder xml = new XmlStringBuilder(this);
			// A null to or type is left out. With only the type set to apply plus a reason, the
			// output is an apply element with type apply holding one reason child.
			xml.optAttribute("to", to);
			xml.optAttribute("type", applyType);
			xml.rightAngleBracket();
			xml.optElement("reason", reason);
			xml.closeElement(this);
			return xml;
		}
	}

	public static class Provider extends ExtensionElementProvider<MUCUser> {

		@Override
		public MUCUser parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			MUCUser mucUser = new MUCUser();
			while (true) {
				int event = parser.next();
				// The loop ends only on the end tag at the starting depth, which is the closing x
				// tag; end tags of children sit deeper and fall through.
				if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
					return mucUser;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				switch (parser.getName()) {
				case Invite.ELEMENT:
					Invite invite = new Invite();
					invite.setFrom(parser.getAttributeValue("", "from"));
					invite.setTo(parser.getAttributeValue("", "to"));
					invite.setReason(parseReason(parser));
					mucUser.setInvite(invite);
					break;
				case Decline.ELEMENT:
					Decline decline = new Decline();
					decline.setFrom(parser.getAttributeValue("", "from"));
					decline.setTo(parser.getAttributeValue("", "to"));
					decline.setReason(parseReason(parser));
					mucUser.setDecline(decline);
					break;
				case Apply.ELEMENT:
					Apply apply = new Apply();
					apply.setTo(parser.getAttributeValue("", "to"));
					apply.setApplyType(parser.getAttributeValue("", "type"));
					apply.setReason(parseReason(parser));
					mucUser.setApply(apply);
					break;
				case "item":
					mucUser.setItem(MUCParserUtils.parseItem(parser));
					break;
				case "password":
					mucUser.setPassword(parser.nextText());
					break;
				case Status.ELEMENT:
					mucUser.addStatusCode(Status.create(parser.getAttributeValue("", "code")));
					break;
				case Destroy.ELEMENT:
					mucUser.setDestroy(MUCParserUtils.parseDestroy(parser));
					break;
				// An unrecognised child is ignored, but the loop keeps reading inside it. Its
				// descendants are therefore still seen as start tags and matched by name.
				default:
					break;
				}
			}
		}

		/** The reason child of the element the parser is on; it ends on that element's end tag. */
		private static String parseReason(XmlPullParser parser) throws XmlPullParserException, IOException {
			// This is the depth of the invite, decline or apply start tag. Reading stops at the
			// end tag back at this depth, so the caller's loop continues after the whole element.
			int depth = parser.getDepth();
			String reason = null;
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				// nextText moves to the reason end tag, one level deeper, so the loop goes on. An
				// element with no children returns null, and when several reason children appear
				// the last one wins.
				if (parser.getEventType() == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
					reason = parser.nextText();
				}
			}
			return reason;
		}
	}
}
