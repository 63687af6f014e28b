/*
 * Holds chat configuration as a mutable bean, mostly numeric flags with built-in defaults, plus
 * two nested holders of per-role send permissions. Setters overwrite fields directly without
 * checks. The few readers turn flags into booleans, either by comparing with exactly 1 or by
 * testing bits of a mask. The nested limit objects are created with the bean and returned by
 * reference, so changes made through their setters change this config.
 */
package com.quavenia.im.chat.common.config;

public final class ChatConfig {
    /**
     * 1 means on. isTimeOutNotifyOpen tests for exactly 1, so any other value reads as off.
     */
    private int timeOutNotifyFlag = 0;

    private int timeOutInterval = 30;

    private int maxRoomNum = 100;

    private int maxRoomUsersNum = 30;

    private int agentAccessType = 1;

    private int satisfyNotifyFlag = 1;

    private int robotFlag = 1;

    private String agentHeadImg;

    /**
     * This field and the other boxed Integer fields below can be set to null. Readers that call
     * intValue on them, such as isVisitorSatisfyOpen and isPrepareMsgFlagOpen, would then throw
     * NullPointerException.
     */
    private Integer offlineReceptionFlag = 1;

    private Integer rbtAutoTransferNum = 100;

    private String recallMsg = "";

    private Integer visitorSatisfyFlag = 1;


    private Integer endSessionSatisfyFlag = 0;

    private Integer prepareFlag = 0;

    private Integer agentSendLimit = 7;

    /**
     * A bit mask read by isCustomerSendEmoticonEnable (bit value 1) and isCustomerSendFileEnable
     * (bit value 4). The default 0b101 equals 5, which sets both bits.
     */
    private Integer visitorSendLimit = 0b101;

    private Integer sessionForceCloseFlag = 0;

    private Integer orderEditClosed = 0;

    private Integer orderUploadFile = 0;

    private Integer orderAttachSize = 15;

    private AgentSendLimits agentSendLimits = new AgentSendLimits();

    private VisitorSendLimits visitorSendLimits = new VisitorSendLimits();

    private int agentMaxChats = 0;

    private boolean revokeMsg = false;

    private int ccOutsideMode;


    public final boolean isTimeOutNotifyOpen() {
        return this.timeOutNotifyFlag == 1;
    }

    public final void setTimeOutNotifyFlag(int timeOutNotifyFlag) {
        this.timeOutNotifyFlag = timeOutNotifyFlag;
    }

    public final int getTimeOutInterval() {
        return this.timeOutInterval;
    }

    public final void setTimeOutInterval(int timeOutInterval) {
        this.timeOutInterval = timeOutInterval;
    }

    public final void setMaxRoomNum(int maxRoomNum) {
        this.maxRoomNum = maxRoomNum;
    }

    public final void setMaxRoomUsersNum(int maxRoomUsersNum) {
        this.maxRoomUsersNum = maxRoomUsersNum;
    }

    public final void setAgentAccessType(int agentAccessType) {
        this.agentAccessType = agentAccessType;
    }

    public final void setSatisfyNotifyFlag(int satisfyNotifyFlag) {
        this.satisfyNotifyFlag = satisfyNotifyFlag;
    }

    public final void setRobotFlag(int robotFlag) {
        this.robotFlag = robotFlag;
    }

    public final String getAgentHeadImg() {
        return agentHeadImg;
    }

    public final void setAgentHeadImg(String agentHeadImg) {
        this.agentHeadImg = agentHeadImg;
    }

    public final void setOfflineReceptionFlag(Integer offlineReceptionFlag) {
        this.offlineReceptionFlag = offlineReceptionFlag;
    }

    public final void setRbtAutoTransferNum(Integer rbtAutoTransferNum) {
        this.rbtAutoTransferNum = rbtAutoTransferNum;
    }

    public final void setRecallMsg(String recallMsg) {
        this.recallMsg = recallMsg;
    }

    public final void setVisitorSatisfyFlag(Integer visitorSatisfyFlag) {
        this.visitorSatisfyFlag = visitorSatisfyFlag;
    }

    /**
     * True only for exactly 1. If the field was set to null, unboxing it here throws.
     */
    public final boolean isVisitorSatisfyOpen() {
        return this.visitorSatisfyFlag.intValue() == 1;
    }

    public final void setEndSessionSatisfyFlag(Integer endSessionSatisfyFlag) {
        this.endSessionSatisfyFlag = endSessionSatisfyFlag;
    }


    public final void setPrepareFlag(Integer prepareFlag) {
        this.prepareFlag = prepareFlag;
    }

    /**
     * True only when prepareFlag is exactly 1; the default 0 reads as false.
     */
    public final boolean isPrepareMsgFlagOpen() {
        return this.prepareFlag.intValue() == 1;
    }

    public final void setAgentSendLimit(Integer agentSendLimit) {
        this.agentSendLimit = agentSendLimit;
    }

    public final void setVisitorSendLimit(Integer visitorSendLimit) {
        this.visitorSendLimit = visitorSendLimit;
    }

    /**
     * Tests only the lowest bit: 5 & 1 is 1, so true; 4 & 1 is 0, so false. Other bits, such as
     * value 2, have no effect here.
     */
    public final boolean isCustomerSendEmoticonEnable() {
        return (this.visitorSendLimit.intValue() & 1) == 1;
    }

    /**
     * Tests bit value 4: 5 & 4 is 4, so true; 3 & 4 is 0, so false.
     */
    public final boolean isCustomerSendFileEnable() {
        return (this.visitorSendLimit.intValue() & 4) == 4;
    }

    public final void setSessionForceCloseFlag(Integer sessionForceCloseFlag) {
        this.sessionForceCloseFlag = sessionForceCloseFlag;
    }

    public final void setOrderEditClosed(Integer orderEditClosed) {
        this.orderEditClosed = orderEditClosed;
    }

    public final void setOrderUploadFile(Integer orderUploadFile) {
        this.orderUploadFile = orderUploadFile;
    }

    public final void setOrderAttachSize(Integer orderAttachSize) {
        this.orderAttachSize = orderAttachSize;
    }

    /**
     * Returns the live nested object, so its setters change this ChatConfig directly.
     */
    public final AgentSendLimits getAgentSendLimits() {
        return agentSendLimits;
    }

    public final VisitorSendLimits getVisitorSendLimits() {
        return visitorSendLimits;
    }

    public final void setAgentMaxChats(int agentMaxChats) {
        this.agentMaxChats = agentMaxChats;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing ChatConfig. Permissions
     * are kept as the strings "true" or "false": emotion, cut and file default to "true", and
     * audio and video to "false". Getters return the raw string without parsing it.
     */
    public final class VisitorSendLimits {
        String canEmotion = "true";
        String canCut = "true";
        String canFile = "true";
        String canAudio = "false";
        String canVideo = "false";

        public final void setCanEmotion(String canEmotion) {
            this.canEmotion = canEmotion;
        }

        public final void setCanCut(String canCut) {
            this.canCut = canCut;
        }

        public final void setCanFile(String canFile) {
            this.canFile = canFile;
        }

        public final String getCanAudio() {
            return this.canAudio;
        }

        public final void setCanAudio(String canAudio) {
            this.canAudio = canAudio;
        }

        public final String getCanVideo() {
            return this.canVideo;
        }

        public final void setCanVideo(String canVideo) {
            this.canVideo = canVideo;
        }
    }

    /**
     * Same string fields and defaults as VisitorSendLimits, but with setters only.
     */
    public final class AgentSendLimits {
        String canEmotion = "true";
        String canCut = "true";
        String canFile = "true";
        String canAudio = "false";
        String canVideo = "false";

        public final void setCanEmotion(String canEmotion) {
            this.canEmotion = canEmotion;
        }

        public final void setCanCut(String canCut) {
            this.canCut = canCut;
        }

        public final void setCanFile(String canFile) {
            this.canFile = canFile;
        }

        public final void setCanAudio(String canAudio) {
            this.canAudio = canAudio;
        }

        public final void setCanVideo(String canVideo) {
            this.canVideo = canVideo;
        }
    }

    public final void setRevokeMsg(boolean revokeMsg) {
        this.revokeMsg = revokeMsg;
    }

    public final void setCcOutsideMode(int ccOutsideMode) {
        this.ccOutsideMode = ccOutsideMode;
    }
}
