/*
 * Queues outgoing chat messages and sends each one on a pool of five worker threads. Each entry
 * method builds a MessageTask, records it in pendingTasks under the message id and submits it. The
 * task waits for the session, resolves the room if needed, uploads any media and then sends and
 * waits for an acknowledgement. acknowledgeTask and cancelTask, called by message id, open the
 * task's signal and clear its entries in the shared maps. Failures mark the message FAILED in the
 * message DAO and report it through JXChatManager.notifyMessageError.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.jivesoftware.smackx.muc.MultiUserChatHelper;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.AppSettings;
import com.quavenia.im.chat.common.file.UrlPathHelper;
import com.quavenia.im.chat.common.factory.AgentMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.HttpService;
import com.quavenia.im.chat.common.http.UploadResult;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.NoArchiveExtension;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import okhttp3.Call;
import okhttp3.Response;
import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.ImageUtil;
import com.quavenia.im.util.MediaDirs;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 发送消息管理器
 */
final class MessageSendManager {

    public static MessageSendManager instance;

    /**
     * Maps each message id to the newest task queued for it. Worker threads, upload callbacks and
     * the callers of acknowledgeTask and cancelTask all use it, and each Hashtable call is
     * synchronized. A get followed by a remove is still two separate steps.
     */
    private Hashtable<String, MessageTask> pendingTasks = new Hashtable<>();
    private BlockingQueue<MessageTask> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Number of ack timeouts so far per message id; no entry means none yet. Only
     * sendTextWithRetry increments it, and an ack, a cancel, a chat-state send or the final
     * failure removes it.
     */
    private Hashtable<String, Integer> resendCounts = new Hashtable<>();
    /**
     * Five fixed worker threads with an unbounded queue. Each text send can hold its thread for
     * minutes while it waits for acks, so further tasks queue behind the busy ones.
     */
    private ExecutorService executor = new ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // submit() wraps each task in a Future that holds any exception thrown by run(), so t
            // arrives null. Calling get() on the finished Future brings that exception back here
            // so it can be logged.
            if (t == null && r instanceof Future<?>) {
                try {
                    Future<?> future = (Future<?>) r;
                    // afterExecute runs after the FutureTask has finished, so get() returns or
                    // throws at once instead of blocking this worker thread.
                    if (future.isDone())
                        future.get();
                } catch (CancellationException ce) {
                    // A cancelled Future has no cause to unwrap, so the CancellationException
                    // itself is logged.
                    t = ce;
                } catch (ExecutionException ee) {
                    // Unwrapped so the log shows the exception that run() actually threw, not the
                    // wrapper.
                    t = ee.getCause();
                } catch (InterruptedException ie) {
                    t = ie.getCause();
                }
            }
            // Nothing is rethrown: the worker stays in the pool and takes the next queued task.
            if (t != null) {
                JXLog.e(JXLog.Module.message, logTag, "afterExecute", t.getMessage(), t);
            }

        }
    };
    private volatile boolean running = false;

    private final String logTag = "msgsender";

    private MessageSendManager() {
    }

    /**
     * Synchronized on the class, so two first calls racing here still create a single instance.
     */
    synchronized static MessageSendManager getInstance() {
        if (instance == null) {
            instance = new MessageSendManager();
        }
        return instance;
    }

    final void sendChatMessage(Chat chat, JXMessage message) {

        // The task holds only the Chat; muc and toUser stay null, so run() resolves no room for
        // it.
        final MessageTask task = new MessageTask(chat, message);
        if (addTask(task)) {
            // The Future from submit is not kept; a failure inside the task shows up only in the
            // logging in afterExecute.
            executor.submit(task);
        }
    }

    private boolean addTask(MessageTask task) {
        JXMessage message = task.message;
        // Without an id the task could never be acknowledged or cancelled, so it is refused and
        // never submitted; callers get no other sign of the refusal.
        if (message == null || TextUtils.isEmpty(message.getMessageId())) {
            JXLog.e(JXLog.Module.message, logTag, "addtask", "message is null or messageId is empty");
            return false;
        }

        // A second task with the same message id replaces the first in the map. Only the newest
        // one can then be released by acknowledgeTask or cancelTask.
        pendingTasks.put(message.getMessageId(), task);

        return true;
    }

    /**
     * Opens the waiting task's signal so its send loop ends, then drops the task and its resend
     * count. An unknown id only removes nothing.
     */
    final void acknowledgeTask(String messageId) {
        MessageTask task = pendingTasks.get(messageId);
        // The signal is opened before the map entries go, so a sender blocked in sendTextWithRetry
        // returns and its loop ends as delivered. Removal runs even when no task is found, which
        // also drops a leftover resend count.
        if (task != null)
            task.release();
        pendingTasks.remove(messageId);
        resendCounts.remove(messageId);
    }

    /**
     * Aborts any upload in progress and wakes the sender. The sender cannot tell this apart from
     * an acknowledgement.
     */
    final void cancelTask(String messageId) {
        MessageTask task = pendingTasks.get(messageId);
        if (task != null)
            task.cancel();
        // As in acknowledgeTask, both entries are removed even when no task is registered for the
        // id.
        pendingTasks.remove(messageId);
        resendCounts.remove(messageId);
    }

    final void sendMessage(JXMessage message) {

        // Fetched from the session on every call, even when the message already names a sender.
        String currentUser = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        // The sender is filled in only when absent, so an explicit from is kept.
        if (message.getFrom() == null){
            message.setFrom(currentUser);
        }
        String to = message.getTo();

        // Keyed by the recipient string only; any room is resolved later in run().
        final MessageTask task = new MessageTask(to, message);
        if (addTask(task)) {
            executor.submit(task);
        }
    }

    /**
     * The room is looked up before queuing, so run() does not need to resolve it again.
     */
    final void sendGroupMessage(JXMessage message) {

        // Resolved on the calling thread before the task is queued, so this lookup does not wait
        // for the session the way run() does.
        MultiUserChat muc = JXEntityFactory.getInstance().getChat().getGroupChat(message);
        final MessageTask task = new MessageTask(muc, message);
        if (addTask(task)) {
            executor.submit(task);
        }
    }

    /**
     * chatState is used only when the message type is CHATSTATE.
     */
    final void sendMucMessage(MultiUserChat muc, JXMessage message, String chatState) {

        // The chat state is stored on the task and read only by sendChatStateMessage.
        final MessageTask task = new MessageTask(muc, message, chatState);
        if (addTask(task)) {
            executor.submit(task);
        }
    }

    /**
     * Sends one message on a worker thread. It waits for the session, picks a chat or room,
     * uploads any attached media and then sends, retrying until acknowledged, cancelled or out of
     * resends.
     */
    final class MessageTask implements Runnable {

        /**
         * Each constructor fills exactly one of chat, muc and toUser alongside the message; run()
         * may later set muc from toUser for group chats and chat rooms.
         */
        private Chat chat;
        private MultiUserChat muc;
        /**
         * Shared with the upload callbacks, which set remote URLs and expiry on this same object
         * before it is sent.
         */
        private JXMessage message;
        /**
         * Starts closed and is never closed again in this class, so once opened by an ack, cancel
         * or error, every later block() returns at once. One task therefore waits for at most one
         * acknowledgement.
         */
        private ConditionVariable ackSignal = new ConditionVariable();
        /**
         * Holds the call of the upload this task last started; while it is null, cancel() only
         * opens the signal.
         */
        private Call uploadCall;

        private String chatState;

        /**
         * Recipient as passed to sendMessage; used only to look up a room in run().
         */
        private String toUser;

        MessageTask(Chat chat, JXMessage message) {
            this.chat = chat;
            this.message = message;

        }

        MessageTask(MultiUserChat muc, JXMessage message) {
            this.muc = muc;
            this.message = message;
        }

        MessageTask(String to, JXMessage message) {
            this.toUser = to;
            this.message = message;
        }

        MessageTask(MultiUserChat muc, JXMessage message, String chatState) {
            this.muc = muc;
            this.message = message;
            this.chatState = chatState;
        }

        /**
         * Opened by acknowledgeTask when the server confirms the message id.
         */
        final void release() {
            ackSignal.open();
        }

        /**
         * Opens the same signal as release, so a waiting send loop ends exactly as on an
         * acknowledgement.
         */
        final void releaseOnError() {
            ackSignal.open();
        }

        /**
         * Blocks the calling worker until the session's ready condition opens. While the session
         * is down, up to all five threads can sit here.
         */
        private static void waitForSession() {
            // block() has no timeout here, and it returns at once when the condition is already
            // open.
            JXEntityFactory.getInstance().getSession().getConnectionLock().block();
        }

        /**
         * The upload call is aborted first, then the signal is opened, so a sender waiting on its
         * ack wakes up.
         */
        final void cancel() {
            if (uploadCall != null)
                uploadCall.cancel();
            ackSignal.open();
        }

        @Override
        public final void run() {
            // Log tag for this method; each helper below uses its own tag.
            final String tag = "exec";
            // Nothing is sent, and no room is resolved, before the session is ready.
            waitForSession();
            try {

                message.getType();
                // Read here for the room lookup; the join check below reads the chat type again.
                JXMessage.ChatType chatType = message.getChatType();
                // Tasks built from a recipient string carry no MultiUserChat. For group chats and
                // chat rooms it is looked up here by that recipient before anything is sent.
                if ((JXMessage.ChatType.GROUP_CHAT == chatType || JXMessage.ChatType.CHATROOM == chatType)
                        && muc == null
                        && toUser != null) {
                    // Only the two types admitted by the condition above reach this switch, so it
                    // needs no default.
                    switch (chatType) {
                        case GROUP_CHAT:
                            muc = JXGroupChatManager.getInstance().getMultiUserChat(toUser);
                            break;
                        case CHATROOM:
                            muc = ChatroomManager.getInstance().getMultiUserChat(toUser);
                            break;
                    }
                    // No room was found for the recipient, so the message is marked FAILED,
                    // persisted and reported, and nothing is sent.
                    if (muc == null) {
                        JXLog.e(JXLog.Module.message, logTag, tag, "get muc failed, send message failed " + message.toString());
                        // FAILED is written to the DAO before listeners are notified, using code
                        // 9999.
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 9999, "get muc failed");
                        return;
                    }
                }

            } catch (Exception e) {
                // An exception here is only logged, and the task goes on with whatever muc it has.
                JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
            }

            // Defaults to false, so a message without the ROBOT attribute is treated as a room
            // message.
            boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);

            // Only room-based chat types need the join check; single chats fall straight through
            // to sending.
            switch (message.getChatType()) {
                case GROUP_CHAT:
                case CHATROOM:
                case CUSTOMER_SERVICE:
                    // Robot messages go through the one-to-one chat and chat-state messages skip
                    // the join check. Anything else for a room that is not joined is handed to
                    // joinAndSend, and this task ends without sending.
                    if (!isRobot && message.getType() != JXMessage.Type.CHATSTATE && !muc.isJoined()) {
                        JXLog.d(JXLog.Module.message, logTag, tag, "not joined " + muc.toString());
                        JXChatManager.getInstance().joinAndSend(muc, message);
                        return;
                    }
            }

            // Read once here; it selects the send path below.
            JXMessage.Type type = message.getType();
            try {

                // Message types with no case here do nothing.
                switch (type) {
                    // Types with no attachment go straight to the send-and-ack loop.
                    case TEXT:
                    case LOCATION:
                    case EVALUATION:
                        sendTextWithRetry();
                        break;
                    // Voice and vCard messages take the same upload path as files.
                    case VOICE:
                    case VCARD:
                    case FILE:
                        sendFile();
                        break;
                    // sendImage hands GIFs on to sendFile; its boolean result, like those of the
                    // other helpers, is ignored here.
                    case IMAGE:
                        sendImage();
                        break;
                    case VIDEO:
                        sendVideo();
                        break;
                    case RICHTEXT:
                        sendRichText();
                        break;
                    // Uses the task's chatState and muc and skips the ack wait.
                    case CHATSTATE:
                        sendChatStateMessage();
                        break;
                    case REVOKE: {
                        JXEntityFactory.getInstance().getChat();
                        break;
                    }
                }
            } catch (Exception e) {
                // Logged twice, once with the whole message and once with the stack trace; the
                // message status is left as it was.
                JXLog.e(JXLog.Module.message, logTag, tag, "message=" + message);
                JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
            }
        }

        /**
         * Sends through the room, or through the one-to-one chat for single chats and robot
         * messages. The loop repeats until it gets an ack or the resend limit is reached.
         */
        private void sendTextWithRetry() {

            String tag = "text";
            while (true) {
                // Read again on every pass, so each resend picks its route afresh.
                switch (message.getChatType()) {
                    case GROUP_CHAT:
                    case CHATROOM:
                    case CUSTOMER_SERVICE: {
                        boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
                        if (isRobot) {
                            JXEntityFactory.getInstance().getChat().sendToChat(chat, message);
                        } else {
                            JXEntityFactory.getInstance().getChat().sendToGroup(muc, message);
                        }
                        break;
                    }
                    // Single chats use the Chat the task was built with; chat types with no case
                    // here send nothing, but the wait and retry below still run.
                    case SINGLE_CHAT:
                        JXEntityFactory.getInstance().getChat().sendToChat(chat, message);
                        break;
                }

                // Waits up to 30 000 ms for acknowledgeTask or cancelTask to open the signal. A
                // cancel or error opens it too, and ends this loop as if the message had been
                // delivered.
                if (!ackSignal.block(30 * 1000)) {
                    // A timeout is only logged here; the count and the pause below decide whether
                    // to send again.
                    JXLog.e(JXLog.Module.message, logTag, tag, "message send by xmpp without response resend " + message.getMessageId());

                    String msgId = message.getMessageId();
                    // Resend counts live in the shared map keyed by message id, so acknowledgeTask
                    // and cancelTask can clear them. Example: send, timeout (count 1), send,
                    // timeout (2), send, timeout (3), send, timeout (4 > 3) gives 4 sends. That is
                    // about 4 × 30 s of waiting plus 3 × 5 s of pauses, 135 s, before FAILED, not
                    // counting session waits.
                    Integer resendTimes = resendCounts.get(msgId);
                    // A first timeout finds no entry and starts the count at 1.
                    if (resendTimes == null)
                        resendTimes = 1;
                    else
                        resendTimes++;

                    String tag1 = "resend";
                    JXLog.d(JXLog.Module.message, logTag, tag1, "message(" + msgId + ") send by xmpp timeout, send times:" + resendTimes);
                    // Up to three resends are allowed; the fourth timeout marks the message
                    // FAILED.
                    if (resendTimes <= 3) {
                        // Stored before the pause, so acknowledgeTask or cancelTask can clear it
                        // while the task sleeps.
                        resendCounts.put(msgId, resendTimes);
                        try {
                            // An interrupt only cuts the 5 s pause short, and the resend still
                            // goes ahead.
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            JXLog.e(JXLog.Module.message, logTag, tag1, e.getMessage(), e);
                        }
                        // The session may have dropped during the timeout, so each resend waits
                        // for it again.
                        waitForSession();
                    } else {
                        // The count is removed so a later manual resend of the same id starts
                        // again from zero.
                        resendCounts.remove(msgId);
                        JXLog.e(JXLog.Module.message, logTag, tag1, "message " + msgId + " failed, resend times over 3");
                        // FAILED is saved first and then reported with code 9999, the same code
                        // run() uses when no room is found.
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 9999, "resend failed");
                        return;
                    }
                } else {
                    // Reached when block() returns true; the resend count is not removed here but
                    // by acknowledgeTask or cancelTask.
                    JXLog.d(JXLog.Module.message, logTag, tag, "message send by xmpp finish " + message.getMessageId());
                    break;
                }
            }
        }

        /**
         * Rejects message objects that are not ImageMessage. Images not marked original are
         * compressed before upload, and the thumbnail is uploaded separately on success.
         */
        private boolean sendImage() {
            String tag = "img";
            // Guards the cast below; a mismatch is only logged and the message status stays
            // unchanged.
            if (!(message instanceof ImageMessage)) {
                JXLog.e(JXLog.Module.message, logTag, tag, "send image message type does not correspond with message entity");
                return false;
            }
            final ImageMessage imageMessage = (ImageMessage) message;
            // GIFs are uploaded as plain files, with no compression and no separate thumbnail.
            if (imageMessage.isGif()) {
                JXLog.d(JXLog.Module.message, logTag, tag, "send gif image file");
                return sendFile();
            }
            // The path may be null; a null path and a missing file take the same failure branch.
            final String uploadFile = imageMessage.getLocalUrl();
            File file = null;
            if (uploadFile != null)
                file = new File(uploadFile);

            // A null path and a missing file both fail with code 1306 before any upload.
            if (file == null || !file.exists()) {
                JXLog.e(JXLog.Module.message, logTag, tag, "file not exist " + uploadFile);
                try {
                    message.setStatus(JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    JXChatManager.getInstance().notifyMessageError(message, 1306, "file not exist");
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                }
                return false;
            } else {
                JXLog.d(JXLog.Module.message, logTag, tag, "original:"+imageMessage.isOriginal());
                // imgPath starts as the original path and changes only when compression runs.
                String imgPath = uploadFile;
                // 原图不压缩
                if (!imageMessage.isOriginal()) {
                    // compressImage may return the same path. Only a different path switches file,
                    // so the logged length matches what is uploaded.
                    imgPath = ImageUtil.compressImage(uploadFile);
                    if (!uploadFile.equals(imgPath)) {
                        JXLog.d(JXLog.Module.message, logTag, tag, "compress image from " + uploadFile + ", to " + imgPath);
                        file = new File(imgPath);
                    }
                }

                // file now points at the compressed copy when one was written, otherwise at the
                // original.
                long fileLength = file.length();
                JXLog.d(JXLog.Module.message, logTag, tag, "send image " + imgPath + "," + fileLength);

                try {
                    // A final copy of the path, so the anonymous listener below can capture it.
                    final String uploadPath = imgPath;

                    // The returned call is kept in uploadCall so cancel() can abort the upload.
                    uploadCall = HttpService.getInstance().uploadFile(uploadPath,
                            AppSettings.getInstance().getOssUploadUrl(),
                            message.getMessageId(),
                            message.getType(),
                            new HttpService.UploadListener() {
                                @Override
                                public void onUploading(String messageId, long total, long progress) {
                                    // The listener receives total before progress; notifyProgress
                                    // gets them the other way round.
                                    JXChatManager.getInstance().notifyProgress(message, progress, total);
                                }

                                @Override
                                public void onSuccess(String messageId, UploadResult result) {

                                    try {
                                        JXLog.d(JXLog.Module.message, logTag, tag, "upload file success messageId=" + messageId);
                                        // The remote URL is stored first; the branch below decides
                                        // the thumbnail URL.
                                        imageMessage.setRemoteUrl(result.getRemoteUrl());
                                        String remoteThumbnailUrl = null;
                                        File imageFile = new File(uploadPath);
                                        // The type is read from the uploaded file, not the message
                                        // flag. A GIF reuses the full image URL as its thumbnail
                                        // instead of uploading one.
                                        if (!"gif".equals(FileUtil.getImageType(imageFile.getAbsolutePath()))) {
                                            String localThumbnailUrl = imageMessage.getThumbnailUrl();
                                            // Blocks this callback thread until the thumbnail
                                            // upload returns; the remote thumbnail URL is passed
                                            // only for the error log.
                                            remoteThumbnailUrl = uploadThumbnail(localThumbnailUrl, imageMessage.getRemoteThumbnailUrl());
                                            // After a failed thumbnail upload the signal is opened
                                            // and the remote thumbnail is set to null, but the
                                            // message is still sent.
                                            if (remoteThumbnailUrl == null) {
                                                JXLog.e(JXLog.Module.message, logTag, tag, "upload thumbnail timeout or failed");
                                                releaseOnError();
                                            }
                                            imageMessage.setRemoteThumbnailUrl(remoteThumbnailUrl);
                                        } else {
                                            imageMessage.setRemoteThumbnailUrl(result.getRemoteUrl());
                                        }
                                        // The expiry comes from the main upload result, not from
                                        // the thumbnail's.
                                        imageMessage.setExpiredTime(result.getExpiredTime());
                                        // Called from the upload callback, so the ack wait and any
                                        // resends block whichever thread delivers onSuccess. The
                                        // remote URLs and expiry are set above first, so the
                                        // message goes out with them.
                                        sendTextWithRetry();

                                        // In agent mode the uploaded file and thumbnail are copied
                                        // into local media dirs, under paths built from the
                                        // relative part of their remote URLs.
                                        if (AgentMode.isAgent()) {
                                            String relative = UrlPathHelper.toRelativePath(imageMessage.getRemoteUrl());
                                            MediaDirs mediaDirs = MediaDirs.getInstance();
                                            String dstPath = JXChatManager.getInstance().buildLocalPath(imageMessage.getType(), mediaDirs.getImageDir(), relative);

                                            // Copied from uploadPath, so a compressed image is
                                            // what ends up stored locally.
                                            JXMessageUtil.copyFile(uploadPath, dstPath);

                                            // Skipped when the thumbnail upload failed, since
                                            // remoteThumbnailUrl is null then.
                                            if (remoteThumbnailUrl != null) {
                                                relative = UrlPathHelper.toRelativePath(imageMessage.getRemoteThumbnailUrl());
                                                dstPath = JXChatManager.getInstance().buildLocalPath(imageMessage.getType(), mediaDirs.getImageThumbDir(), relative);

                                                // The local thumbnail file is the source of the
                                                // copy.
                                                JXMessageUtil.copyFile(imageMessage.getThumbnailUrl(), dstPath);
                                            }
                                        }
                                    } catch (Exception e) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                                    }
                                }

                                // On upload failure the waiter is released and the message is
                                // marked FAILED with code 1315.
                                @Override
                                public void onError(String messageId, Exception e, int resultCode) {

                                    try {
                                        JXLog.e(JXLog.Module.message, logTag, tag, "upload image failed messageId=" + messageId, e);
                                        // The signal is opened before the status is written, so
                                        // any sender of this task blocked on it returns.
                                        releaseOnError();

                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                                        // Code 1315 covers both this callback and the null-call
                                        // case below.
                                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                                    } catch (Exception e1) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                                    }
                                }
                            });

                    // A null call means the upload never started and no callback will come, so the
                    // failure is reported here.
                    if (uploadCall == null) {
                        JXLog.e(JXLog.Module.message, logTag, tag, "upload image failed path=" + uploadPath);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, "upload file failed message=" + message);
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                    // Only an exception while starting the upload returns false; a null call is
                    // reported above but still returns true.
                    return false;
                }
            }
            // True means the upload was handed off or its failure reported; the send itself
            // happens later, in onSuccess.
            return true;
        }

        /**
         * Uploads the local file, then sends the message carrying the remote URL. A missing file
         * fails with 1306, and a null upload call fails with 1315.
         */
        private boolean sendFile() {
            String tag = "file";

            // Voice and vCard messages also come here, so they too must be FileMessage instances
            // to be uploaded.
            if (!(message instanceof FileMessage)) {
                JXLog.e(JXLog.Module.message, logTag, tag, "send file message type does not correspond with message entity");
                return false;
            }
            final FileMessage fileMessage = (FileMessage) message;
            // Unlike images, the file is uploaded as it is, with no compression.
            final String uploadFile = fileMessage.getLocalUrl();
            File file = null;
            if (uploadFile != null)
                file = new File(uploadFile);

            if (file == null || !file.exists()) {

                try {
                    JXLog.e(JXLog.Module.message, logTag, tag, "file not exist " + uploadFile);
                    message.setStatus(JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    // 1306 is reported for a null path and for a missing file alike.
                    JXChatManager.getInstance().notifyMessageError(message, 1306, "file not exist");
                } catch (Exception e1) {
                    JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                }
                return false;
            } else {

                long fileLength = file.length();
                JXLog.d(JXLog.Module.message, logTag, tag, "send file " + uploadFile + "," + fileLength);

                try {

                    // Read only for the failure log below.
                    String ossFilename = fileMessage.getFilename();
                    uploadCall = HttpService.getInstance().uploadFile(uploadFile,
                            AppSettings.getInstance().getOssUploadUrl(), message.getMessageId(), message.getType(), new HttpService.UploadListener() {
                                @Override
                                public void onUploading(String messageId, long total, long progress) {
                                    // total and progress are passed swapped, as in the other
                                    // upload paths.
                                    JXChatManager.getInstance().notifyProgress(message, progress, total);
                                }

                                @Override
                                public void onSuccess(String messageId, UploadResult result) {

                                    try {
                                        // The remote URL and expiry must be set before
                                        // sendTextWithRetry, which sends the message object as it
                                        // stands.
                                        fileMessage.setRemoteUrl(result.getRemoteUrl());
                                        JXLog.d(JXLog.Module.message, logTag, tag, "upload file success messageId=" + messageId);
                                        fileMessage.setExpiredTime(result.getExpiredTime());
                                        // Runs on the thread that delivers onSuccess, which stays
                                        // busy through the ack wait and any resends.
                                        sendTextWithRetry();

                                        if (AgentMode.isAgent()) {
                                            String relative = UrlPathHelper.toRelativePath(fileMessage.getRemoteUrl());
                                            String dstPath = JXChatManager.getInstance().buildLocalPath(fileMessage.getType(), MediaDirs.getInstance().getFileDir(), relative);

                                            // The original local file is copied, under a path
                                            // built from the relative part of the remote URL.
                                            JXMessageUtil.copyFile(uploadFile, dstPath);
                                        }
                                    } catch (Exception e) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onError(String messageId, Exception e, int resultCode) {
                                    try {
                                        JXLog.e(JXLog.Module.message, logTag, tag, "upload file failed messageId=" + messageId, e);
                                        // Opened before FAILED is written, as in the image path.
                                        releaseOnError();

                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                                    } catch (Exception e1) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                                    }
                                }
                            });

                    // A null call means the upload never started and no callback will come, so the
                    // failure is reported here.
                    if (uploadCall == null) {
                        JXLog.e(JXLog.Module.message, logTag, tag, "upload file failed ossFilename=" + ossFilename);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, "upload file exception message=" + message);
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                    // Exceptions while starting the upload are logged but leave the message status
                    // unchanged.
                    return false;
                }
            }
            return true;
        }

        /**
         * Like sendFile, but on success it also uploads the local video thumbnail before sending.
         */
        private boolean sendVideo() {
            String tag = "video";
            if (!(message instanceof VideoMessage)) {
                JXLog.e(JXLog.Module.message, logTag, tag, "send video message type does not correspond with message entity");
                return false;
            }
            final VideoMessage videoMessage = (VideoMessage) message;
            // The video is uploaded as it is, like a plain file.
            final String uploadFile = videoMessage.getLocalUrl();

            File file = null;
            if (uploadFile != null)
                file = new File(uploadFile);

            if (file == null || !file.exists()) {
                try {
                    JXLog.e(JXLog.Module.message, logTag, tag, "file not exist " + uploadFile);
                    message.setStatus(JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    JXChatManager.getInstance().notifyMessageError(message, 1306, "file not exist");
                } catch (Exception e1) {
                    JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                }
                return false;
            } else {

                long fileLength = file.length();
                JXLog.d(JXLog.Module.message, logTag, tag, "send video " + uploadFile + "," + fileLength);

                try {

                    // Used only in the failure log below.
                    String ossFilename = videoMessage.getFilename();
                    uploadCall = HttpService.getInstance().uploadFile(uploadFile,
                            AppSettings.getInstance().getOssUploadUrl(), message.getMessageId(), message.getType(), new HttpService.UploadListener() {
                                @Override
                                public void onUploading(String messageId, long total, long progress) {
                                    JXChatManager.getInstance().notifyProgress(message, progress, total);
                                }

                                @Override
                                public void onSuccess(String messageId, UploadResult result) {

                                    try {
                                        // Expiry and remote URL are set before the thumbnail
                                        // upload, so they are in place whatever that upload
                                        // returns.
                                        videoMessage.setExpiredTime(result.getExpiredTime());
                                        videoMessage.setRemoteUrl(result.getRemoteUrl());
                                        JXLog.d(JXLog.Module.message, logTag, tag, "upload file success messageId=" + messageId);
                                        // The local thumbnail path, uploaded below and later
                                        // copied in agent mode.
                                        String localThumbnailUrl = videoMessage.getThumbnailUrl();
                                        // A failed thumbnail upload opens the signal and leaves
                                        // the remote thumbnail null; the send still goes ahead.
                                        String remoteThumbnailUrl = uploadThumbnail(localThumbnailUrl, videoMessage.getRemoteThumbnailUrl());
                                        if (remoteThumbnailUrl == null) {
                                            JXLog.e(JXLog.Module.message, logTag, tag, "upload thumbnail timeout or failed");
                                            releaseOnError();
                                        }
                                        videoMessage.setRemoteThumbnailUrl(remoteThumbnailUrl);
                                        // Sent after both uploads; if a failed thumbnail already
                                        // opened the signal, the block() inside returns true at
                                        // once and no resend follows.
                                        sendTextWithRetry();

                                        if (AgentMode.isAgent()) {
                                            String relative = UrlPathHelper.toRelativePath(videoMessage.getRemoteUrl());
                                            String dstPath = JXChatManager.getInstance().buildLocalPath(videoMessage.getType(), MediaDirs.getInstance().getVideoDir(), relative);

                                            // The original video file is copied, under a path
                                            // built from its remote URL.
                                            JXMessageUtil.copyFile(uploadFile, dstPath);

                                            if (remoteThumbnailUrl != null) {
                                                // The relative path comes from the URL that
                                                // uploadThumbnail returned.
                                                relative = UrlPathHelper.toRelativePath(remoteThumbnailUrl);
                                                dstPath = JXChatManager.getInstance().buildLocalPath(videoMessage.getType(), MediaDirs.getInstance().getVideoThumbDir(), relative);

                                                JXMessageUtil.copyFile(localThumbnailUrl, dstPath);
                                            }
                                        }
                                    } catch (Exception e) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onError(String messageId, Exception e, int resultCode) {

                                    try {
                                        JXLog.e(JXLog.Module.message, logTag, tag, "upload video file failed messageId=" + messageId);

                                        // Unlike the other onError handlers, this log line does
                                        // not include the exception.
                                        releaseOnError();
                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                                    } catch (Exception e1) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                                    }
                                }
                            });

                    if (uploadCall == null) {
                        JXLog.e(JXLog.Module.message, logTag, tag, "upload file failed ossFilename=" + ossFilename);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, "upload file exception message=" + message);
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Rich text without a local file is sent straight away. With one, the image is always
         * compressed, since there is no original flag here, then uploaded along with its
         * thumbnail.
         */
        private boolean sendRichText() {
            String tag = "rich";
            if (!(message instanceof RichTextMessage)) {
                JXLog.e(JXLog.Module.message, logTag, tag, "send rich text message type does not correspond with message entity");
                return false;
            }
            final RichTextMessage richTextMessage = (RichTextMessage) message;
            // isLocalFile decides whether there is an image to upload before the send.
            final boolean isLocal = richTextMessage.isLocalFile();

            if (!isLocal) {
                JXLog.d(JXLog.Module.message, logTag, tag, "rich message not local sendText");
                // Sent as it is through the same loop as text, with no upload and no uploadCall.
                sendTextWithRetry();
                return true;
            }

            // The local image is uploaded; its thumbnail path is read later, in onSuccess.
            final String uploadFile = richTextMessage.getLocalImageUrl();
            File file = null;
            if (uploadFile != null)
                file = new File(uploadFile);

            // isLocal is always true at this point, so only the file check matters.
            if (isLocal && (file == null || !file.exists())) {
                try {
                    JXLog.e(JXLog.Module.message, logTag, tag, "file not exist " + uploadFile);
                    message.setStatus(JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                    JXChatManager.getInstance().notifyMessageError(message, 1306, "file not exist");
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                }
                return false;
            } else {
                String imgPath = uploadFile;
                if (isLocal) {
                    // May return the same path; file is switched only when a new compressed file
                    // was written.
                    imgPath = ImageUtil.compressImage(uploadFile);
                    if (!uploadFile.equals(imgPath)) {
                        JXLog.d(JXLog.Module.message, logTag, tag, "compress image from " + uploadFile + ", to " + imgPath);
                        file = new File(imgPath);
                    }
                }

                // file is the compressed copy if one was written, otherwise the original.
                long fileLength = file.length();
                JXLog.d(JXLog.Module.message, logTag, tag, "send rich text " + imgPath + "," + fileLength);

                JXConfigManager.getInstance().getAppKey();

                try {
                    final String uploadPath = imgPath;

                    // Used only in the failure log below.
                    String ossFilename = richTextMessage.getRemoteImageUrl();
                    uploadCall = HttpService.getInstance().uploadFile(uploadPath,
                            AppSettings.getInstance().getOssUploadUrl(),
                            message.getMessageId(), message.getType(), new HttpService.UploadListener() {
                                @Override
                                public void onUploading(String messageId, long total, long progress) {
                                    JXChatManager.getInstance().notifyProgress(message, progress, total);
                                }

                                @Override
                                public void onSuccess(String messageId, UploadResult result) {

                                    try {
                                        JXLog.d(JXLog.Module.message, logTag, tag, "upload file success messageId=" + messageId);
                                        // The image URL is set before the thumbnail upload starts.
                                        richTextMessage.setRemoteImageUrl(result.getRemoteUrl());
                                        String localThumbnailUrl = richTextMessage.getLocalThumbnailUrl();
                                        // Runs synchronously on the callback thread.
                                        String remoteThumbnailUrl = uploadThumbnail(localThumbnailUrl, richTextMessage.getRemoteThumbnailUrl());
                                        // Unlike the image and video paths, a failed thumbnail
                                        // here is only logged and the signal stays closed, so the
                                        // send below still waits for a real ack.
                                        if (remoteThumbnailUrl == null) {
                                            JXLog.e(JXLog.Module.message, logTag, tag, "upload thumbnail timeout or failed");
                                        }
                                        // A null thumbnail URL is stored as it is.
                                        richTextMessage.setRemoteThumbnailUrl(remoteThumbnailUrl);
                                        sendTextWithRetry();

                                        if (AgentMode.isAgent()) {
                                            String relative = UrlPathHelper.toRelativePath(richTextMessage.getRemoteImageUrl());
                                            String dstPath = JXChatManager.getInstance().buildLocalPath(richTextMessage.getType(), MediaDirs.getInstance().getImageDir(), relative);

                                            // The uploaded, compressed image is the copy source.
                                            JXMessageUtil.copyFile(uploadPath, dstPath);

                                            if (remoteThumbnailUrl != null) {
                                                relative = UrlPathHelper.toRelativePath(remoteThumbnailUrl);
                                                dstPath = JXChatManager.getInstance().buildLocalPath(richTextMessage.getType(), MediaDirs.getInstance().getImageThumbDir(), relative);

                                                JXMessageUtil.copyFile(localThumbnailUrl, dstPath);
                                            }
                                        }

                                    } catch (Exception e) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onError(String messageId, Exception e, int resultCode) {

                                    try {
                                        JXLog.e(JXLog.Module.message, logTag, tag, "upload image failed messageId=" + messageId, e);
                                        // As in the other paths, the waiter is released before
                                        // FAILED is written.
                                        releaseOnError();

                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                                    } catch (Exception e1) {
                                        JXLog.e(JXLog.Module.message, logTag, tag, e1.getMessage(), e1);
                                    }
                                }
                            });

                    if (uploadCall == null) {
                        JXLog.e(JXLog.Module.message, logTag, tag, "upload file failed ossFilename=" + ossFilename);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                        JXChatManager.getInstance().notifyMessageError(message, 1315, "file upload failed");
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, tag, "upload file exception message=" + message);
                    JXLog.e(JXLog.Module.message, logTag, tag, e.getMessage(), e);
                    // As in sendFile, an exception while starting the upload returns false without
                    // changing the status.
                    return false;
                }
            }
            return true;
        }

        /**
         * Chat-state packets go straight to the room with no ack wait and no retry, and the task's
         * own pending entry is cleared right after.
         */
        private void sendChatStateMessage() {

            final String tag = "sendChatStateMessage";
            try {
                // The message is serialised to JSON, which becomes the stanza body.
                String json = MessageJsonUtil.getJson(message, true);
                Message packet = new Message();
                packet.setStanzaId(message.getMessageId());
                packet.setBody(json);
                // Carries the message id as the stanza id and the message JSON as the body, with a
                // chat-state extension and a no-archive extension.
                packet.setType(Message.Type.normal);


                packet.addExtension(new JXChatStateExtension(chatState));
                packet.addExtension(new NoArchiveExtension());
                // Sent once through MultiUserChatHelper with the current XMPP connection and the
                // task's room.
                MultiUserChatHelper.sendChatStateMessage(JXChatManager.getInstance().getXmppConnection(), muc, packet);

                // Clears the entry now, since no acknowledgement is awaited for chat states.
                MessageTask task = pendingTasks.get(message.getMessageId());
                if (task != null)
                    task.ackSignal.open();
                pendingTasks.remove(message.getMessageId());
                resendCounts.remove(message.getMessageId());

            } catch (Exception e) {
                // Failures are logged under the mcs module, not message.
                JXLog.e(JXLog.Module.mcs, logTag, tag, "message=" + message);
                JXLog.e(JXLog.Module.mcs, logTag, tag, e.getMessage(), e);
            }

        }

        /**
         * Uploads on the calling thread and returns the remote URL, or null on any failure.
         * ossFilename is used only in the error log.
         */
        private String uploadThumbnail(String uploadFile, String ossFilename) {
            try {

                // This overload returns a Response rather than a Call and is never stored in
                // uploadCall, so cancel() cannot abort it.
                Response response = HttpService.getInstance().uploadFile(uploadFile, message.getType(),
                        AppSettings.getInstance().getOssUploadUrl());
                // Succeeds only on HTTP 200 with result code 10000. Any other status or code
                // returns null, and so does an exception.
                if (response.code() == 200) {
                    // string() reads the whole response body at once.
                    String resultJson = response.body().string();
                    JXLog.i(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail success resultJson=" + resultJson);
                    // The parsed result may be null, which is checked before its code is read.
                    UploadResult result = HttpService.getUploadResult(resultJson);
                    if (result != null && result.getCode() == 10000) {
                        return result.getRemoteUrl();
                    }
                }
                // Reached only when no URL was returned; on success the method returns before this
                // line.
                response.close();
            } catch (Exception e) {
                // Any exception is logged with ossFilename, and null is returned below.
                JXLog.e(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail failed ossFilename=" + ossFilename, e);
            }
            return null;
        }
    }

}
