/*
 * Serializes conference call details into a participants element in the jx:groupchat:conference
 * namespace, the namespace the action and termination elements also use, so the element name tells
 * them apart. Callers set the lists and strings through setters and then call toXML; nothing here
 * parses the element back.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.List;

public class JXConferenceExtension implements ExtensionElement {

    public static final String NAMESPACE = "jx:groupchat:conference";
    public static final String NAME = "participants";
    static final String NAME_PARTICIPANTS = "p";
    static final String NAME_MEMBERS = "m";
    static final String NAME_CALL_TYPE = "type";
    static final String NAME_CONFERENCE_ID = "id";
    static final String NAME_CALLER = "caller";
    static final String NAME_CONFERENCE_SINGLE = "single";

    /**
     * The setters keep the caller's list objects rather than copying them, so a change made to a
     * list before toXML shows up in the output.
     */
    private List<String> participants;
    private List<String> members;
    private String callType;
    private String conferenceId;
    private String caller;
    private String single;

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();

        // A null list is skipped and optElement drops null entries, so each non-null entry yields
        // one p or m child, in list order.
        if (participants != null){
            for (String p:participants){
                xml.optElement(NAME_PARTICIPANTS, p);
            }
        }
        if (members != null){
            for (String p:members){
                xml.optElement(NAME_MEMBERS, p);
            }
        }
        // Scalar children follow the lists in the order type, caller, id, single, and any null one
        // is left out; e.g. participants ["a","b"] with only callType "video" set gives
        // <participants
        // xmlns='jx:groupchat:conference'><p>a</p><p>b</p><type>video</type></participants>.
        xml.optElement(NAME_CALL_TYPE, getCallType());
        xml.optElement(NAME_CALLER, getCaller());
        xml.optElement(NAME_CONFERENCE_ID, getConferenceId());
        xml.optElement(NAME_CONFERENCE_SINGLE, getSingle());

        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conference_id) {
        this.conferenceId = conference_id;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getSingle() {
        return single;
    }

    public void setSingle(String single) {
        this.single = single;
    }

}
