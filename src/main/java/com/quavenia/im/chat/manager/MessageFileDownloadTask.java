/*
 * Downloads the file attached to one incoming message, then records and announces the message. run
 * picks a remote URL and a local path from the message's type and stops early when the URL does
 * not start with http or the path is empty. It then waits on the chat manager's network condition
 * before calling HttpService.downLoadFile. The listener's callbacks either update the stored
 * status of image, rich-text and video messages (and, on error, voice messages), or save the
 * message to its conversation, send a delivery receipt and raise a new- or offline-message event.
 * A null Call from downLoadFile takes that same save-and-announce path at once.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import okhttp3.Call;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.HttpService;
import com.quavenia.im.chat.common.http.UploadResult;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.packet.Message;

import java.io.File;

public final class MessageFileDownloadTask implements Runnable {

    private final String tag = "receiver";
    private JXMessage message;
    private Message packet;
    /**
     * The flags are fixed at construction. offline picks the offline event instead of the
     * new-message event, deliveryNeeded allows a receipt only when the message itself asks for
     * one, and silent stops both the receipt and the event but not the save.
     */
    private boolean offline;
    private boolean deliveryNeeded;
    private JXChatManager chatService;
    private boolean silent = false;

    public MessageFileDownloadTask(JXChatManager chatService, JXMessage message, Message packet,
                                   boolean offline, boolean deliveryNeeded, boolean silent) {
        this.message = message;
        this.packet = packet;
        this.chatService = chatService;
        this.offline = offline;
        this.deliveryNeeded = deliveryNeeded;
        this.silent = silent;
    }

    @Override
    public final void run() {
        String downloadFilename = null;
        String destfile = null;

        // Each branch sets the remote and local pair to fetch. A type with no case here leaves
        // both null, so run logs and returns at the http check below.
        switch (message.getType()) {
            case IMAGE:
                // Images fall back to the full file when either thumbnail path is empty, when the
                // remote thumbnail ends in .gif, or when the thumbnail is the same URL as the full
                // image. Only otherwise is the thumbnail fetched into the thumbnail path.
                if (TextUtils.isEmpty(((ImageMessage) message).getRemoteThumbnailUrl()) ||
                        (TextUtils.isEmpty(((ImageMessage) message).getThumbnailUrl()))) {
                    downloadFilename = ((ImageMessage) message).getRemoteUrl();
                    destfile = ((ImageMessage) message).getLocalUrl();
                } else {
                    if (((ImageMessage) message).getRemoteThumbnailUrl().endsWith(".gif")) {
                        downloadFilename = ((ImageMessage) message).getRemoteUrl();
                        destfile = ((ImageMessage) message).getLocalUrl();
                    } else if (((ImageMessage) message).getRemoteThumbnailUrl().equals(((ImageMessage) message).getRemoteUrl())) {
                        downloadFilename = ((ImageMessage) message).getRemoteUrl();
                        destfile = ((ImageMessage) message).getLocalUrl();
                    } else {
                        downloadFilename = ((ImageMessage) message).getRemoteThumbnailUrl();
                        destfile = ((ImageMessage) message).getThumbnailUrl();
                    }
                }
                break;
            case VOICE:
                downloadFilename = ((VoiceMessage) message).getRemoteUrl();
                destfile = ((VoiceMessage) message).getLocalUrl();
                break;
            case VIDEO:
                // Videos fetch only the thumbnail when one is listed, and the whole file
                // otherwise.
                if (TextUtils.isEmpty(((VideoMessage) message).getRemoteThumbnailUrl())) {
                    downloadFilename = ((VideoMessage) message).getRemoteUrl();
                    destfile = ((VideoMessage) message).getLocalUrl();
                } else {
                    downloadFilename = ((VideoMessage) message).getRemoteThumbnailUrl();
                    destfile = ((VideoMessage) message).getThumbnailUrl();
                }
                break;
            case VCARD:
                downloadFilename = ((VcardMessage) message).getRemoteUrl();
                destfile = ((VcardMessage) message).getLocalUrl();
                break;
            case FILE:
                downloadFilename = ((FileMessage) message).getRemoteUrl();
                destfile = ((FileMessage) message).getLocalUrl();
                break;
            case RICHTEXT:
                // Rich-text messages only ever fetch their thumbnail.
                downloadFilename = ((RichTextMessage) message).getRemoteThumbnailUrl();
                destfile = ((RichTextMessage) message).getLocalThumbnailUrl();
                break;
        }

        JXLog.d(JXLog.Module.message, tag, "exec", "receive file remote=" + downloadFilename + ",dest=" + destfile);

        // 判断是否是http开头
        if (TextUtils.isEmpty(downloadFilename) || !downloadFilename.startsWith("http")) {
            // Reached for an empty URL or one not starting with http (https also passes the test).
            // The task ends without saving or announcing the message.
            JXLog.e(JXLog.Module.message, tag, "exec", "remote file is empty");
            return;
        }

        // 判断本地是否存在
        if (!TextUtils.isEmpty(destfile)) {
            try {
                File localDest = new File(destfile);
                // Only customer-service messages skip a download whose file already exists. They
                // are marked DELIVERED in memory only, with no database update or event; other
                // chat types download again.
                if (message.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                    if (localDest.exists()) {
                        message.setStatus(JXMessage.Status.DELIVERED);
                        return;
                    }
                }

            } catch (Exception e) {
                // 检查失败时继续下载
            }
        } else {
            // An empty destination also ends the task without saving the message.
            JXLog.e(JXLog.Module.message, tag, "exec", "dest file is empty");
            return;
        }

        // 有网才去下载
        JXLog.d(JXLog.Module.message, tag, "exec", "now waiting for network block, dest=" + destfile);
        // block waits on the chat manager's network condition, so run can hold its calling thread
        // here until that condition opens.
        JXChatManager.getInstance().getNetworkCondition().block();
        JXLog.d(JXLog.Module.message, tag, "exec", "now downloading file, dest=" + destfile);

        message.getAttributes().get(JXMessageAttribute.APP_NAME.value());
        // The message id is passed in and comes back to every callback, where it is only logged;
        // the callbacks act on the message field held by this task.
        Call des = HttpService.getInstance().downLoadFile(downloadFilename, message.getMessageId(),
                destfile, new HttpService.DownLoadListener() {

                    @Override
                    public void onSuccess(String messageId, UploadResult fileInfo) {

                        JXLog.d(JXLog.Module.message, tag, "exec", "receive file download success messageId=" + messageId);
                        // Images, rich text and video are marked DELIVERED, written to the
                        // database and reported as changed, without the save-and-announce path
                        // used for the other types.
                        if (message.getType() == JXMessage.Type.IMAGE ||
                                message.getType() == JXMessage.Type.RICHTEXT ||
                                message.getType() == JXMessage.Type.VIDEO) {
                            message.setStatus(JXMessage.Status.DELIVERED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                            JXChatManager.getInstance().notifyMessageChanged(message);
                        } else {
                            // Saving comes first and happens even when silent. The receipt is sent
                            // whether or not the save reported success, but the event fires only
                            // when saved is true.
                            boolean saved = JXChatManager.saveMessageToConversation(message, packet);
                            if (silent) {
                                return;
                            }
                            if (deliveryNeeded && JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                                chatService.sendDeliveryReceipt(message);
                            }
                            if (saved) {
                                if (offline) {
                                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                                } else {
                                    JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String messageId, Exception e, int errorCode) {
                        JXLog.e(JXLog.Module.message, tag, "exec", "message download failed messageId=" + messageId, e);
                        // Voice joins the status-update group only on error: a failed voice
                        // download is marked and reported with error 1316, while a successful one
                        // is saved and announced.
                        if (message.getType() == JXMessage.Type.IMAGE ||
                                message.getType() == JXMessage.Type.RICHTEXT ||
                                message.getType() == JXMessage.Type.VIDEO ||
                                message.getType() == JXMessage.Type.VOICE) {
                            message.setStatus(JXMessage.Status.FAILED);
                            // A 404 overrides FAILED with EXPIRED, so a file the server no longer
                            // has is stored as expired rather than failed.
                            if (errorCode == 404) {
                                message.setStatus(JXMessage.Status.EXPIRED);
                            }
                            JXEntityFactory.getInstance().getMessageDao().updateMessageStatus(message);
                            JXChatManager.getInstance().notifyMessageError(message, 1316, "file download failed");
                        } else {
                            // Vcard and file messages whose download fails are still saved and
                            // announced, so the message is kept even without its file.
                            boolean saved = JXChatManager.saveMessageToConversation(message, packet);
                            if (silent) {
                                return;
                            }
                            if (deliveryNeeded && JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                                chatService.sendDeliveryReceipt(message);
                            }
                            if (saved) {
                                if (offline) {
                                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                                } else {
                                    JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                                }
                            }
                        }

                    }

                    @Override
                    public void onDownloading(String messageId,
                                              long downloadSize, long totalSize) {

                        JXLog.d(JXLog.Module.message, tag, "exec", "receive file download onProgress messageId=" + messageId +
                                "," + downloadSize + "/" + totalSize);
                        // Progress is forwarded only for images and rich text; for other types it
                        // is only logged.
                        if (message.getType() == JXMessage.Type.IMAGE || message.getType() == JXMessage.Type.RICHTEXT) {
                            JXChatManager.getInstance().notifyProgress(message, totalSize, downloadSize);
                        }
                    }
                });

        //处理失败
        if (des == null) {
            // A null Call is handled here, on the calling thread and whatever the message type, by
            // the same save, receipt and event steps the callbacks use for files and vcards.
            JXLog.e(JXLog.Module.message, tag, "exec", "message download failed downloadFilename=" + downloadFilename);
            boolean saved = JXChatManager.saveMessageToConversation(message, packet);
            if (silent) {
                return;
            }
            if (deliveryNeeded && JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                chatService.sendDeliveryReceipt(message);
            }
            if (saved) {
                if (offline) {
                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                } else {
                    JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                }
            }
        }
    }
}
