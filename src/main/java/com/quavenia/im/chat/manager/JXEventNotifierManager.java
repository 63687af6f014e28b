/*
 * Keeps a table of listeners per event and delivers message events to them on one background
 * thread. Listeners register for chosen events or, through the one-argument form, for all seven
 * message events. Each send method maps to one event and calls publishMessageEvent. Delivery runs
 * one task at a time, in the order events were published. Each task holds the listeners lock while
 * it calls every listener, so registering or removing waits until that round of calls returns.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXEventNotifier.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件通知管理类
 * 
 */
public class JXEventNotifierManager {

    /**
     * Maps each event to its listeners in registration order. A key stays in the table once
     * created, even after removal empties its list, until onDestroy clears everything.
     */
    private Hashtable<Event, List<JXEventListner>> listeners = new Hashtable<Event, List<JXEventListner>>();
    /**
     * A single thread runs every listener call and keeps events in the order they were published.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private static JXEventNotifierManager instance;

    private JXEventNotifierManager() {
    }

    /**
     * Lazily creates the one instance; the synchronized method keeps two first callers from making
     * two.
     */
    public static synchronized JXEventNotifierManager getInstance() {
        if (null == instance) {
            instance = new JXEventNotifierManager();
        }
        return instance;
    }

    /**
     * 添加事件监听
     *
     * @param listener
     *            事件监听器
     */
    public void registerEventListener(JXEventListner listener) {
        if (listener == null) {
            return;
        }
        //添加所有消息监听事件
        registerEventListener(listener,
                new Event[] { Event.MESSAGE_NEW, Event.MESSAGE_DELIVERIED, Event.MESSAGE_DISPLAYED
                        , Event.MESSAGE_BURNED, Event.MESSAGE_OFFLINE , Event.MESSAGE_PUSH, Event.MESSAGE_REVOKE });
    }

    /**
     * 发布消息事件
     *
     * @param event     事件名称
     * @param message    事件消息
     * @return 始终为false
     */
    boolean publishMessageEvent(final Event event, final JXMessage message) {
        // Events no listener ever registered for are dropped here without a task. The return value
        // is false in every case.
        if (containsEvent(event)) {
            executor.submit(new Runnable() {
                @Override
                public final void run() {
                    synchronized (listeners) {
                        List<JXEventListner> list = listeners.get(event);
                        // The list can be missing when onDestroy cleared the table after this task
                        // was queued.
                        if (list == null) {
                            return;
                        }
                        // A copy, so that a listener may remove itself while it is told.
                        for (JXEventListner listener : new ArrayList<JXEventListner>(list)) {
                            publishMessageEvent(listener, event, message);
                        }
                    }
                }
            });
        }

        return false;
    }

    /**
     * 通知监听者事件结果
     *
     * @param listener  要通知的监听者
     * @param event     事件名称
     * @param message    事件消息
     */
    private void publishMessageEvent(JXEventListner listener, Event event, JXMessage message) {
        if (listener != null) {
            // A new notifier is built for each listener, so listeners never share one notifier
            // object.
            JXEventNotifier notifier = new JXEventNotifier();
            notifier.setData(message);
            notifier.setEvent(event);
            listener.onEvent(notifier);
        }
    }

    /**
     * Description：判断是否包含有事件
     *
     * @param event     事件
     * @return true:包含;false:不包含
     */
    private boolean containsEvent(Event event) {
        return listeners.containsKey(event);
    }


    /**
     * 添加事件监听
     *
     * @param listener
     *            事件监听器
     * @param events
     *            希望监听的事件
     */
    public void registerEventListener(JXEventListner listener, Event[] events) {
        if (listener == null) {
            return;
        }
        if (null == events || events.length == 0) {
            return;
        }
        // The whole batch is added under the lock, so a delivery round sees either all of these
        // registrations or none of them.
        synchronized (listeners) {
            for (Event event : events) {
                registerEventListener(listener, event);
            }
        }
    }

    /**
     * 添加事件监听
     * 
     * @param listener
     *            事件监听器
     * @param event
     *            希望监听的事件
     */
    private void registerEventListener(JXEventListner listener, Event event) {
        if (event == null) {
            return;
        }
        if (!listeners.containsKey(event)) {
            List<JXEventListner> list = new ArrayList<JXEventListner>();
            list.add(listener);
            listeners.put(event, list);
        } else {
            List<JXEventListner> list = listeners.get(event);
            // contains uses equals, so registering the same listener twice for one event adds it
            // only once.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * 删除事件监听者
     * 
     * @param listener
     *            不想监听，删除事件的监听者
     */
    public void removeEventListener(JXEventListner listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            Collection<List<JXEventListner>> collection = listeners.values();
            if (collection != null) {
                for (List<JXEventListner> lts : collection) {
                    removeFromList(lts, listener);
                }
            }
        }
    }

    /**
     * 删除事件监听者
     */
    private void removeFromList(List<JXEventListner> list, JXEventListner listener) {
        for (Iterator<JXEventListner> iterator = list.iterator(); iterator.hasNext();) {
            JXEventListner next = iterator.next();
            // Removal matches by identity and takes out only the first match in each list, unlike
            // the equals check used when adding.
            if (next == listener) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Only the table is cleared. The executor keeps running, and any queued deliveries end early
     * on the missing list.
     */
    void onDestroy() {
        listeners.clear();
    }


    /**
     * 处理新消息接收的事件
     * @param message    新消息
     */
    public void sendNewMessageEvent(JXMessage message) {
        // Each send method publishes one event with the message as the notifier's data; nothing is
        // delivered unless some listener registered for that event.
        publishMessageEvent(Event.MESSAGE_NEW, message);
    }

    /**
     * 处理离线消息获取的事件
     * @param message    离线消息
     */
    public void sendOfflineMessageEvent(JXMessage message) {
        publishMessageEvent(Event.MESSAGE_OFFLINE, message);
    }

    /**
     * 处理消息投递的事件
     *
     * @param message    消息
     */
    public void sendMessageDeliveriedEvent(JXMessage message) {
        publishMessageEvent(Event.MESSAGE_DELIVERIED, message);
    }

    /**
     * 处理消息阅读的事件
     *
     * @param message    消息
     */
    public void sendMessageDisplayedEvent(JXMessage message) {
        publishMessageEvent(Event.MESSAGE_DISPLAYED, message);
    }

    /**
     * 处理阅后即焚的事件
     */
    public void sendMessageBurnedEvent(JXMessage message) {
        publishMessageEvent(Event.MESSAGE_BURNED, message);
    }

    /**
     * 消息推送到达
     * @param message    消息
     */
    public void sendMessagePushEvent(JXMessage message) { publishMessageEvent(Event.MESSAGE_PUSH, message); }

    /**
     * 撤回消息
     *
     * @param message    消息
     */
    public void sendMessageRevokeEvent(JXMessage message) { publishMessageEvent(Event.MESSAGE_REVOKE, message); }
}
