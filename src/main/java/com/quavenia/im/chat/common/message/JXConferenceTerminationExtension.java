/*
 * Serializes the end of a conference as a termination element in the jx:groupchat:conference
 * namespace, with optional id and reason children that are set through setters before toXML runs.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class JXConferenceTerminationExtension implements ExtensionElement {

    public static final String NAME = "termination";
    public static final String NAMESPACE = "jx:groupchat:conference";
    static final String NAME_CONFERENCE_ID = "id";
    static final String NAME_REASON = "reason";

    private String conferenceId;
    private String reason;

    public JXConferenceTerminationExtension() {
    }

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();

        // The id is always written before the reason, and optElement leaves out either one when it
        // is null, so a newly constructed instance yields just <termination
        // xmlns='jx:groupchat:conference'></termination>.
        xml.optElement(NAME_CONFERENCE_ID, getConferenceId());
        xml.optElement(NAME_REASON, getReason());

        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
