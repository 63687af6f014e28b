/*
 * Handles incoming normal-type messages. A bodyless stanza with a leave-message extension becomes
 * a pushed text message event. A receipt stanza is resolved to an id and a status and reported
 * through the MessageCallback given at construction. The id comes first from a urn:xmpp:receipts
 * received element, otherwise from a jabber:x:event element whose delivered or displayed flag sets
 * the status. Stanzas of other types, non-receipts, and receipts lacking an id or status are only
 * logged.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

import org.json.JSONObject;

public final class ReceiptListener implements StanzaListener {

    private JXChatManager.MessageCallback receiptCallback;

    private final String logTag = "receiptlst";

    public ReceiptListener(JXChatManager.MessageCallback callback) {
        this.receiptCallback = callback;
    }

    @Override
    public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {

        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "packet is not message");
            return;
        }

        Message message = (Message) packet;
        Message.Type type = message.getType();
        if (Message.Type.normal != type) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message type is not normal");
            return;
        }

        String body = message.getBody();
        LeaveMessageExtension extension =message.getExtension("text", "jx:agent:leaveMessage");
        // The push path needs both an empty body and the extension; a message with a body falls
        // through to the receipt check.
        if (TextUtils.isEmpty(body) && extension != null) {
            ReceiptListener.processPushMessage(extension); //处理push消息
            return;
        }

        if (!JXMessageUtil.isReceiptMessage(message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "normal message is not receipt");
            return;
        }

        String id = null, status = null;
        DeliveryReceipt dr = message.getExtension("received", "urn:xmpp:receipts");
        if (dr != null) {
            id = dr.getId();
            status = "received";
        }

        // The XEP-0022 event is checked only when no XEP-0184 receipt id was found. Delivered wins
        // over displayed when both flags are set, and an event with neither flag leaves the status
        // null, which is then only logged.
        if (id == null) {
            MessageEvent ne = message.getExtension("x", "jabber:x:event");
            if (ne != null) {
                id = ne.getStanzaId();
                if (ne.isDelivered()) {
                    status = "delivered";
                } else if (ne.isDisplayed()) {
                    status = "displayed";
                }
            }
        }

        if (id != null && status != null) {
            switch (status) {
                case "received":
                    receiptCallback.onMessageReceived(id);
                    break;
                case "delivered":
                    receiptCallback.onMessageDelivered(id);
                    break;
                case "displayed":
                    receiptCallback.onMessageDisplayed(id);
                    break;
                default:
                    JXLog.w(JXLog.Module.message, logTag, "process", "message receipt not defined status:" + status);
            }
        } else {
            JXLog.w(JXLog.Module.message, logTag, "process", "receipt lack of message=" + message.toString());
        }
    }

    /**
     * Expects the extension body to be JSON with string fields Content and WorkgroupJID. The
     * sender is the part of WorkgroupJID after its first underscore, or the whole value if there
     * is none; for example, a_b_c becomes b_c. Parse errors are logged, and the method returns
     * true either way.
     */
    static boolean processPushMessage(LeaveMessageExtension extension) {
        String body = extension.getBody();

        try {
            JSONObject bodyJO = new JSONObject(body);

            String content=bodyJO.getString("Content");
            String from=bodyJO.getString("WorkgroupJID");

            int start = from.indexOf("_");

            if (start >= 0) {
                from = from.substring(start + 1);
            }

            JXMessage pushMessage=JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE,from,content);
            pushMessage.setType(JXMessage.Type.TEXT);
            pushMessage.setDirect(JXMessage.Direction.RECEIVE);

            JXEventNotifierManager.getInstance().sendMessagePushEvent(pushMessage);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "receiptlst", "processPushMessage", "processPushMessage occur exception", e);
        }

        return true;
    }
}
