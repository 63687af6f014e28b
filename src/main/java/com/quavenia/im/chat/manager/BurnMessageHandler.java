/*
 * Deletes burn-after-reading messages from their conversation when a handler message with what
 * equal to 17 arrives, carrying the message id in obj. The single instance is bound to the Looper
 * passed to init, so handleMessage runs on that looper's thread. A message marked as sent by this
 * client is burned on JXAsyncService after a five-second pause, and any other message is burned at
 * once. burnMessage removes the message and then raises the burned event.
 */
package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.concurrent.TimeUnit;

public final class BurnMessageHandler extends Handler {

    private final String tag = "burn";
    /**
     * Set only by init and cleared by release, and all three accessors are synchronized on the
     * class.
     */
    private static BurnMessageHandler instance;

    private BurnMessageHandler(Looper looper) {
        super(looper);
    }

    /**
     * The first looper wins: later calls are ignored until release clears the instance.
     */
    public static synchronized void init(Looper looper) {
        if (instance == null)
            instance = new BurnMessageHandler(looper);
    }

    public static synchronized void release() {
        instance = null;
    }

    /**
     * Returns null before init and after release, so callers must handle a missing handler.
     */
    static synchronized BurnMessageHandler getInstance() {
        return instance;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only what 17 is handled, and other codes fall through and are ignored; an id that no
        // longer resolves to a message is skipped silently.
        switch (msg.what) {
            case 17: // burn the message whose id is in msg.obj
                String messageId = (String) msg.obj;
                final JXMessage jxMessage = JXChatManager.getInstance().getMessage(messageId);
                if (jxMessage != null) {
                    // Messages this client sent are burned off the looper thread after a delay,
                    // and received ones are burned on the looper thread right away.
                    if (jxMessage.isSend()) {
                        JXAsyncService.getInstance().asyncExecute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the sleep is interrupted, the exception is swallowed and
                                    // the burn happens early.
                                    TimeUnit.SECONDS.sleep(5); //延迟5秒
                                } catch (InterruptedException e) {
                                }
                                burnMessage(jxMessage);
                            }
                        });
                        return;
                    }

                    burnMessage(jxMessage);
                }
                break;
        }
    }

    /**
     * Static, so it does not need the handler instance. If the conversation lookup returns null or
     * removal throws, the error is only logged and no burned event is sent.
     */
    static void burnMessage(JXMessage jxMessage) {
        try {
            JXConversation conversation = JXChatManager.getInstance().getConversationById(jxMessage.getConversationId());
            conversation.removeMessage(jxMessage.getMessageId());
            JXEventNotifierManager.getInstance().sendMessageBurnedEvent(jxMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "burn", "atonce", "message=" + jxMessage.toString());
            JXLog.e(JXLog.Module.message, "burn", "atonce", e.getMessage(), e);
        }
    }

}
