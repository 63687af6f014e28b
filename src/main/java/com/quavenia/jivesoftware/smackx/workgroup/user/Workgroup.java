/*
 * Sends a visitor's queue requests to one workgroup over a shared connection. joinQueue wraps the
 * caller's properties in a submitted data form inside a custom join-queue IQ, departQueue sends
 * the stock depart packet, and both block until the server answers. A separate flag records
 * whether a depart-queue notice has already been seen for the current request;
 * setIsdepartFromServer marks it and setRquestAccepted clears it.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;

import java.util.Map;

/**
 * A workgroup as the visitor sees it: joining and leaving its queue. WorkGroupManager routes what
 * the workgroup sends back. Joining is, on the wire:
 * <pre>
 * &lt;iq type='set' to='{appkey}_{skills}@workgroup.{domain}'&gt;
 *   &lt;join-queue xmlns='http://jabber.org/protocol/workgroup' type='1|2|3' agent='agent jid'&gt;
 *     &lt;queue-notifications/&gt;
 *     &lt;user id='...'/&gt;
 *     &lt;x xmlns='jabber:x:data' type='submit'&gt;&lt;field var='username'&gt;&lt;value&gt;full jid&lt;/value&gt;&lt;/field&gt;&lt;/x&gt;
 *     &lt;channel xmlns='urn:xmpp:channel' value='...'/&gt;
 *     &lt;visitor xmlns='urn:xmpp:visitor' extendData='...'/&gt;
 *   &lt;/join-queue&gt;
 * &lt;/iq&gt;
 * </pre>
 * where type 1 transfers to an agent, 2 requests one and 3 transfers to a robot; agent, user and
 * channel are left out when null. The answer is an empty result, or a robot element (RobotPacket)
 * when a robot takes the visitor.
 */
public class Workgroup {

    private final String workgroupJID;
    private final XMPPConnection connection;
    /** Set by the first depart-queue notice from the server after a request was accepted. */
    private boolean isdepartFromServer = false;

    public Workgroup(String workgroupJID, XMPPConnection connection) {
        this.workgroupJID = workgroupJID;
        this.connection = connection;
    }

    public IQ joinQueue(Map<String, String> userProperties, final String userID, final int type, final String channel,
            final String extendData, final String agentJid) throws NoResponseException, XMPPErrorException,
            NotConnectedException {
        // Each property becomes one form field with a single value, keyed by the map key. An empty
        // map still yields a form, just with no fields.
        final DataForm form = new DataForm(DataForm.Type.submit);
        for (Map.Entry<String, String> property : userProperties.entrySet()) {
            FormField field = new FormField(property.getKey());
            field.addValue(property.getValue());
            form.addField(field);
        }
        // An anonymous IQ lets the child element be written by hand. The parameters are final so
        // its builder method can read them.
        IQ request = new IQ("join-queue", "http://jabber.org/protocol/workgroup") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // The int type is written as decimal text, so 2 becomes type='2'. A null agentJid
                // drops the agent attribute.
                xml.attribute("type", String.valueOf(type));
                xml.optAttribute("agent", agentJid);
                // Closes the start tag so the children below follow it; every attribute must be
                // set before this line.
                xml.rightAngleBracket();
                xml.emptyElement("queue-notifications");
                if (userID != null) {
                    xml.halfOpenElement("user").attribute("id", userID).closeEmptyElement();
                }
                xml.append(form.toXML());
                if (channel != null) {
                    xml.append(new JXMcsChannelExtension(channel).toXML());
                }
                // Unlike user and channel, the visitor element is always appended, whatever
                // extendData holds.
                xml.append(new JXMcsVisitorExtension(extendData).toXML());
                return xml;
            }
        };
        request.setType(IQ.Type.set);
        request.setTo(workgroupJID);
        // Blocks for the reply. An error IQ surfaces as XMPPErrorException, silence past the reply
        // timeout as NoResponseException, and a result is returned to the caller unchanged.
        return connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    public void departQueue() throws NoResponseException, XMPPErrorException, NotConnectedException {
        // Both the constructor and setTo receive the workgroup JID, and the type is set before
        // sending. The reply is awaited only so an error surfaces; its content is discarded.
        DepartQueuePacket request = new DepartQueuePacket(workgroupJID);
        request.setType(IQ.Type.set);
        request.setTo(workgroupJID);
        connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    /** A new request was accepted: the next depart-queue notice is the first again. */
    public void setRquestAccepted() {
        isdepartFromServer = false;
    }

    public boolean isIsdepartFromServer() {
        return isdepartFromServer;
    }

    public void setIsdepartFromServer(boolean isdepartFromServer) {
        this.isdepartFromServer = isdepartFromServer;
    }
}
