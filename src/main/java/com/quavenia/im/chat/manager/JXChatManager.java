package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.UserSettings;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.HttpService;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.http.UploadResult;
import com.quavenia.im.chat.common.message.ChatroomExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceActionExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceTerminationExtensionProvider;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.GroupChatMessageHandler;
import com.quavenia.im.chat.common.message.GroupDestroyExtensionProvider;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.InviteExtensionProvider;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Status;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.KickExtensionProvider;
import com.quavenia.im.chat.common.message.LeaveExtensionProvider;
import com.quavenia.im.chat.common.message.LeaveMessageExtension;
import com.quavenia.im.chat.common.message.MessageErrorListener;
import com.quavenia.im.chat.common.message.MessageListener;
import com.quavenia.im.chat.common.message.NicknameChangeExtensionProvider;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.OutCastExtensionProvider;
import com.quavenia.im.chat.common.message.ParticipantExtensionProvider;
import com.quavenia.im.chat.common.message.ReceiptListener;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.StatusExtensionProvider;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.TimestampExtension;
import com.quavenia.im.chat.common.message.UnsubscribedExtensionProvider;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.common.message.WelcomeExtension;
import com.quavenia.im.chat.common.message.WorkGroupNameExtension;
import com.quavenia.im.chat.common.file.UrlPathHelper;
import com.quavenia.im.exception.JXException;
import okhttp3.Call;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.MediaDirs;
import com.quavenia.im.util.ThumbnailUtil;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.MD5;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class JXChatManager {
    
    /**
     * Lazily created by getInstance; every caller shares this one object and its caches.
     */
    private static JXChatManager instance;

    /**
     * Set only by init; null until then, and every send or receipt path that reads the connection
     * depends on it being set.
     */
    private ConnectionManager connection;
    /**
     * One-to-one Chat objects keyed by participant JID. ChatListener fills it for each chat the
     * Smack ChatManager reports, so send paths reuse a chat instead of creating a new one per
     * message.
     */
    private Map<String, Chat> chats;
    private ChatManager chatManager;
    private PingManager pingManager;
    private AtomicInteger sendCounter = new AtomicInteger(0);
    private JXSmartHeartBeat heartBeat;

    /**
     * Registered with each new ChatManager in init so created chats land in the chats map.
     */
    private ChatListener chatListener = new ChatListener();

    /**
     * Shared by the receipt and error stanza listeners below, which report server responses back
     * into this manager through it.
     */
    private MessageCallback callbackHandler = new MessageCallback();
    private final MessageListener chatStanzaListener = new MessageListener(this);
    private final GroupChatMessageHandler groupChatStanzaListener = new GroupChatMessageHandler(this);
    private final ReceiptListener normalStanzaListener = new ReceiptListener(callbackHandler);
    private final MessageErrorListener errorStanzaListener = new MessageErrorListener(this, callbackHandler);

    /**
     * In-flight HTTP downloads keyed by message id. DownloadTask refuses to start when an entry
     * exists, the download listener removes the entry when it finishes, and cancelDownload looks
     * calls up here.
     */
    private Hashtable<String, Call> downloadCalls = new Hashtable<String, Call>();
    /**
     * A freshly built Android ConditionVariable starts closed, so anything blocking on it waits
     * until the first onNetworkConnected opens it; onNetworkDisconnected closes it again.
     */
    private ConditionVariable networkCondition = new ConditionVariable();
    private boolean networkConnected = true;

    /**
     * Cached thread pool created in the constructor; each downloadMedia call runs one DownloadTask
     * on it.
     */
    private ExecutorService executor;
    /**
     * The app-level listener for message success, error and progress; the notify methods skip
     * dispatch while it is null.
     */
    private JXMessageCallback messageCallback;

    /**
     * In-memory messages keyed by message id. Server responses and downloads find their JXMessage
     * here, so a message must be cached before its acknowledgement arrives or the response is
     * logged and dropped.
     */
    private Cache<String, JXMessage> messageCache;

    /**
     * Per customer-service session id, the list of reply-time records that
     * calculateResponseTimeout appends for each agent reply.
     */
    private Hashtable<String, List<PendingResponse>> pendingResponses = new Hashtable<String, List<PendingResponse>>();
    /**
     * Per session id, the time the customer's request arrived and the time of the first agent
     * reply; sendMessage sets responseTime only while it is still 0.
     */
    private Hashtable<String, ResponseTimer> responseTimers = new Hashtable<String, ResponseTimer>();

    private JXChatManager() {
        messageCache = CacheManager.getCache("Message");
        messageCache.setExpireTime(-1L);
        chats = new HashMap<String, Chat>();
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two managers with separate
     * caches.
     */
    public static synchronized JXChatManager getInstance() {
        if (instance == null) {
            instance = new JXChatManager();
        }

        return instance;
    }

    /**
     * Must run once per new connection before any send. A null manager or a manager without a
     * connection is logged and leaves all earlier state, including the old connection, in place.
     */
    final void init(ConnectionManager manager) {
        if (manager == null || manager.getConnection() == null) {
            JXLog.e(Module.message, "JXChatManager", "init", "connection or manager is null");
            return;
        }
        
        // The cached Chat objects belong to the previous connection's ChatManager, so they are
        // dropped before binding to the new one.
        this.chats.clear();
        this.connection = manager;

        // ChatManager and PingManager are per-connection Smack singletons, so fetching them again
        // here ties them to the new connection.
        chatManager = ChatManager.getInstanceFor(manager.getConnection());
        chatManager.addChatListener(chatListener);

        pingManager = PingManager.getInstanceFor(manager.getConnection());

        XMPPConnection conn = manager.getConnection();
        // The four stanza listeners are attached only while the connection is not yet connected or
        // not yet authenticated; on an already authenticated connection this block adds nothing.
        // Each listener receives only messages of its type: chat, groupchat, normal (receipts) and
        // error.
        if (!conn.isConnected() || !conn.isAuthenticated()) {
            //添加一对一消息监听
            conn.addSyncStanzaListener(chatStanzaListener, MessageTypeFilter.CHAT);
            //添加群组消息监听
            conn.addSyncStanzaListener(groupChatStanzaListener, MessageTypeFilter.GROUPCHAT);
            //添加一对一回执
            conn.addSyncStanzaListener(normalStanzaListener, MessageTypeFilter.NORMAL);
            //添加消息错误异常监听
            conn.addSyncStanzaListener(errorStanzaListener, MessageTypeFilter.ERROR);
        }

        // Audio/video call setup is optional: a missing call object is skipped and any exception
        // from it is logged without stopping the rest of init.
        try {
            JXCall call = JXEntityFactory.getInstance().getCall();
            if (call != null) {
                JXLog.d(Module.message, "JXChatManager", "init", "init audio/video call manager");
                call.init(manager.getConnection());
            }
        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "init", ex.getMessage(), ex);
        }

        // The heartbeat object is created once and kept across connections; only onInit is
        // repeated so it follows the current connection.
        if (heartBeat == null) {
            //初始化心跳检测
            heartBeat = JXSmartHeartBeat.create();
        }

        heartBeat.onInit(getXmppConnection());
    }

    /**
     * Returns null before init has set the connection manager.
     */
    XMPPTCPConnection getXmppConnection() {
        XMPPTCPConnection xConn = null;
        if (connection != null) {
            xConn = connection.getConnection();
        }
        return xConn;
    }

    /**
     * A null callback is ignored, so it can't clear an already registered one.
     */
    final void setMessageCallback(JXMessageCallback callback) {
        if (callback == null) {
            return;
        }

        this.messageCallback = callback;
    }

    /**
     * Dispatch goes through JXAsyncService, so the callback runs asynchronously rather than on the
     * caller's thread.
     */
    final void notifyMessageError(JXMessage message, int errorCode, String errorMsg) {
        if (messageCallback == null) {
            return;
        }

        JXAsyncService.getInstance().dispatchMessageError(messageCallback, message, errorCode,
                errorMsg);
    }

    final void notifyMessageChanged(JXMessage message) {
        if (messageCallback == null) {
            return;
        }

        JXAsyncService.getInstance().dispatchMessageSuccess(messageCallback, message);
    }

    /**
     * Stores a 0 to 100 percentage on the message before notifying, even when no callback is set.
     * Example: current 512 and total 2048 give 51200 / 2048 = 25. The multiplication is done in
     * long, and total must be non-zero or the division throws.
     */
    final void notifyProgress(JXMessage message, long total, long current) {
        int progress = (int) ((current * 100) / total);

        message.setProgress(progress);

        if (messageCallback == null) {
            return;
        }

        JXAsyncService.getInstance().dispatchMessageTransfered(messageCallback, message, current,
                total);
    }

    final JXMessage getMessage(String key) {
        return messageCache.get(key);
    }

    final boolean hasMessage(String key) {
        return messageCache.containsKey(key);
    }

    /**
     * Keyed by message id, so caching a message with an id already present replaces the earlier
     * object.
     */
    final void cacheMessage(JXMessage message) {
        if (message == null) {
            return;
        }
        messageCache.put(message.getMessageId(), message);
    }

    final void removeMessage(String key) {
        if (messageCache.containsKey(key)) {
            messageCache.remove(key);
        }
    }

    final void clearMessages() {
        messageCache.clear();
    }

    /**
     * Marks cached outgoing messages still in SENDING as FAILED, leaving notifications and voice
     * or video call messages as they are. Only the in-memory objects change; nothing is written to
     * the message DAO here.
     */
    final void failUnsentMessages() {
        if (messageCache == null) {
            return;
        }

        Set<String> keys = messageCache.keySet();
        for (String key : keys) {
            JXMessage message = messageCache.get(key);
            if (Status.SENDING == message.getStatus() && message.isSend()) {
                switch (message.getType()) {
                    case NOTIFICATION:
                        break;
                    case VOICE_CALL:
                        break;
                    case VIDEO_CALL:
                        break;
                    default:
                        message.setStatus(Status.FAILED);
                        break;
                }
            }
        }
    }

    /**
     * Returns null for a null chat type. For CUSTOMER_SERVICE the lookup depends on the mode: an
     * agent finds the conversation by the given username, a customer gets it by suborg id.
     */
    public static JXConversation getConversation(String username, ChatType type) {
        JXConversation conv = null;
        if (type == null) {
            JXLog.e(Module.message, "JXChatManager", "getcv", "chat type is null");
            return null;
        }

        switch (type) {
            case SINGLE_CHAT:
                conv = JXEntityFactory.getInstance().getConversationManager().getSingleChatConversation(username);
                break;
            case GROUP_CHAT:
                conv = JXEntityFactory.getInstance().getConversationManager().getMultiUserConversation(username, ChatType.GROUP_CHAT);
                break;
            case CHATROOM:
                conv = JXEntityFactory.getInstance().getConversationManager().getMultiUserConversation(username, ChatType.CHATROOM);
                break;
            case CUSTOMER_SERVICE:
                if (AgentMode.isAgent()) {
                    conv = getCustomerConversation(username);
                } else {
                    conv = getCustomerServiceConversation(username);
                }
                break;
            default:
                JXLog.e(Module.message, "JXChatManager", "getcv", "chat type not defind " + type.name());
        }

        return conv;
    }

    /**
     * The argument is treated as a suborg id and passed straight to the conversation manager.
     */
    public static JXConversation getCustomerServiceConversation(String suborgId) {
        return JXEntityFactory.getInstance().getConversationManager().getCustomerServiceConversation(suborgId);
    }

    private static JXConversation getCustomerConversation(String mcsAndClientUsername) {
        return JXEntityFactory.getInstance().getConversationManager().findConversation(mcsAndClientUsername);
    }

    /**
     * Saves without a raw packet; saveMessageToConversation is the same call with the received
     * stanza attached.
     */
    public static boolean addMessageToConversation(JXMessage message) {
        return JXEntityFactory.getInstance().getConversationManager().handleMessage(message, null);
    }

    public static boolean saveMessageToConversation(JXMessage message, Message packet) {
        return JXEntityFactory.getInstance().getConversationManager().handleMessage(message, packet);
    }

    /**
     * Full send path. Every rejection before dispatch reports through notifyMessageError, and
     * failures after the save also set the message to FAILED and persist that status. Exceptions
     * thrown anywhere inside are only logged, so the app gets no error callback for them.
     */
    public final void sendMessage(JXMessage message) {
        try {
            if (message == null) {
                JXLog.e(Module.message, "JXChatManager", "send", "message is null");
                return;
            }

            if (Type.TEXT == message.getType()) {
                JXLog.d(Module.message, "JXChatManager", "send", "send text message = " + ((TextMessage) message).toString());
            }

            String messageTo = message.getTo();
            if (messageTo == null) {
                JXLog.e(Module.message, "JXChatManager", "send", "message to is null");
                return;
            }

            // checkMessage returns 0 when the message is valid; any other value is passed to the
            // callback as the error code.
            int eid = JXMessageUtil.checkMessage(message);
            if (eid != 0) {
                JXLog.e(Module.message, "JXChatManager", "send", "check message error " + eid);
                notifyMessageError(message, eid, "message error");
                return;
            }

            String thumbnail = null;

            //生成缩略图
            boolean generateThumbnail = false;
            // Thumbnails are made for still images (GIFs are skipped), for every video, and for
            // rich text whose image is a local file. Each one goes into the type's thumbnail
            // directory, which resolveMediaDir rebuilds if MediaDirs has none yet.
            switch (message.getType()) {
                case IMAGE:
                    ImageMessage imageMessage = (ImageMessage) message;
                    generateThumbnail = !imageMessage.isGif();
                    if (generateThumbnail) {
                        thumbnail = ThumbnailUtil.getThumbnail(
                                resolveMediaDir(message.getType(), MediaDirs.getInstance().getImageThumbDir())
                                , ThumbnailUtil.ThumbnailType.IMAGE, imageMessage.getLocalUrl());

                        ((ImageMessage) message).setThumbnailUrl(thumbnail);
                    }
                    break;
                case VIDEO:
                    thumbnail = ThumbnailUtil.getThumbnail(
                            resolveMediaDir(message.getType(), MediaDirs.getInstance().getVideoThumbDir())
                            , ThumbnailUtil.ThumbnailType.VIDEO, ((VideoMessage) message).getLocalUrl());

                    ((VideoMessage) message).setThumbnailUrl(thumbnail);
                    break;
                case RICHTEXT:
                    generateThumbnail = ((RichTextMessage) message).isLocalFile();
                    if (((RichTextMessage) message).isLocalFile()) {
                        thumbnail = ThumbnailUtil.getThumbnail(
                                resolveMediaDir(message.getType(), MediaDirs.getInstance().getImageThumbDir()),
                                ThumbnailUtil.ThumbnailType.IMAGE, ((RichTextMessage) message).getLocalImageUrl());

                        ((RichTextMessage) message).setLocalThumbnailUrl(thumbnail);
                    }
                    break;
            }

            // Repeats the three conditions of the switch above: whenever a thumbnail was required
            // but ThumbnailUtil returned null, the send stops with code 1313 before anything is
            // saved.
            if (((JXMessage.Type.IMAGE == message.getType() && !((ImageMessage) message).isGif())
                    || JXMessage.Type.VIDEO == message.getType()
                    || (JXMessage.Type.RICHTEXT == message.getType() && ((RichTextMessage) message).isLocalFile()))
                    && thumbnail == null) {
                JXLog.e(Module.message, "JXChatManager", "send", "image/video/richtext message generate thumbnail failed");
                notifyMessageError(message, 1313, "generate thumbnail failed");
                return;
            }

            JXMessage sentMessage = message;
            // In agent mode an outgoing one-to-one message carries the receiver-nickname
            // attribute, taken from the session's getTokenForUser for the recipient, or an empty
            // string when that is null.
            if (AgentMode.isAgent()) {
                if (ChatType.SINGLE_CHAT == sentMessage.getChatType() && sentMessage.isSend()) {
                    String nickname = JXEntityFactory.getInstance().getSession().getTokenForUser(sentMessage.getTo());
                    if (nickname == null) {
                        nickname = "";
                    }
                    sentMessage.setAttributes(JXMessageAttribute.RECEIVER_NICKNAME.value(), nickname);
                }
            }

            //保存到本地
            boolean isSaveDb = addMessageToConversation(message);

            //判定保存会话是否成功
            if (!isSaveDb) {
                // The save happens before the contact, group and connection checks, so a message
                // rejected by those checks still exists in the conversation and only has its
                // status changed to FAILED.
                notifyMessageError(message, 1314, "conversation not found");
                return;
            }

            //支持云客服模式
            if (!AgentMode.isAgent()) {
                // Outside agent mode, a one-to-one message to someone not in the cached contacts
                // fails with 1319 unless AppSettings allows messaging strangers, and a group
                // message fails with 1320 when the group isn't known to JXGroupChatManager.
                if (ChatType.SINGLE_CHAT == message.getChatType() && shouldCheckContact()) {
                    if (!ContactManager.getInstance().isContactCached(messageTo)) {
                        message.setStatus(Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        notifyMessageError(message, 1319,
                                messageTo + " is not your contact");
                        return;
                    }
                } else if (ChatType.GROUP_CHAT == message.getChatType()) {
                    if (!JXGroupChatManager.getInstance().isExist(messageTo)) {
                        message.setStatus(Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        notifyMessageError(message, 1320,
                                "you are not in group chat");
                        return;
                    }
                }
            }

            //判定XMPP connection为空
            if (connection == null) {
                // With no connection manager (init never succeeded) the saved message is failed
                // with 1009; an unauthenticated connection fails it with 1001 just below.
                JXLog.e(Module.message, "JXChatManager", "send", "connection not init/build");
                message.setStatus(Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                notifyMessageError(message, 1009, "connection not build");
                return;
            }

            //XMPP连接不可用
            if (!connection.isAuthenticated()) {
                JXLog.e(Module.message, "JXChatManager", "send", "conn not auth");
                message.setStatus(Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                notifyMessageError(message, 1001, "conn not auth");
                return;
            }

            //send the message
            Chat chat;
            // Routing by chat type: one-to-one goes through a Smack Chat addressed to the
            // recipient's full JID, group chat and chatroom go through
            // MessageSendManager.sendMessage, and customer service ends in sendGroupMessage unless
            // it is redirected to a robot.
            switch (message.getChatType()) {
                case SINGLE_CHAT:
                    messageTo = JIDUtil.getJidFromUsername(messageTo);

                    // A missing Chat is created here; ChatListener then stores it in chats, so the
                    // next message to the same JID reuses it.
                    chat = this.chats.get(messageTo);
                    if (chat == null) {
                        chat = chatManager.createChat(messageTo);
                    }

                    MessageSendManager.getInstance().sendChatMessage(chat, message);
                    break;
                case GROUP_CHAT:
                case CHATROOM:
                    MessageSendManager.getInstance().sendMessage(message);
                    break;
                case CUSTOMER_SERVICE:
                    // A customer with a robot username set sends a one-to-one message to the
                    // robot, marked with the ROBOT attribute. The break inside this block leaves
                    // the whole switch, skipping sendGroupMessage; without a robot the code falls
                    // through to it.
                    if (!AgentMode.isAgent()) {
                        String robotUsername = this.getRobotUsername();
                        if (!TextUtils.isEmpty(robotUsername)) {
                            message.setAttributes(JXMessageAttribute.ROBOT.value(), true);
                            messageTo = robotUsername;
                            JXLog.e(Module.message, "JXChatManager", "send", "message send to robot " + messageTo);

                            chat = this.chats.get(messageTo);
                            if (chat == null) {
                                chat = chatManager.createChat(messageTo);
                            }

                            MessageSendManager.getInstance().sendChatMessage(chat, message);
                            break;
                        }
                    } else {
                        // Runs before responseTime is set just below, so the first agent reply in
                        // a session still sees responseTime 0 in calculateResponseTimeout.
                        calculateResponseTimeout(message);

                        // The session lookup may throw if no matching conversation exists; that is
                        // logged and the send continues. The getChannelNo call below is outside
                        // this try, so a missing conversation there ends the send in the outer
                        // catch.
                        try {
                            String sessionId = getCustomerConversation(message.getTo()).getSessionId();
                            ResponseTimer timer = responseTimers.get(sessionId);
                            if (timer != null && timer.responseTime == 0) {
                                timer.responseTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            JXLog.e(Module.config, "JXChatManager", "agentReply", e.getMessage(), e);
                        }

                        //客服模式发送消息
                        message.setAttributes("channelNo", getCustomerConversation(messageTo).getChannelNo());
                    }

                    MessageSendManager.getInstance().sendGroupMessage(message);
                    break;
                default:
                    JXLog.e(Module.message, "JXChatManager", "send", "send message chat type(" + message.getChatType().name() + ") not implement");
            }
        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "send", "message=" + message);
            JXLog.e(Module.message, "JXChatManager", "send", ex.getMessage(), ex);
        }
    }

    /**
     * Contacts are checked unless the app settings allow messages to strangers.
     */
    private static boolean shouldCheckContact() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isMessageToStrangers()) {
            return false;
        }

        return true;
    }

    final Chat createChat(String messageTo) {
        return chatManager.createChat(messageTo);
    }

    /**
     * Repeats only the contact and group checks of sendMessage, then marks the message SENDING in
     * memory and in the DAO before dispatching. There are no thumbnail, connection or robot steps
     * here, and customer-service messages always go through sendGroupMessage.
     */
    public final void resendMessage(JXMessage message) {
        if (message == null) {
            JXLog.e(Module.message, "JXChatManager", "resend", "message is null, resend failed");
            return;
        }

        if (!AgentMode.isAgent()) {
            if (ChatType.SINGLE_CHAT == message.getChatType() && shouldCheckContact()) {
                if (!ContactManager.getInstance().isContactCached(message.getTo())) {
                    message.setStatus(Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    notifyMessageError(message, 1319,
                            message.getTo() + " is not your contact");
                    return;
                }
            } else if (ChatType.GROUP_CHAT == message.getChatType()) {
                if (!JXGroupChatManager.getInstance().isExist(message.getTo())) {
                    message.setStatus(Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    notifyMessageError(message, 1320,
                            "you are not in group chat");
                    return;
                }
            }
        }

        message.setStatus(Status.SENDING);
        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

        String messageTo = message.getTo();

        Chat chat;
        switch (message.getChatType()) {
            case SINGLE_CHAT:
                messageTo = JIDUtil.getJidFromUsername(messageTo);

                chat = this.chats.get(messageTo);
                if (chat == null) {
                    chat = chatManager.createChat(messageTo);
                }

                MessageSendManager.getInstance().sendChatMessage(chat, message);

                break;
            case GROUP_CHAT:
            case CHATROOM:
                MessageSendManager.getInstance().sendMessage(message);
                break;
            case CUSTOMER_SERVICE:
                MessageSendManager.getInstance().sendGroupMessage(message);
                break;
            default:
                JXLog.e(Module.message, "JXChatManager", "resend", "send message chat type(" + message.getChatType().name() + ") not implement");
        }
    }

    /**
     * Message must be non-null. Nothing is sent when the id is empty or the message doesn't ask
     * for delivery; the delivered notification goes to the sender's JID and any failure is only
     * logged.
     */
    public final void sendDeliveryReceipt(JXMessage message) {
        String msgId = message.getMessageId();

        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        if (!message.isDeliveryRequired()) {
            JXLog.d(Module.message, "JXChatManager", "senddlv", "message "
                    + msgId + " delivery not required");
            return;
        }

        try {
            String jid = JIDUtil.getJidFromUsername(message.getFrom());

            MessageEventManager.getInstanceFor(connection.getConnection()).sendDeliveredNotification(jid, msgId);
        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "senddlv", "message=" + message);
            JXLog.e(Module.message, "JXChatManager", "senddlv", ex.getMessage(), ex);
        }
    }

    /**
     * Also requires the user setting that allows display receipts, and is limited to one-to-one
     * chats; the notification goes to the sender's JID.
     */
    public final void sendDisplayedReceipt(JXMessage message) {
        if (!UserSettings.getInstance().isAllowSendDisplay()) {
            return;
        }

        String msgId = message.getMessageId();

        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        if (ChatType.SINGLE_CHAT != message.getChatType()) {
            return;
        }

        if (!message.isDisplayRequired()) {
            JXLog.d(Module.message, "JXChatManager", "senddisp", "message "
                    + msgId + " delivery not required");
            return;
        }

        try {
            String jid = JIDUtil.getJidFromUsername(message.getFrom());

            MessageEventManager.getInstanceFor(connection.getConnection()).sendDisplayedNotification(jid, msgId);
        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "senddisp", "message=" + message);
            JXLog.e(Module.message, "JXChatManager", "senddisp", ex.getMessage(), ex);
        }
    }

    /**
     * Joins the room the message needs, then sends. For group chat and chatroom a JXException from
     * joining is only logged and the message keeps its status. For customer service, or for any
     * other exception, the message is marked FAILED and reported.
     */
    final void joinAndSend(MultiUserChat multiUserChat, JXMessage message) {
        try {
            switch (message.getChatType()) {
                case GROUP_CHAT:
                    JXGroupChatManager groupChatManager = JXGroupChatManager.getInstance();
                    try {
                        groupChatManager.join(message.getTo());

                        MessageSendManager.getInstance().sendMessage(message);
                    } catch (JXException e) {
                        JXLog.e(Module.groupchat, "JXGroupChatManager", "joinAndSend", e.getMessage(), e);
                    }
                    break;
                case CHATROOM:
                    ChatroomManager chatroomManager = ChatroomManager.getInstance();
                    try {
                        chatroomManager.joinChatroom(message.getTo());

                        MessageSendManager.getInstance().sendMessage(message);
                    } catch (JXException e) {
                        JXLog.e(Module.chatroom, "JXChatroomManager", "joinAndSend", e.getMessage(), e);
                    }
                    break;
                case CUSTOMER_SERVICE:
                    // The MUC join uses this string as the nickname. A customer prefixes it with
                    // the app key and an underscore, so app key "demo" and user "alice" join as
                    // "demo_alice"; an agent joins with the bare username.
                    String roomJid = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
                    if (!AgentMode.isAgent()) {
                        String appkey = JXConfigManager.getInstance().getAppKey();
                        roomJid = appkey + "_" + roomJid;
                    }

                    multiUserChat.join(roomJid);

                    MessageSendManager.getInstance().sendGroupMessage(message);
                    break;
            }
        } catch (Exception ex) {
            // Error code choice: an XMPP error with condition not_allowed gives 1318, any other
            // XMPP error response keeps 9999, and every non-XMPP exception gives 1003.
            message.setStatus(Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
            int eid = 9999;
            if (ex instanceof XMPPException.XMPPErrorException) {
                XMPPError error = ((XMPPException.XMPPErrorException) ex).getXMPPError();
                if (error != null) {
                    if (error.getCondition() == XMPPError.Condition.not_allowed) {
                        eid = 1318;
                    }
                }
            } else {
                eid = 1003;
            }

            notifyMessageError(message, eid, "join muc failed");

            JXLog.e(Module.message, "JXChatManager", "joinsend", "message=" + message);
            JXLog.e(Module.message, "JXChatManager", "joinsend", ex.getMessage(), ex);
        }
    }

    /**
     * A stanza with no id gets no receipt. The receipt built by Smack is retyped as normal, the
     * same type that init routes to the receipt listener.
     */
    public final void sendReceivedReceipt(Message request) {
        try {
            if (TextUtils.isEmpty(request.getStanzaId())) {
                JXLog.e(Module.message, "JXChatManager", "received", "message id is empty don't send received");
                return;
            }
            Message receiveDelivery = DeliveryReceiptManager.receiptMessageFor(request);

            receiveDelivery.setType(Message.Type.normal);

            connection.getConnection().sendStanza(receiveDelivery);

        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "received", "exception message=" + request);
            JXLog.e(Module.message, "JXChatManager", "received", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the media directories for the current app key and XMPP user; the path helpers call
     * this when they are handed a null directory.
     */
    private static void initMediaDirectories() {
        String appkey = JXConfigManager.getInstance().getAppKey();

        Context context = JXApplication.getInstance().getContext();
        String username = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

        MediaDirs mediaDirs = MediaDirs.getInstance();
        mediaDirs.init(context, appkey, username);
    }

    /**
     * When dir is null, the directories are initialised and one is chosen by type: image and rich
     * text use the image dir, video and voice their own, and vCard, file and any other type the
     * file dir. The result is checked by resolveLocalFile and may throw IllegalArgumentException.
     */
    public static String buildLocalPath(JXMessage.Type type, File dir, String filename) {
        if (dir == null) {
            initMediaDirectories();

            switch (type) {
                case IMAGE:
                    dir = MediaDirs.getInstance().getImageDir();
                    break;
                case VIDEO:
                    dir = MediaDirs.getInstance().getVideoDir();
                    break;
                case VOICE:
                    dir = MediaDirs.getInstance().getVoiceDir();
                    break;
                case RICHTEXT:
                    dir = MediaDirs.getInstance().getImageDir();
                    break;
                case VCARD:
                    dir = MediaDirs.getInstance().getFileDir();
                    break;
                case FILE:
                    dir = MediaDirs.getInstance().getFileDir();
                    break;
                default:
                    dir = MediaDirs.getInstance().getFileDir();
            }
        }

        return resolveLocalFile(dir, filename);
    }

    /**
     * Same fallback as buildLocalPath, but over thumbnail directories: video uses the video thumb
     * dir and every other type the image thumb dir.
     */
    private static String buildThumbnailPath(JXMessage.Type type, File dir, String filename) {
        if (dir == null) {
            initMediaDirectories();

            switch (type) {
                case IMAGE:
                    dir = MediaDirs.getInstance().getImageThumbDir();
                    break;
                case VIDEO:
                    dir = MediaDirs.getInstance().getVideoThumbDir();
                    break;
                default:
                    dir = MediaDirs.getInstance().getImageThumbDir();
            }
        }

        return resolveLocalFile(dir, filename);
    }

    /**
     * Returns the absolute directory path plus "/" plus filename, after checking that the
     * canonical target is the directory itself or lies below it. Example: dir /m/img with
     * "a/b.jpg" gives /m/img/a/b.jpg, while "../x.jpg" resolves to /m/x.jpg and throws
     * IllegalArgumentException. An IOException while resolving is also turned into
     * IllegalArgumentException.
     */
    private static String resolveLocalFile(File dir, String filename) {
        String local = dir.getAbsolutePath() + "/" + filename;
        try {
            String base = dir.getCanonicalPath();
            String target = new File(local).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IllegalArgumentException("file name outside media dir: " + filename);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve file name: " + filename, e);
        }
        return local;
    }

    /**
     * Only picks a directory; unlike the path builders it appends no file name and performs no
     * containment check.
     */
    private static File resolveMediaDir(JXMessage.Type type, File dir) {
        if (dir == null) {
            initMediaDirectories();

            switch (type) {
                case IMAGE:
                    dir = MediaDirs.getInstance().getImageThumbDir();
                    break;
                case VIDEO:
                    dir = MediaDirs.getInstance().getVideoThumbDir();
                    break;
                default:
                    dir = MediaDirs.getInstance().getImageThumbDir();
            }
        }

        return dir;
    }

    /**
     * Derives local file paths for a received message from its remote URLs through
     * UrlPathHelper.toRelativePath. Any exception, including an IllegalArgumentException from a
     * path that leaves its media dir, is logged, and the fields not yet set keep their old values.
     */
    public static void prepareLocalUrl(JXMessage message) {
        File dir = null;
        try {
            switch (message.getType()) {
                case IMAGE:
                    final ImageMessage imageMessage = (ImageMessage) message;

                    String name = "", local = "", thumbnail = "";
                    // GIFs get only a local path and their thumbnail field is left untouched.
                    // Still images get a thumbnail path only when the remote thumbnail URL starts
                    // with "http"; otherwise the thumbnail is set to null.
                    if (imageMessage.isGif()) {
                        name = UrlPathHelper.toRelativePath(imageMessage.getRemoteUrl());
                        dir = MediaDirs.getInstance().getImageDir();
                        local = JXChatManager.buildLocalPath(message.getType(), dir, name);
                    } else {
                        name = UrlPathHelper.toRelativePath(imageMessage.getRemoteUrl());
                        dir = MediaDirs.getInstance().getImageDir();
                        local = JXChatManager.buildLocalPath(message.getType(), dir, name);

                        // The local path is computed before the thumbnail but stored after it, so
                        // a failure on the thumbnail path leaves both fields unchanged.
                        String remoteThumbnailUrl = imageMessage.getRemoteThumbnailUrl();
                        if (TextUtils.isEmpty(remoteThumbnailUrl)) {
                            thumbnail = null;
                        } else if (!remoteThumbnailUrl.startsWith("http")) {
                            thumbnail = null;
                        } else {
                            name = UrlPathHelper.toRelativePath(remoteThumbnailUrl);
                            File thumbDir = MediaDirs.getInstance().getImageThumbDir();
                            thumbnail = JXChatManager.buildThumbnailPath(message.getType(), thumbDir, name);
                        }

                        imageMessage.setThumbnailUrl(thumbnail);
                    }

                    imageMessage.setLocalUrl(local);

                    break;
                case VIDEO:
                    final VideoMessage videoMessage = (VideoMessage) message;

                    name = UrlPathHelper.toRelativePath(videoMessage.getRemoteUrl());
                    dir = MediaDirs.getInstance().getVideoDir();
                    local = JXChatManager.buildLocalPath(message.getType(), dir, name);

                    // Unlike images, any non-empty video thumbnail URL is used, with no "http"
                    // prefix check.
                    String videoThumbnailUrl = videoMessage.getRemoteThumbnailUrl();
                    if (TextUtils.isEmpty(videoThumbnailUrl)) {
                        thumbnail = null;
                    } else {
                        name = UrlPathHelper.toRelativePath(videoThumbnailUrl);
                        File thumbDir = MediaDirs.getInstance().getVideoThumbDir();
                        thumbnail = JXChatManager.buildThumbnailPath(message.getType(), thumbDir, name);
                    }

                    videoMessage.setLocalUrl(local);
                    videoMessage.setThumbnailUrl(thumbnail);
                    break;
                case VOICE:
                    VoiceMessage voiceMessage = (VoiceMessage) message;

                    name = UrlPathHelper.toRelativePath(voiceMessage.getRemoteUrl());
                    dir = MediaDirs.getInstance().getVoiceDir();
                    local = JXChatManager.buildLocalPath(message.getType(), dir, name);

                    voiceMessage.setLocalUrl(local);
                    break;
                case RICHTEXT:
                    RichTextMessage richMessage = (RichTextMessage) message;

                    // Rich text always gets both an image path and a thumbnail path, each derived
                    // from its own remote URL.
                    String imageName = UrlPathHelper.toRelativePath(richMessage.getRemoteImageUrl());
                    dir = MediaDirs.getInstance().getImageDir();
                    String localImageUrl = JXChatManager.buildLocalPath(message.getType(), dir, imageName);

                    String thumbnailName = UrlPathHelper.toRelativePath(richMessage.getRemoteThumbnailUrl());
                    File thumbnailDir = MediaDirs.getInstance().getImageThumbDir();
                    String localThumbnailUrl = JXChatManager.buildThumbnailPath(message.getType(), thumbnailDir, thumbnailName);

                    richMessage.setLocalImageUrl(localImageUrl);
                    richMessage.setLocalThumbnailUrl(localThumbnailUrl);
                    break;
                case VCARD:
                    VcardMessage vcardMessage = (VcardMessage) message;

                    name = UrlPathHelper.toRelativePath(vcardMessage.getRemoteUrl());
                    dir = MediaDirs.getInstance().getFileDir();
                    local = JXChatManager.buildLocalPath(message.getType(), dir, name);

                    vcardMessage.setLocalUrl(local);
                    break;
                case FILE:
                    FileMessage fileMessage = (FileMessage) message;

                    name = UrlPathHelper.toRelativePath(fileMessage.getRemoteUrl());
                    dir = MediaDirs.getInstance().getFileDir();
                    local = JXChatManager.buildLocalPath(message.getType(), dir, name);

                    fileMessage.setLocalUrl(local);
                    break;
            }
        } catch (Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "setLocalUrl", "set local url failed dir=" + dir);
            JXLog.e(Module.message, "JXChatManager", "setLocalUrl", ex.getMessage(), ex);
        }
    }

    /**
     * Returns at once; the work runs in a DownloadTask on this manager's thread pool.
     */
    public final void downloadMedia(String messageId) {
        JXLog.e(Module.mcs, "JXChatManager", "download", "download " + " messageId=" + messageId);
        DownloadTask task = new DownloadTask(messageId);
        executor.execute(task);
    }

    /**
     * Downloads one cached message's media to its local path, reporting progress, success and
     * failure through the notify methods.
     */
    public final class DownloadTask implements Runnable {

        String messageId;

        public DownloadTask(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public final void run() {
            // Only messages still in messageCache can be downloaded; an unknown id is logged and
            // dropped.
            final JXMessage message = getMessage(messageId);
            if (message == null) {
                JXLog.e(Module.message, "JXChatManager", "download", "download failed message not found messageId=" + messageId);
                return;
            }

            // Entries are added only after downLoadFile returns a call, so this check only sees
            // downloads that were already started.
            if (downloadCalls.containsKey(messageId)) {
                JXLog.w(Module.message, "JXChatManager", "download", "message is downloading......");
                return;
            }

            String origin = null, local = null;
            long fileLength = 0;
            String name;
            File dir;
            // Images and videos get their local path recomputed from the remote URL under the
            // media dir, which puts them through resolveLocalFile's check. Voice, rich text, vCard
            // and file use the local path already stored on the message.
            switch (message.getType()) {
                case IMAGE:
                    origin = ((ImageMessage) message).getRemoteUrl();

                    name = UrlPathHelper.toRelativePath(origin);
                    fileLength = ((ImageMessage) message).getFilesize();
                    dir = MediaDirs.getInstance().getImageDir();
                    try {
                        local = resolveLocalFile(dir, name);
                    } catch (IllegalArgumentException e) {
                        JXLog.w(Module.message, "JXChatManager", "download", "download failed " + e.getMessage());
                        return;
                    }
                    break;
                case VIDEO:
                    origin = ((VideoMessage) message).getRemoteUrl();

                    name = UrlPathHelper.toRelativePath(origin);
                    fileLength = ((VideoMessage) message).getFilesize();
                    dir = MediaDirs.getInstance().getVideoDir();
                    try {
                        local = resolveLocalFile(dir, name);
                    } catch (IllegalArgumentException e) {
                        JXLog.w(Module.message, "JXChatManager", "download", "download failed " + e.getMessage());
                        return;
                    }
                    break;
                case VOICE:
                    origin = ((VoiceMessage) message).getRemoteUrl();
                    fileLength = ((VoiceMessage) message).getFilesize();
                    local = ((VoiceMessage) message).getLocalUrl();
                    break;
                case RICHTEXT:
                    origin = ((RichTextMessage) message).getRemoteImageUrl();
                    fileLength = ((RichTextMessage) message).getFilesize();
                    local = ((RichTextMessage) message).getLocalImageUrl();
                    break;
                case VCARD:
                    origin = ((VcardMessage) message).getRemoteUrl();
                    fileLength = ((VcardMessage) message).getFilesize();
                    local = ((VcardMessage) message).getLocalUrl();
                    break;
                case FILE:
                    origin = ((FileMessage) message).getRemoteUrl();
                    fileLength = ((FileMessage) message).getFilesize();
                    local = ((FileMessage) message).getLocalUrl();
                    break;
                default:
                    JXLog.w(Module.message, "JXChatManager", "download", "download failed message type not defined");
                    return;
            }

            // A message without a remote URL is dropped here without an error callback.
            if (TextUtils.isEmpty(origin)) {
                JXLog.w(Module.message, "JXChatManager", "download", "download failed remote url is empty");
                return;
            }

            JXLog.d(Module.message, "JXChatManager", "download", "download file size:" + fileLength + ",local:" + local);

            File file = new File(local);
            // A local file whose length equals the message's file size counts as already
            // downloaded, so the message is reported as changed without any network request or
            // status update.
            if (file.exists() && file.length() == fileLength) {
                JXLog.i(Module.message, "JXChatManager", "download", "download file success, has download alread.");

                //本地已下载文件，更新消息UI为接收成功
                notifyMessageChanged(message);
                return;
            }

            Call call = null;
            // Set before the request starts, so the status reads DOWNLOADING while the download is
            // in progress.
            message.setStatus(Status.DOWNLOADING);
            try {
                call = HttpService.getInstance().downLoadFile(origin, message.getMessageId(), local, new HttpService.DownLoadListener() {

                    @Override
                    public void onSuccess(String id, UploadResult result) {
                        JXLog.d("download file onSuccess messageId= " + id + "," + id);
                        downloadCalls.remove(id);

                        // Only a DOWNLOADING or FAILED message is moved to DELIVERED and saved;
                        // any other status is left alone, though the change is still reported.
                        if (message.getStatus() == JXMessage.Status.DOWNLOADING || message.getStatus() == JXMessage.Status.FAILED) {
                            message.setStatus(Status.DELIVERED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        }

                        notifyMessageChanged(message);
                    }

                    @Override
                    public void onError(String id, Exception ex, int status) {
                        JXLog.d(Module.message, "JXChatManager", "download", "download file onFailure messageId=" + id + "," + ex.getMessage() + "," + id);
                        downloadCalls.remove(id);

                        // HTTP 404 marks the message EXPIRED and any other failure marks it
                        // FAILED; both cases report code 1316 with the exception's message.
                        if (status == 404) {
                            message.setStatus(Status.EXPIRED);
                        } else {
                            message.setStatus(Status.FAILED);
                        }

                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

                        String eMsg = ex.getMessage();
                        notifyMessageError(message, 1316, eMsg);
                    }

                    @Override
                    public void onDownloading(String id, long current, long total) {
                        JXLog.d(Module.message, "JXChatManager", "download", "download file onDownloading current =" + current + ", tatal =" + total);

                        // Each progress event resets the status to DOWNLOADING before
                        // notifyProgress works out the percentage.
                        message.setStatus(Status.DOWNLOADING);
                        notifyProgress(message, total, current);
                    }
                });
            } catch (Exception ex) {
                // A failure to start the download is handled like a transfer error: the entry is
                // removed, the message becomes FAILED in memory and in the DAO, and 1316 is
                // reported.
                JXLog.e(Module.message, "JXChatManager", "download", "load message failure:" + messageId, ex);

                //通知界面更新错误
                downloadCalls.remove(messageId);

                message.setStatus(Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

                String eMsg = ex.getMessage();
                notifyMessageError(message, 1316, eMsg);
                return;
            }

            // A null call is reported as an error with code 1316 but the message status is not
            // changed.
            if (call == null) {
                notifyMessageError(message, 1316, "remote url is empty");
                return;
            }

            // Stored only once the request is running, so cancelDownload can find it.
            downloadCalls.put(messageId, call);
        }
    }

    /**
     * Outgoing messages cancel their MessageSendManager task; incoming ones cancel their download.
     */
    public final void cancelTransfer(JXMessage message) {
        String messageId = message.getMessageId();

        switch (message.getDirect()) {
            case SEND:
                MessageSendManager.getInstance().cancelTask(messageId);
                break;
            case RECEIVE:
                cancelDownload(messageId);
                break;
        }
    }

    /**
     * Cancels the HTTP call when one is tracked; a null id or an id with no tracked call does
     * nothing.
     */
    public final void cancelDownload(String messageId) {
        if (messageId == null) {
            return;
        }

        Call call = downloadCalls.get(messageId);
        if (call != null) {
            call.cancel();
        }
    }

    public final void cancelMessageDownload(JXMessage message) {
        if (message == null) {
            return;
        }

        cancelDownload(message.getMessageId());
    }

    /**
     * Hands the id to BurnMessageHandler on its own thread as message code 17 with the id as its
     * object; if the handler is gone, nothing happens.
     */
    public static void burnMessage(String messageId) {
        JXLog.d(Module.message, "JXChatManager", "burn", "burn message " + messageId);
        BurnMessageHandler burnMessageHandler = BurnMessageHandler.getInstance();
        if (burnMessageHandler == null) {
            JXLog.d(Module.message, "JXChatManager", "burn", "burn handler has destroyed");
            return;
        }
        android.os.Message msg = burnMessageHandler.obtainMessage(17, messageId);
        burnMessageHandler.sendMessage(msg);
    }

    /**
     * Fires for chats created both locally and by incoming messages, and keys each one by its
     * participant.
     */
    private final class ChatListener implements ChatManagerListener {

        @Override
        public void chatCreated(Chat chat, boolean locallyCreated) {
            String id = chat.getParticipant();
            chats.put(id, chat);
        }
    }

    /**
     * Receives server responses for sent messages and turns them into status changes, DAO updates
     * and callbacks.
     */
    public final class MessageCallback {

        private final String tag = "msgcallback";

        /**
         * The send task is acknowledged before the lookup, so it stops waiting even when the
         * message is no longer cached. Status becomes REJECTED when the parsed code is 1317,
         * otherwise FAILED. A one-to-one not_acceptable error reports 1321 but keeps the status
         * already chosen.
         */
        public final void onMessageError(String messageId, XMPPError error) {
            try {
                JXLog.d(Module.message, tag, "error", "message send error response from server:" + messageId);

                MessageSendManager.getInstance().acknowledgeTask(messageId);

                JXMessage message = getMessage(messageId);
                if (message == null) {
                    JXLog.e(Module.message, tag, "error", "can't find message by messageId:" + messageId);
                    return;
                }
                Status status = Status.FAILED;

                int eid = JXErrorCode.parseError(error);
                if (1317 == eid) {
                    status = JXMessage.Status.REJECTED;
                }

                message.setStatus(status);
                JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

                if (ChatType.SINGLE_CHAT == message.getChatType()
                        && XMPPError.Condition.not_acceptable == error.getCondition()) {
                    eid = 1321;
                }

                notifyMessageError(message, eid, error.getCondition().name());
            } catch (Exception ex) {
                JXLog.e(Module.message, tag, "error", "id=" + messageId);
                JXLog.e(Module.message, tag, "error", ex.getMessage(), ex);
            }
        }

        /**
         * Server acknowledgement of a sent message. A message already REJECTED or FAILED keeps
         * that status, so a late acknowledgement cannot mark it sent. Otherwise an outgoing
         * message becomes SENDED, is saved and reported, burns if it is burn-after-read, and a
         * revoke is reported a second time after touchConversation.
         */
        public final void onMessageReceived(String messageId) {
            try {
                JXLog.d(Module.message, tag, "receive", "message received response from server:" + messageId);

                MessageSendManager.getInstance().acknowledgeTask(messageId);

                JXMessage message = getMessage(messageId);
                if (message == null) {
                    JXLog.e(Module.message, tag, "receive", "can't find message by messageId:" + messageId);
                    return;
                }

                switch (message.getStatus()) {
                    case REJECTED:
                        JXLog.w(Module.message, tag, "receive", "message was rejected by receiver");
                        break;
                    case FAILED:
                        JXLog.w(Module.message, tag, "receive", "message was failed");
                        break;
                    default:
                        if (message.isSend()) {
                            message.setStatus(Status.SENDED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

                            notifyMessageChanged(message);

                            if (message.isBurnAfterRead()) {
                                message.burn();
                            }

                            if (message.getType() == JXMessage.Type.REVOKE) {
                                touchConversation(message);
                                notifyMessageChanged(message);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                JXLog.e(Module.message, tag, "receive", "id=" + messageId);
                JXLog.e(Module.message, tag, "receive", ex.getMessage(), ex);
            }
        }

        /**
         * Only outgoing messages move to DELIVERED; the delivered event goes out through
         * JXEventNotifierManager after the DAO update.
         */
        public final void onMessageDelivered(String messageId) {
            try {
                JXMessage message = getMessage(messageId);
                if (message == null) {
                    JXLog.e(Module.message, tag, "delivered", "can't find message by messageId:" + messageId);
                    return;
                }
                if (message.isSend()) {
                    message.setStatus(Status.DELIVERED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);

                    //分发消息已送达事件
                    JXEventNotifierManager.getInstance().sendMessageDeliveriedEvent(message);
                }
            } catch (Exception ex) {
                JXLog.e(Module.message, tag, "delivered", "id=" + messageId);
                JXLog.e(Module.message, tag, "delivered", ex.getMessage(), ex);
            }
        }

        /**
         * Only outgoing messages are marked read. Unlike the other handlers this one has no
         * try/catch, so an exception reaches the calling listener.
         */
        public final void onMessageDisplayed(String messageId) {
            JXMessage message = getMessage(messageId);

            if (message == null) {
                JXLog.e(Module.message, tag, "display", "can't find message by messageId:" + messageId);
                return;
            }

            if (message.isSend()) {
                message.setAsRead();

                //分发消息已被阅读事件
                JXEventNotifierManager.getInstance().sendMessageDisplayedEvent(message);
            }
        }
    }

    /**
     * Clears the id sets the chat and group-chat listeners keep for recently seen messages.
     */
    final void clearRecentIds() {
        chatStanzaListener.clearRecentIds();
        groupChatStanzaListener.clearRecentIds();
    }

    /**
     * Drops cached messages, Chat objects and pending reply-time records.
     */
    final void clearCaches() {
        if (messageCache != null) {
            messageCache.clear();
        }
        if (chats != null) {
            chats.clear();
        }

        if (pendingResponses != null) {
            pendingResponses.clear();
        }
    }

    /**
     * Creates and initialises the heartbeat on demand, so it can be started even if init never
     * created it.
     */
    final void startHeartBeat() {
        if (heartBeat == null) {
            heartBeat = JXSmartHeartBeat.create();
        }

        if (!heartBeat.isInited()) {
            heartBeat.onInit(getXmppConnection());
        }

        heartBeat.start();
    }

    final void stopHeartBeat() {
        if (heartBeat != null) {
            heartBeat.stop();
        }
    }

    public final void disconnectAsync() {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {

            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Reconnection is disabled before disconnecting so the manager doesn't reconnect right after
     * the deliberate disconnect.
     */
    final void disconnect() {
        if (connection != null) {
            JXLog.d(Module.message, "JXChatManager", "disconnect", "connection disconnect....");
            connection.disableReconnection();
            connection.disconnect();
        } else {
            JXLog.d(Module.message, "JXChatManager", "disconnect", "connection is null, disconnected already");
        }
    }

    final void reconnect() {
        if (connection != null) {
            connection.removeConnectionListener();
        }
    }

    /**
     * Copy-on-write, so the notify loops iterate over a snapshot and listeners may be added or
     * removed while a notification is running.
     */
    private List<JXConnectionListener> connectionListeners = new CopyOnWriteArrayList<JXConnectionListener>();

    final void notifyConnected() {
        for (JXConnectionListener connection : connectionListeners) {
            connection.onConnected();
        }
    }

    final void notifyDisconnected(int eid) {
        for (JXConnectionListener connection : connectionListeners) {
            connection.onDisconnectioned(eid);
        }
    }

    final void notifyReconnecting() {
        for (JXConnectionListener connection : connectionListeners) {
            connection.onReconnecting();
        }
    }

    /**
     * 添加连接监听
     *
     * @param listener 监听
     */
    public final void addConnectionListener(JXConnectionListener listener) {
        // Null listeners are ignored, and a listener already present is not added twice, so each
        // one is notified once per event.
        if (listener == null) {
            return;
        }

        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * 移除连接监听
     *
     * @param listener 监听
     */
    public final void removeConnectionListener(JXConnectionListener listener) {
        if (listener == null) {
            return;
        }

        connectionListeners.remove(listener);
    }

    /**
     * Returns false for an empty username or password, or when no request URL can be built. Every
     * other failure throws JXException: HTTP status not 200, or body code 409 gives 1011, 400
     * gives 1012, 403 gives 1013, and other codes a generic error.
     */
    public static boolean createAccount(String username, String password) throws JXException {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return false;
        }

        // Lowercased before validation and sending, so "Alice" registers as "alice".
        username = username.toLowerCase();

        Pattern pattern = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$");

        Matcher matcher = pattern.matcher(username);
        boolean isMatch = matcher.find();
        if (!isMatch) {
            throw new JXException(1012, "username contains illegal character");
        }

        try {
            JXApplication.getInstance().getServerConfig();

            String url = JXUri.getUsersUrl();
            url = JXConfigManager.getInstance().getRequestUrl(url);
            if (url == null) {
                return false;
            }

            Map<String, String> header = new HashMap<String, String>();
            header.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
            header.put("Content-Type", "application/json");

            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("name", username);
            body.put("password", password);

            // The body sends the username both as username and as name.
            JXResponseEntity response = JXHttpClient.getInstance().execute(url.toString(), header, body.toString(), "POST");

            int code = response.getCode();
            String content = response.getContent();

            JXLog.d("create account response\r\n" + content);

            if (code != 200) {
                JXLog.w(Module.message, "JXChatManager", "createAcc", " failed status code=" + code);
                throw new JXException("create failed reason=" + code);
            }

            // HTTP 200 alone is not success; the JSON body's code field decides, and a body
            // without it throws, which ends up as a generic JXException.
            JSONObject object = new JSONObject(content);
            int ecode = object.getInt("code");
            if (200 == ecode) {
                return true;
            } else if (409 == ecode) {
                throw new JXException(1011, "username has exist");
            } else if (400 == ecode) {
                throw new JXException(1012, "illegal username");
            } else if (403 == ecode) {
                JXLog.w(Module.mcs, "JXChatManager", "createAcc", "creat user forbidden.");
                throw new JXException(1013, "creat mcs user exception, username:" + username);
            }

            JXLog.w(Module.message, "JXChatManager", "createAcc", "failed code=" + ecode
                    + ",username=" + username);
            throw new JXException("create failed reason=" + ecode);
        } catch (final Exception ex) {
            JXLog.e(Module.message, "JXChatManager", "createAcc", "username=" + username);
            JXLog.e(Module.message, "JXChatManager", "createAcc", ex.getMessage(), ex);
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else {
                throw new JXException(ex.getMessage());
            }
        }
    }

    public static void loadConversations() {
        JXEntityFactory.getInstance().getConversationManager().loadConversations();
    }

    public static void loadAllGroupChats() {
        JXGroupChatManager.getInstance().loadAllGroupChats();
    }

    public static List<JXConversation> getConversationList() {
        return JXEntityFactory.getInstance().getConversationManager().getSortedConversations();
    }

    public static void sortConversations() {
        JXEntityFactory.getInstance().getConversationManager().sortConversations();
    }

    public static int getUnreadCount() {
        return JXEntityFactory.getInstance().getConversationManager().getTotalUnreadCount();
    }

    public static int removeConversation(long conversationId) {
        return JXEntityFactory.getInstance().getConversationManager().removeConversation(conversationId);
    }

    public static int removeAllConversations() {
        return JXEntityFactory.getInstance().getConversationManager().removeAllConversations();
    }

    public static void reconnectSession() {
        JXEntityFactory.getInstance().getSession().reconnect();
    }

    public static boolean isSessionConnected() {
        return JXEntityFactory.getInstance().getSession().isConnected();
    }

    public static JXConversation getConversationById(long id) {
        return JXEntityFactory.getInstance().getConversationManager().getConversationById(id);
    }

    /**
     * Opens the condition so threads blocked on getNetworkCondition continue.
     */
    public final void onNetworkConnected() {
        JXLog.d(Module.message, "JXChatManager", "netcnt", "client network connected~");
        networkConnected = true;
        networkCondition.open();
    }

    public final void onNetworkDisconnected() {
        JXLog.d(Module.message, "JXChatManager", "netdiscnt", "client network disconnected~");
        networkConnected = false;
        networkCondition.close();
    }

    final ConditionVariable getNetworkCondition() {
        return networkCondition;
    }

    private static final String TAG = "JXChatManager";

    static {
        // Runs once when the class loads, before any instance exists, and registers a parser for
        // each custom message extension with Smack's ProviderManager. Each entry is keyed by
        // element name and namespace, so the many "ts" providers are told apart only by namespace.
        ProviderManager.addExtensionProvider("chatroom", "jx:message:chatroom", new ChatroomExtensionProvider());
        //发送回执
        ProviderManager.addExtensionProvider("delivery-notification", "jx:message:receipt", new StatusExtensionProvider());
        //添加时间扩展
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:timestamp", new TimestampExtension.TimestampExtensionProvider());
        //添加群组扩展
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xInvite", new InviteExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xLeave", new LeaveExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xDestory", new GroupDestroyExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xKick", new KickExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xOutCast", new OutCastExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xNickname", new NicknameChangeExtensionProvider());

        //添加音视频/群扩展
        if (JXEntityFactory.getInstance().getCall() != null) {
            // The conference extensions are registered only when JXEntityFactory provides a call
            // object at class-load time.
            ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceExtensionProvider());
            ProviderManager.addExtensionProvider("item", "jx:conference:member", new ParticipantExtensionProvider());
            ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationExtensionProvider());
            ProviderManager.addExtensionProvider("action", "jx:groupchat:conference", new ConferenceActionExtensionProvider());
        }

        //add robot extension
        ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.RobotExtensionProvider());

        //worksheet group name extension
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xWorkGroupName", new WorkGroupNameExtension.WorkGroupNameExtensionProvider());
        //un subscribed
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xUnSubscribed", new UnsubscribedExtensionProvider());
        //sp welcome marketing message
        ProviderManager.addExtensionProvider("sp", "urn:xmpp:wkg:welcome", new WelcomeExtension.WelcomeExtensionProvider());
        //agent offline cache message
        ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionExtension.OfflineReceptionExtensionProvider());
        //agent leave message extension
        ProviderManager.addExtensionProvider("text", "jx:agent:leaveMessage", new LeaveMessageExtension.LeaveMessageExtensionProvider());
        //muc#user with group applications, and the kind of a group invitation
        ProviderManager.addExtensionProvider(MUCUser.ELEMENT, MUCUser.NAMESPACE, new MUCUser.Provider());
        // Registers the MUC user and invitation parsers with their own element and namespace
        // constants.
        ProviderManager.addExtensionProvider(MUCInvite.ELEMENT, MUCInvite.NAMESPACE, new MUCInvite.Provider());
    }

    private String robotUsername;

    /**
     * Null until setRobotUsername is called; sendMessage sends customer-service messages to the
     * robot only when this is non-empty.
     */
    final String getRobotUsername() {
        return robotUsername;
    }

    final void setRobotUsername(String jid) {
        this.robotUsername = jid;
    }

    /**
     * Returns the cached satisfaction config when there is one, otherwise fetches it for the org
     * id on the async executor and waits at most 30000 ms. A timeout or fetch error is logged and
     * gives null.
     */
    public final JXSatisfication getSatisfaction() {
        String action = "getSatisfication";

        JXSatisfication result = JXConfigManager.getInstance().getSatisfication();
        if (result != null) {
            return result;
        }

        Callable<JXSatisfication> task = new Callable<JXSatisfication>() {
            @Override
            public JXSatisfication call() throws Exception {
                return JXConfigManager.getInstance().fetchSatisfication(JXConfigManager.getInstance().getOrgId());
            }
        };

        Future<JXSatisfication> future = JXAsyncService.getInstance().getExecutor().submit(task);
        try {
            result = future.get(30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            JXLog.e(Module.message, TAG, action, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Passes the three values straight to JXConfigManager and returns its result.
     */
    public static boolean submitSatisfication(String satisfyId, int optionId, String suborgId) {
        return JXConfigManager.getInstance().submitSatisfication(satisfyId, optionId, suborgId);
    }

    /**
     * The quick questions of a category, fetched on the async executor with the same 30 s bounded
     * wait as getSatisfaction; null when they can't be had.
     */
    public final List<String> getQuickQuestions(final String key) {
        Future<List<String>> future = JXAsyncService.getInstance().getExecutor().submit(new Callable<List<String>>() {
            @Override
            public final List<String> call() {
                return JXConfigManager.getInstance().fetchQuickQuestions(key);
            }
        });
        try {
            // The calling thread blocks for up to 30000 ms; any timeout, interruption or fetch
            // failure is logged and gives null.
            return future.get(30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            JXLog.e(Module.message, TAG, "getQuickQuestions", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Posts a title and content as JSON and reports the response body's code to callback.
     */
    public final void reportBugs(final String title, final String body, boolean isBugs, final JXCallback callback) {
        // URL, username and headers, including the session token, are read on the calling thread;
        // only the request runs on the async executor.
        final String url = JXConfigManager.getInstance().getRequestUrl(JXUri.getReportBugsUrl(isBugs));
        final String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        final String osskey = null;
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put(JXHttpConfig.TIMEOUT_CONFIGURATION, String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        headers.put("Content-Type", "application/json");
        headers.put(JXHttpConfig.XTOKEN, JXEntityFactory.getInstance().getSession().getToken());
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public final void run() {
                try {
                    JSONObject bodyObj = new JSONObject();
                    bodyObj.put("title", title);
                    bodyObj.put("content", body);

                    // A null username or osskey is sent as an empty string, so the body always
                    // carries all four keys.
                    if (username != null) {
                        bodyObj.put("username", username);
                    } else {
                        bodyObj.put("username", "");
                    }

                    if (osskey != null) {
                        bodyObj.put("osskey", osskey);
                    } else {
                        bodyObj.put("osskey", "");
                    }

                    final String content = bodyObj.toString();

                    JXResponseEntity response = JXHttpClient.getInstance().execute(url, headers,
                            content, "POST");

                    final int status = response.getCode();

                    final String result = response.getContent();
                    // HTTP 200 passes the body's code and message to the callback: code 200 is
                    // success, anything else is an error with that code. A non-200 HTTP status is
                    // reported with "request failed".
                    if (200 == status) {// 正确返回
                        JSONObject json = new JSONObject(result);
                        final int code = json.getInt("code");
                        final String reason = json.getString("message");

                        JXLog.w(Module.message, "JXChatManager", "rcdbug",
                                "bug record code:" + code + ",reason:" + reason);

                        if ((200 == code)) {
                            // 处理响应正常
                            if (callback != null) {

                                JXAsyncService.getInstance().dispatchSuccess(callback);
                            }

                        } else {

                            // 处理请求不成功 返回码不是200
                            if (callback != null) {

                                JXAsyncService.getInstance().dispatchError(callback, code, reason);
                            }

                        }

                    } else {// 异常返回

                        JXLog.w(Module.message, "JXChatManager", "rcdbug",
                                "bug record failed http status code:" + status);
                        // 处理请求不成功 返回码不是200
                        if (callback != null) {
                            JXAsyncService.getInstance().dispatchError(callback,
                                    status, "request failed");
                        }
                    }

                } catch (final Exception ex) {
                    JXLog.e(Module.message, "JXChatManager", "rcdbug", "title=" + title
                            + ",content=" + body);
                    JXLog.e(Module.message, "JXChatManager", "rcdbug", ex.getMessage(), ex);
                    // Exceptions, including bad JSON, are reported with code 9999 and the
                    // exception's message.
                    JXAsyncService.getInstance().dispatchError(callback, 9999, ex.getMessage());
                }
            }
        });
    }

    /**
     * Same pattern as getSatisfaction: cached developer config first, otherwise loaded on the
     * async executor with a 30000 ms wait, and null on timeout or failure.
     */
    public final ChatConfig getDevelopConfig() {
        String action = "loadDevelopConfig";

        ChatConfig result = JXConfigManager.getInstance().getDeveloperConfig();
        if (result != null) {
            return result;
        }

        Callable<ChatConfig> task = new Callable<ChatConfig>() {
            @Override
            public ChatConfig call() throws Exception {
                return JXConfigManager.getInstance().loadDeveloperConfig();
            }
        };

        Future<ChatConfig> future = JXAsyncService.getInstance().getExecutor().submit(task);
        try {
            result = future.get(30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            JXLog.e(Module.message, TAG, action, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Runs UrlPathHelper.init on the async executor and returns at once.
     */
    public final void initConfigAsync(Context applicationContext) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                UrlPathHelper.init();
            }
        });
    }

    /**
     * One reply-time record: the session id, the measured wait in seconds, and whether it reached
     * the configured limit.
     */
    final class PendingResponse {
        String sessionId;
        long timeout;
        boolean timedOut;
    }

    /**
     * Records how long the customer waited for this agent reply. Does nothing when the developer
     * config has time-out notices off or the session has no timer. The developer config and the
     * customer conversation must be non-null.
     */
    private void calculateResponseTimeout(JXMessage sendMessage) {
        // Reads the developer config twice; both reads must return a config or a
        // NullPointerException ends the send in sendMessage's outer catch.
        if (!JXConfigManager.getInstance().getDeveloperConfig().isTimeOutNotifyOpen()) {
            return;
        }

        // The config's time-out interval is the limit, in seconds.
        int configTimeout = JXConfigManager.getInstance().getDeveloperConfig().getTimeOutInterval();

        JXMessage lastMessage;
        long timeout = 0;
        boolean timedOut = false;

        // The reply has already been added to the conversation by sendMessage, so it is normally
        // the last item, at count - 1.
        JXConversation conversation = getCustomerConversation(sendMessage.getTo());
        ResponseTimer timer = responseTimers.get(conversation.getSessionId());
        if (timer == null) {
            return;
        }
        // With more than one message, the walk starts at the message before the reply and moves
        // back through the received messages since the last sent one.
        int count = conversation.getMessageList().size();
        if (count > 1) {
            lastMessage = conversation.getMessageList().get(count - 2);
            if (lastMessage == null) {
                return;
            }

            // Going back from index count - 2: a message dated before the timer's request time
            // stops the walk on the message just after it; an outgoing message ends the method
            // without a record, since the wait was already answered. When the loop runs out,
            // lastMessage is the message at index 1.
            for (int idx = 2; idx < count; idx++) {
                lastMessage = conversation.getMessageList().get(count - idx);
                if (timer != null && (lastMessage.getDate() - timer.requestTime) < 0) {
                    JXLog.d(Module.message, TAG, "calculateTimeout", "previous message before request ,previous = " + lastMessage.getDate() + ", request = " + timer.requestTime);
                    lastMessage = conversation.getMessageList().get(count - (idx - 1));
                    break;
                }
                if (lastMessage.isSend()) {
                    lastMessage = conversation.getMessageList().get(count - (idx - 1));
                    return;
                }
            }

            // When the walk lands on the reply itself, the wait is measured from the request time
            // to now, and only while the session has no response yet. Otherwise it is the reply's
            // date minus the earliest unanswered message's date. Example: 150000 ms apart gives
            // 150 s.
            if (lastMessage.getMessageId() == sendMessage.getMessageId()) {
                if (timer != null && timer.responseTime == 0) {
                    timeout = (System.currentTimeMillis() - timer.requestTime) / 1000;
                }
            } else {
                timeout = (sendMessage.getDate() - lastMessage.getDate()) / 1000;
            }
        } else {
            // A conversation holding only the reply measures from the request time to now.
            timeout = (System.currentTimeMillis() - timer.requestTime) / 1000;
        }

        // Seconds are compared with the configured interval inclusively; with an interval of 120,
        // a wait of 120 or 150 is marked as timed out.
        if (timeout >= configTimeout) {
            JXLog.w(Module.message, TAG, "calculateTimeout", "response message timeout duration=" + timeout);
            timedOut = true;
        }

        PendingResponse response = new PendingResponse();
        response.sessionId = conversation.getSessionId();
        response.timeout = timeout;
        response.timedOut = timedOut;

        // Records are only appended per session; clearCaches is what empties them.
        List<PendingResponse> pending = pendingResponses.get(conversation.getSessionId());
        if (pending == null) {
            pending = new ArrayList<PendingResponse>();
            pending.add(response);

            pendingResponses.put(conversation.getSessionId(), pending);
        } else {
            pending.add(response);
        }
    }

    /**
     * Epoch milliseconds. A responseTime of 0 means no agent reply has been sent yet; sendMessage
     * sets it on the first reply.
     */
    final class ResponseTimer {
        long requestTime;
        long responseTime;
    }

    /**
     * The database name is the current username followed by "_message.db", deleted through the
     * Android Context.
     */
    static void deleteMessageDatabase() {
        String dbname = JXEntityFactory.getInstance().getSession().getCurrentUsername() + "_message.db";
        Context context = JXApplication.getInstance().getContext();
        context.deleteDatabase(dbname);
    }

    /**
     * Registers the customer derived from the customer config's cid, using the MD5 hex of the cid
     * as the username, and returns that username. Throws when the config or cid is missing.
     */
    public static String registerCustomerAccount() throws JXException {
        if (JXConfigManager.getInstance().getCustomerConfig() == null) {
            throw new JXException("user config is null");
        }

        String username = "", password = "<password>";

        String identifier = JXConfigManager.getInstance().getCustomerConfig().getCid();
        if (TextUtils.isEmpty(identifier)) {
            JXLog.d(Module.mcs, TAG, "registerWithCustomerId", "customerConfigJsonStr= " + JXConfigManager.getInstance().getCustomerConfig());
            throw new JXException("cid is empty");
        }

        username = MD5.hex(identifier);
        password = "<password>";
        JXLog.d(Module.mcs, TAG, "registerWithCustomerId", "username md5= " + username);

        boolean result = false;
        try {
            // An existing account, error 1011, counts as success, so registering the same cid
            // twice returns the same username. Other JXExceptions are rethrown and other
            // exceptions become a generic JXException.
            result = JXChatManager.createAccount(username, password);

        } catch (Exception e) {
            if (e instanceof JXException) {
                if (((JXException) e).getErrorCode() == 1011) {
                    result = true;
                } else {
                    throw (JXException) e;
                }
            } else {
                throw new JXException("registerWithConfig occur exception.");
            }
        }

        // createAccount returns false only when its inputs are empty or no URL can be built; that
        // case gives null here.
        return result ? username : null;
    }

    public static void touchConversation(JXMessage message) {
        ((TextMessage) message).getContent();
        message.getSessionId();

        JXEntityFactory.getInstance().getConversationManager();
    }

    /**
     * Passes straight through to the conversation manager's session-to-suborg lookup.
     */
    public static String getSuborgId(String sessionId) {
        return JXEntityFactory.getInstance().getConversationManager().getSuborgId(sessionId);
    }

    /**
     * Returns whatever the conversation manager's putSuborgId returns for this session.
     */
    public static String putSuborgId(String sessionId, String suborgId) {
        return JXEntityFactory.getInstance().getConversationManager().putSuborgId(sessionId, suborgId);
    }

    /**
     * Null or empty usernames are ignored.
     */
    public static void initDbWithUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return;
        }

        JXEntityFactory.getInstance().getSession().initDbWithoutLogin(username);
    }

}
