package com.quavenia.jivesoftware.smackx.workgroup.user;

/**
 * Used to listen for workgroup queue events.
 *
 */
public interface WorkGroupQueueListener {

     void joinedQueue(String workgroupJid);

     /**
      * Called with the sender of a depart-queue message.
      */
     void departedQueue(String workgroupJid);

     void queuePositionUpdated(String workgroupJid, int position);

     void queueWaitTimeUpdated(String workgroupJid, int waitTime);
}
