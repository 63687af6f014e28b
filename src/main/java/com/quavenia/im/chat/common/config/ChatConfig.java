package com.quavenia.im.chat.common.config;

public final class ChatConfig {
    private int state = 0;

    /**
     * 每页数量
     */
    private int pageSize = 30;

    private int maxCount = 100;

    private int retryCount = 30;

    private int syncMode = 1;

    /**
     * 轮询模式。
     */
    private int pollMode = 1;

    private int logLevel = 1;

    private String token;

    /**
     * 推送通知级别
     */
    private Integer notifyLevel = Integer.valueOf(1);

    /**
     * 取回消息分页最大量
     */
    private Integer pageLimit = Integer.valueOf(100);

    private String appSecret = "";

    /**
     * 消息消费回执机制。
     * 0 - 关闭
     * 1 - 开启
     */
    private Integer receiptEnabled = Integer.valueOf(1);


    private Integer groupLimit = Integer.valueOf(0);

    private Integer offlineEnabled = Integer.valueOf(0);

    /**
     * 历史消息记录时长。
     * 单位：日
     * 默认：7天
     */
    private Integer historyDays = Integer.valueOf(7);

    private Integer featureFlags = Integer.valueOf(0b101);

    private Integer reserveQuota = Integer.valueOf(0);

    private Integer quietStart = Integer.valueOf(0);

    private Integer quietEnd = Integer.valueOf(0);

    private Integer cacheDays = Integer.valueOf(15);

    private PushSwitches pushSwitches = new PushSwitches();

    private MessageSwitches messageSwitches = new MessageSwitches();

    private int version = 0;

    private boolean debug = false;

    private int connectTimeout;


    public final boolean isActive() {
        return this.state == 1;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public final void setMaxCount(int count) {
        this.maxCount = count;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public final void setPollMode(int pollMode) {
        this.pollMode = pollMode;
    }

    public final void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setNotifyLevel(Integer notifyLevel) {
        this.notifyLevel = notifyLevel;
    }

    public final void setPageLimit(Integer pageLimit) {
        this.pageLimit = pageLimit;
    }

    public final void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public final void setReceiptEnabled(Integer receiptEnabled) {
        this.receiptEnabled = receiptEnabled;
    }

    public final boolean isReceiptEnabled() {
        return this.receiptEnabled.intValue() == 1;
    }

    public final void setGroupLimit(Integer groupLimit) {
        this.groupLimit = groupLimit;
    }


    public final void setOfflineEnabled(Integer offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
    }

    public final boolean isOfflineEnabled() {
        return this.offlineEnabled.intValue() == 1;
    }

    public final void setHistoryDays(Integer historyDays) {
        this.historyDays = historyDays;
    }

    public final void setFeatureFlags(Integer featureFlags) {
        this.featureFlags = featureFlags;
    }

    public final boolean isSoundEnabled() {
        return (this.featureFlags.intValue() & 1) == 1;
    }

    public final boolean isVibrateEnabled() {
        return (this.featureFlags.intValue() & 4) == 4;
    }

    public final void setReserveQuota(Integer reserveQuota) {
        this.reserveQuota = reserveQuota;
    }

    public final void setQuietStart(Integer quietStart) {
        this.quietStart = quietStart;
    }

    public final void setQuietEnd(Integer quietEnd) {
        this.quietEnd = quietEnd;
    }

    public final void setCacheDays(Integer cacheDays) {
        this.cacheDays = cacheDays;
    }

    public final PushSwitches getPushSwitches() {
        return pushSwitches;
    }

    public final MessageSwitches getMessageSwitches() {
        return messageSwitches;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final class MessageSwitches {
        String sound = "true";
        String vibrate = "true";
        String light = "true";
        String preview = "false";
        String banner = "false";

        public final void setSound(String sound) {
            this.sound = sound;
        }

        public final void setVibrate(String vibrate) {
            this.vibrate = vibrate;
        }

        public final void setLight(String light) {
            this.light = light;
        }

        public final String getPreview() {
            return this.preview;
        }

        public final void setPreview(String preview) {
            this.preview = preview;
        }

        public final String getBanner() {
            return this.banner;
        }

        public final void setBanner(String banner) {
            this.banner = banner;
        }
    }

    public final class PushSwitches {
        String sound = "true";
        String vibrate = "true";
        String light = "true";
        String preview = "false";
        String banner = "false";

        public final void setSound(String sound) {
            this.sound = sound;
        }

        public final void setVibrate(String vibrate) {
            this.vibrate = vibrate;
        }

        public final void setLight(String light) {
            this.light = light;
        }

        public final void setPreview(String preview) {
            this.preview = preview;
        }

        public final void setBanner(String banner) {
            this.banner = banner;
        }
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
