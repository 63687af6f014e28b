/*
 * Builds the XML for a conference action, such as a request to speak, as an action element in the
 * jx:groupchat:conference namespace with optional event, username and id children. Setters fill
 * the three fields before toXML is called, and nothing here parses the element back.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class JXConferenceActionExtension implements ExtensionElement {

    public static final String NAME = "action";
    public static final String NAMESPACE = "jx:groupchat:conference";
    static final String NAME_EVENT = "event";
    static final String NAME_USERNAME = "username";
    static final String NAME_CONFERENCE_ID = "id";
    public static final String EVENT_RAISE_FOR_SPEAKING = "raise";

    private String event;
    private String username;
    private String conferenceId;

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement already skips null, so these isEmpty checks also drop empty strings; e.g.
        // event "raise", username "" and id "7" give <action
        // xmlns='jx:groupchat:conference'><event>raise</event><id>7</id></action>.
        if (!TextUtils.isEmpty(getEvent())){
            xml.optElement(NAME_EVENT, getEvent());
        }
        if (!TextUtils.isEmpty(getUsername())){
            xml.optElement(NAME_USERNAME, getUsername());
        }
        if (!TextUtils.isEmpty(getConferenceId())){
            xml.optElement(NAME_CONFERENCE_ID, getConferenceId());
        }
        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
