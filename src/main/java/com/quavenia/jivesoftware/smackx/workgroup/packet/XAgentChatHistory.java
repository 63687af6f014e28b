package com.quavenia.jivesoftware.smackx.workgroup.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import com.quavenia.jivesoftware.smackx.workgroup.ext.history.AgentChatSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * IQ packet with a namespace of
 * <tt>http://jivesoftware.com/protocol/workgroup</tt> used to request the chat
 * history of a particular agent. The agent's JID, the maximum number of chat
 * sessions to return and the earliest date of the chats are specified in this
 * IQ packet. The response contains a list of <tt>chat-session</tt> elements
 * inside an <tt>x-chat-sessions</tt> element.
 */
public class XAgentChatHistory extends IQ {

	public static final String ELEMENT_NAME = "x-chat-sessions";
	public static final String NAMESPACE = "http://jivesoftware.com/protocol/workgroup";

	private int maxSessions;
	private long startDate;
	private String agentJID;
	private List<AgentChatSession> agentChatSessions = new ArrayList<AgentChatSession>();

	/**
	 * <p/>
	 * Create a request to get the chat history of an agent.
	 *
	 * @param jid          the JID of the agent to retrieve history.
	 * @param maxSessions the maximum number of chat sessions to return.
	 * @param startDate   the earliest date to return chats from.
	 */
	public XAgentChatHistory(String jid, int maxSessions, Date startDate) {
		// The no-arg constructor sets the x-chat-sessions element name and the workgroup
		// namespace, so it must run first.
		this();
		this.agentJID = jid;
		this.maxSessions = maxSessions;
		// The date is stored as epoch milliseconds, and a null startDate throws
		// NullPointerException here.
		this.startDate = startDate.getTime();
	}

	/**
	 * <p/>
	 * Create a request to get the chat history of an agent without a start date.
	 *
	 * @param jid          the JID of the agent to retrieve chat history.
	 * @param maxSessions the maximum number of chat sessions returned.
	 */
	public XAgentChatHistory(String jid, int maxSessions) {
		this();
		this.agentJID = jid;
		this.maxSessions = maxSessions;
		// Zero means no lower bound on the chat date; it is still sent as startDate="0".
		this.startDate = 0;
	}

	public XAgentChatHistory() {
		super(ELEMENT_NAME, NAMESPACE);
	}

	/**
	 * Adds information about an agent chat session.
	 *
	 * @param chatSetting an agent chat setting.
	 */
	public void addChatSession(AgentChatSession chatSetting) {
		agentChatSessions.add(chatSetting);
	}

	/**
	 * Returns all of the agent's chat sessions.
	 *
	 * @return a collection of all the agent's chat sessions.
	 */
	public Collection<AgentChatSession> getAgentChatSessions() {
		// This returns the live backing list, so changes made through it alter this packet.
		return agentChatSessions;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.append(" agentJID=\"" + agentJID + "\"");
		xml.append(" maxSessions=\"" + maxSessions + "\"");
		xml.append(" startDate=\"" + startDate + "\"");
		// All data travels in attributes, so the child element is written with no content.
		xml.setEmptyElement();
		return xml;
	}

	/**
	 * The internal provider for parsing chat sessions in a search result. This provider is not meant to be
	 * called from client code. It is only public to be used from extension IQ providers.
	 */
	public static class InternalProvider extends IQProvider<XAgentChatHistory> {


        @Override
        public XAgentChatHistory parse(XmlPullParser parser,
                int initialDepth) throws XmlPullParserException, IOException {
            // The parser must sit on the opening x-chat-sessions tag when called.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException("Parser not in proper position, or bad XML.");
            }
            XAgentChatHistory settings = new XAgentChatHistory();
            boolean done = false;
            // The loop ends only at the closing x-chat-sessions tag. Each chat-session is consumed
            // up to its own end tag by parseChatSetting, so scanning resumes after it.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "chat-session".equals(parser.getName())) {
                    settings.addChatSession(parseChatSetting(parser));
                } else if (eventType == XmlPullParser.END_TAG && "x-chat-sessions".equals(parser.getName())) {
                    done = true;
                }
            }
            return settings;
        }

        private AgentChatSession parseChatSetting(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            // Absent date or duration elements leave these at zero.
            long date = 0, duration = 0;
            Date transfereDate = null;
            String sessionID = null, question = null, chatType = null, moderator = null;
            String visitorsName = null;
            String visitorsEmail = null;
            boolean done = false;
            String ip = null;
            String ipLocator = null;
            String sequence = null;
            String resource = null;
            String channelNo = null;
            String sendSatisfySurvey = null;
            // Unknown child elements are passed over, and elements may come in any order; a
            // repeated element keeps its last value.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "date".equals(parser.getName())) {
                    // The text must be a decimal number of milliseconds since the epoch; if no
                    // date element appears, transfereDate stays null.
                    date = Long.valueOf(parser.nextText());
                    transfereDate = new Date(date);
                } else if (eventType == XmlPullParser.START_TAG && "duration".equals(parser.getName())) {
                    duration = Long.valueOf(parser.nextText());
                } else if (eventType == XmlPullParser.START_TAG && "visitorsName".equals(parser.getName())) {
                    visitorsName = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "visitorsEmail".equals(parser.getName())) {
                    visitorsEmail = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "sessionID".equals(parser.getName())) {
                    sessionID = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "question".equals(parser.getName())) {
                    question = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "chatType".equals(parser.getName())) {
                    chatType = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "moderator".equals(parser.getName())) {
                    moderator = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "ip".equals(parser.getName())) {
                    ip = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "ipLocator".equals(parser.getName())) {
                    ipLocator = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "sequence".equals(parser.getName())) {
                    sequence = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "resource".equals(parser.getName())) {
                    resource = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "sendSatisfySurvey".equals(parser.getName())) {
                    sendSatisfySurvey = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && "chat-session".equals(parser.getName())) {
                    done = true;
                } else if (eventType == XmlPullParser.START_TAG && "channelNo".equals(parser.getName())) {
                    channelNo = parser.nextText();
                }
            }

            // Integer.parseInt throws NumberFormatException when chatType is null or not numeric,
            // so every chat-session must carry a numeric chatType element or the whole response
            // fails to parse.
            int iChatType = Integer.parseInt(chatType);
            AgentChatSession setting = new AgentChatSession(transfereDate, duration, visitorsName,
                    visitorsEmail, sessionID,
                    question, iChatType, moderator);
            setting.setLocationInfo(ip, ipLocator, sequence, resource, channelNo);
            // Only the exact value "Y" turns evaluation on; a missing element or any other value,
            // including lowercase "y", leaves it off.
            if ("Y".equals(sendSatisfySurvey)){
            	setting.setEvaluate(true);
            }else{
            	setting.setEvaluate(false);
            }
            return setting;
        }
    }
}
