/*
 * Handles incoming chat stanzas. processPacket passes each Message to processMessage, which sends
 * a received receipt and then filters out transfer notices, empty bodies, recently seen ids,
 * receipts and robot chat-end messages. What remains is parsed into a JXMessage and handed to
 * saveMessage. saveMessage adjusts chat type and suborg id, skips offline customer-service
 * messages that are already stored, and routes by message type to a background download task, a
 * direct save, or notifyMessage. A shared cached thread pool runs the downloads, and a queue of up
 * to 50 recent stanza ids persists across calls for the duplicate check until clearRecentIds
 * empties it.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageFileDownloadTask;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageListener implements StanzaListener {

    /**
     * Cached pool that runs each MessageFileDownloadTask asynchronously, outside the thread that
     * calls the listener.
     */
    protected ExecutorService executor;

    protected JXChatManager chatManager;

    //缓存最新收到消息的messageId
    protected ArrayBlockingQueue<String> recentStanzaIds;

    private final String logTag = "msglst";

    public MessageListener(JXChatManager chatManager) {
        this.chatManager = chatManager;
        executor = Executors.newCachedThreadPool();
        // Capacity 50 must match the size check in isDuplicate, which evicts the oldest id before
        // adding once the queue is full.
        recentStanzaIds = new ArrayBlockingQueue<>(50);
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "packet is not message");
            return;
        }

        Message msg = (Message) packet;
        processMessage(msg);
    }

    /**
     * Returns false for non-chat messages and for receipt and robot chat-end messages left to
     * other handlers. It returns true once the message is consumed here, including when it is
     * dropped as empty, duplicate or unparsable, or when a save error is logged.
     */
    protected boolean processMessage(Message msg) throws SmackException.NotConnectedException {

        Message.Type type = msg.getType();
        if (Message.Type.chat != type) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message type is not chat");
            return false;
        }
        //发送已收到回执
        chatManager.sendReceivedReceipt(msg);
        String body = msg.getBody();
        // The empty-string substitute only serves the log line below; isDuplicate reads the id
        // from the stanza again.
        String msgId = msg.getStanzaId();
        if (msgId == null) {
            msgId = "";
        }

        JXLog.d(JXLog.Module.message, logTag, "process", "receive message body=" + body + ",messageId=" + msgId);
        // A work-group name extension marks a transfer notice. The session id from the sender JID
        // and the new work-group name go to the conversation manager, and the message is neither
        // stored nor shown.
        WorkGroupNameExtension workGroupNameExtension = msg.getExtension("ts", "urn:xmpp:xWorkGroupName");
        if (workGroupNameExtension != null) {
            String workGroupName = workGroupNameExtension.getWorkGroupName();
            String sessionId = JIDUtil.getSessionId(msg.getFrom());
            JXEntityFactory.getInstance().getConversationManager().afterTransfered(sessionId, workGroupName);
            return true;
        }

        // Placed after the transfer check, so a transfer notice is handled even when its body is
        // empty.
        if (TextUtils.isEmpty(body)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message body is empty");
            return true;
        }

        /**
         * 判断是否是重复消息
         */
        if (isDuplicate(msg)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message is duplicated");
            return true;
        }

        //处理回执或发送回执操作，外层不做处理
        if (JXMessageUtil.isReceiptMessage(msg)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "receipt message not handle in message listener");
            return false;
        }

        //处理会话关闭操作，外层不做处理
        if (JXMessageUtil.parseRobotChatEndMessage(msg) != null) {
            JXLog.w(JXLog.Module.message, logTag, "process", "isRobotChatEndMessage not handle in message listener");
            return false;
        }

        // Any exception from parsing or saving is logged together with the full stanza and
        // swallowed, so it never propagates to the Smack caller.
        try {
            JXMessage message = MessageJsonUtil.parseFromXmpp(msg);
            if (message == null) {
                JXLog.w(JXLog.Module.message, logTag, "process", "jxmessage is null");
                return true;
            }
            saveMessage(msg, message);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "process", "save message failed msg=" + msg.toString());
            JXLog.e(JXLog.Module.message, logTag, "process", e.getMessage(), e);
        }

        return true;
    }

    /**
     * Mutates the parsed JXMessage (chat type, date, attributes, suborg and session ids, status)
     * before storing it; exceptions propagate to processMessage.
     */
    protected final void saveMessage(Message msg, JXMessage message) throws Exception {
        boolean isReceiveAutoLeaveMsg = JXMessageUtil.isLeaveWelMessage(msg, message);
        if (isReceiveAutoLeaveMsg) {
            //客服自动留言消息调整为客服消息
            message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        }

        JXMessage robotChatAutoCloseSession = JXMessageUtil.parseRobotChatAutoCloseSessionMessage(msg);
        if (robotChatAutoCloseSession != null) {
            //自助服务会话关闭消息调整消息chattype为客服消息
            message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        }
        //判断是否为离线消息
        boolean isOfflineMessage = MessageListener.hasDelayInformation(msg);

        // The stored-message lookup runs only for delayed customer-service messages. Because it
        // comes after the chat-type adjustments above, auto-leave and robot session-close messages
        // converted to customer service are covered too. Other delayed messages are saved without
        // this check.
        if (isOfflineMessage && JXMessage.ChatType.CUSTOMER_SERVICE == message.getChatType()) {
            //如果是离线消息的话，查询该消息是否已经在本地存储中了
            String messageId = message.getMessageId();
            boolean isExist = JXEntityFactory.getInstance().getMessageDao().messageExists(messageId);
            if (isExist) {
                JXLog.w(JXLog.Module.message, logTag, "save", "message(" + messageId + ") has exist");
                return;
            }
        }

        //记录收到消息的时间
        message.setDate(System.currentTimeMillis());

        // Robot messages take their suborg id only from the suborg extension and may end up with
        // null. Non-robot customer-service messages fall back to a lookup by session id.
        boolean isRobotMessage = JXMessageUtil.isRobotMessage(msg);
        if (isRobotMessage) {
            //标记为robot消息
            message.setAttributes(JXMessageAttribute.ROBOT.value(), true);

            String suborgId = null;
            SuborgIdExtension suborgIdExtension = msg.getExtension("sp", "urn:xmpp:suborg");
            if (suborgIdExtension != null) {
                suborgId = suborgIdExtension.getSuborgId();
            } else {
                JXLog.w(JXLog.Module.message, logTag, "save", "robot message does not contain suborgId extension");
            }

            JXLog.d(JXLog.Module.message, logTag, "save", "receive customer message suborgId=" + suborgId);
            message.setSuborgId(suborgId);
        } else  {

            if (JXMessage.ChatType.CUSTOMER_SERVICE == message.getChatType()) {

                String suborgId = null;
                SuborgIdExtension suborgIdExtension = msg.getExtension("sp", "urn:xmpp:suborg");
                if (suborgIdExtension != null) {
                    suborgId = suborgIdExtension.getSuborgId();
                } else {
                    JXLog.w(JXLog.Module.message, logTag, "save", "save message does not contain suborgId extension");
                }

                //如果未收到suborgId信息，根据sessionId获取suborgId，同时需要在消息中设置sessionId
                if (TextUtils.isEmpty(suborgId)) {
                    // When no suborg id arrived, the session id parsed from the sender JID is
                    // stored on the message and used to look up the suborg id through
                    // JXChatManager.
                    String sessionId = JIDUtil.getSessionId(msg.getFrom());
                    JXLog.d(JXLog.Module.message, logTag, "save", "custom service sessionId=" + sessionId);
                    message.setSessionId(sessionId);
                    suborgId = JXChatManager.getSuborgId(sessionId);
                }

                JXLog.d(JXLog.Module.message, logTag, "save", "receive customer message suborgId=" + suborgId);
                message.setSuborgId(suborgId);
            }
        }

        // Images and video are saved with DOWNLOADING status and then downloaded. Rich text is
        // downloaded only if it has a non-zero file size and is still flagged as a local file.
        // Voice and vcards are passed to a download task without being saved here. Files are saved
        // without any download. Every other type goes through notifyMessage.
        JXMessage.Type messageType = message.getType();
        switch (messageType) {
            case IMAGE:
            case VIDEO:
                handleDownloadMessage(msg, message, isOfflineMessage);
                break;
            case RICHTEXT: {
                //需要根据文件大小判断是否需要下载文件
                RichTextMessage richTextMessage = (RichTextMessage) message;
                long size = richTextMessage.getFilesize();
                // A zero size forces the local-file flag off, so the message goes to
                // notifyMessage. A non-zero size keeps whatever flag parsing set.
                if (size == 0) {
                    //说明不需要去下载文件
                    richTextMessage.setLocalFile(false);
                }

                JXLog.d(JXLog.Module.message, logTag, "save", "richText size=" + size + ", message=" + richTextMessage);
                if (richTextMessage.isLocalFile()) {
                    handleDownloadMessage(msg, message, isOfflineMessage);
                } else {
                    notifyMessage(msg, message, isOfflineMessage);
                }
                break;
            }
            case VOICE:
            case VCARD: {
                JXChatManager.getInstance().prepareLocalUrl(message);
                // Unlike IMAGE and VIDEO, no status is set and nothing is saved, receipted or
                // announced on this thread before the task is queued.
                MessageFileDownloadTask task = new MessageFileDownloadTask(chatManager, message, msg, isOfflineMessage, true, false);
                executor.execute(task);
                break;
            }
            case FILE: {
                JXChatManager.getInstance().prepareLocalUrl(message);
                // The local path is prepared but no download is started. The delivery receipt is
                // sent even when the save returns false.
                boolean saved = JXChatManager.saveMessageToConversation(message, msg);
                if (JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                    //已送达回执
                    chatManager.sendDeliveryReceipt(message);
                }

                if (saved) {
                    if (isOfflineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                    }
                }
                break;
            }
            default:
                notifyMessage(msg, message, isOfflineMessage);
        }
    }

    /**
     * The message is saved with DOWNLOADING status before the download task is queued. The
     * delivery receipt goes out whatever the save result, while the offline or new-message event
     * fires only when the save returned true.
     */
    private void handleDownloadMessage(Message msg, JXMessage message, boolean isOfflineMessage) {
        //设置本地路径
        JXChatManager.getInstance().prepareLocalUrl(message);
        message.setStatus(JXMessage.Status.DOWNLOADING);
        boolean saved = JXChatManager.saveMessageToConversation(message, msg);
        //下载文件
        MessageFileDownloadTask task = new MessageFileDownloadTask(chatManager, message, msg, isOfflineMessage, true, false);
        executor.execute(task);

        if (JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
            //已送达回执
            chatManager.sendDeliveryReceipt(message);
        }

        if (saved) {
            if (isOfflineMessage) {
                JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
            } else {
                JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
            }
        }
    }

    /**
     * Evaluation notifications bypass the conversation store and the delivery receipt. Their
     * handler's return value takes the place of the save result in deciding whether an offline or
     * new-message event is sent.
     */
    private void notifyMessage(Message msg, JXMessage message, boolean isOfflineMessage) {
        boolean saved;
        if (!JXMessageUtil.isEvaluatedNotifyMessage(message)) {
            //不是评价消息
            saved = JXChatManager.saveMessageToConversation(message, msg);
            if (JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                //要求送达回执
                chatManager.sendDeliveryReceipt(message);
            }
        } else {
            //如果是评价消息
            saved = JXMessageUtil.notifyEvaluatedMessage(message);
        }

        if (saved) {
            if (isOfflineMessage) {
                JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
            } else {
                JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
            }
        }
    }

    /**
     * Chatroom messages and messages without a stanza id never count as duplicates. Otherwise the
     * id is compared with each queued id; a new id is appended, and the oldest is evicted once 50
     * are held. For example, after ids m1 to m50, m51 removes m1 and is added, so a later m1
     * counts as new. Errors are logged and yield false.
     */
    protected final boolean isDuplicate(Message message) {
        if (!JXMessageUtil.isChatroom(message)) {
            String msgId = message.getStanzaId();
            if (TextUtils.isEmpty(msgId)) {
                return false;
            }
            
            try {
                Iterator<String> iterator = recentStanzaIds.iterator();
                while (iterator.hasNext()) {
                    String recentMsgId = iterator.next();
                    if (recentMsgId.equals(msgId)) {
                        return true;
                    }
                }

                if (recentStanzaIds.size() == 50) {
                    recentStanzaIds.poll();
                }

                recentStanzaIds.add(msgId);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "duplicate", "id=" + msgId);
                JXLog.e(JXLog.Module.message, logTag, "duplicate", e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Empties the duplicate history, so ids seen earlier are accepted again.
     */
    public final void clearRecentIds() {
        if (recentStanzaIds != null) {
            recentStanzaIds.clear();
        }
    }

    /**
     * A message carrying an XEP-0203 delay element is treated as offline, meaning it was delivered
     * after it was sent.
     */
    protected static boolean hasDelayInformation(Message msg) {
        DelayInformation delayInformation = msg.getExtension("delay", "urn:xmpp:delay");
        if (delayInformation != null) {
            return true;
        }

        return false;
    }
}
