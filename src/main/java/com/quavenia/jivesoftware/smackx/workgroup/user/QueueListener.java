package com.quavenia.jivesoftware.smackx.workgroup.user;

/**
 * Used to listen for workgroup queue events.
 *
 */
public interface QueueListener {



    public void joinedQueue();

    public void departedQueue();

    /**
     * Unlike WorkGroupQueueListener, these callbacks carry no workgroup jid.
     */
    public void queuePositionUpdated(int position);

    public void queueWaitTimeUpdated(int waitTime);
}
