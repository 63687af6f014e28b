/*
 * Keeps app-wide settings in a single process-wide instance, with an in-memory string cache in
 * front of PreferenceUtil storage. The static context, set through setContext, is shared by every
 * accessor and decides whether storage is used at all: without it, getters return built-in
 * defaults and setters update only the cache. Each getter looks in the cache first, then reads
 * storage with the same default, caches that result as a string and parses it back on later calls.
 * Server protocol, address and port skip the cache and come from ConfigXmlParser on every call.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;

import com.quavenia.im.util.ConfigXmlParser;
import com.quavenia.im.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public final class AppSettings {

    /**
     * Static and shared by every accessor. It stays null until setContext runs, and until then
     * each getter returns its hard-coded default and each setter changes only the cache.
     */
    private static Context appContext;

    private static AppSettings instance;

    /**
     * Keys are the same names used in storage. Values are strings, so int settings go through
     * String.valueOf when written and Integer.parseInt when read.
     */
    private Map<String, String> cache = new HashMap<>();

    /**
     * Only stores the reference. Values already in the cache are not reloaded when the context is
     * set or replaced later.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    private AppSettings() {
    }

    /**
     * Synchronized, so several threads making the first call still create a single instance.
     */
    public synchronized static AppSettings getInstance() {
        if(instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Static and uncached. It asks ConfigXmlParser for the config on every call, passing the
     * stored context, which is null until setContext runs.
     */
    public static String getServerProtocol() {
        ConfigXmlParser.InnerConfig appInfo = ConfigXmlParser.getConfig(appContext);
        return appInfo.protocol;
    }

    public static String getServerAddress() {
        ConfigXmlParser.InnerConfig appInfo = ConfigXmlParser.getConfig(appContext);
        return appInfo.address;
    }

    public static int getServerPort() {
        ConfigXmlParser.InnerConfig appInfo = ConfigXmlParser.getConfig(appContext);
        return appInfo.port;
    }


    /**
     * Stored as 1 for on and 0 for off, with default 0. With no context it returns false without
     * caching anything, so a call made after setContext still reads storage.
     */
    public final boolean isDebugMode() {
        int isDebug;
        String isDebugString = cache.get("debug_mode");
        if(isDebugString == null) {
            if(appContext == null) {
                return false;
            }
            isDebug = PreferenceUtil.getInt(appContext, "debug_mode", 0);
            // Caching whatever storage returned, the default included, means each key is read from
            // storage at most once while the context is set.
            cache.put("debug_mode", String.valueOf(isDebug));
        } else {
            isDebug = Integer.parseInt(isDebugString);
        }
        return 1 == isDebug;
    }

    /**
     * The cache is written before the context check, so the new value is visible to getters at
     * once even when it cannot be saved.
     */
    public final void setDebugMode(boolean isDebug) {
        int debugMode = isDebug ? 1 : 0;
        cache.put("debug_mode", String.valueOf(debugMode));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "debug_mode", debugMode);
    }

    /**
     * Uses an inverted encoding: 0 means true and 1 means false, with default 1, so an unset key
     * reads as false. For example, setAddFriendPolicy(true) stores 0, and this then returns 0 ==
     * 0, which is true.
     */
    public final boolean isAddFriendPolicy() {
        int flag;
        String cacheValue =cache.get("add_friend_policy");
        if(cacheValue == null) {
            if(appContext == null) {
                return false;
            }
            flag = PreferenceUtil.getInt(appContext, "add_friend_policy", 1);
            cache.put("add_friend_policy", String.valueOf(flag));
        } else {
            flag = Integer.parseInt(cacheValue);
        }
        return flag == 0;
    }

    public final void setAddFriendPolicy(boolean isFriendPolicy) {
        int policy = isFriendPolicy ? 0 : 1;
        cache.put("add_friend_policy", String.valueOf(policy));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "add_friend_policy", policy);
    }

    /**
     * Same inverted encoding as isAddFriendPolicy, with default 1, so it reads false until set to
     * true.
     */
    public final boolean isJoinPublicGroupChat() {
        int flag;
        String cacheValue =cache.get("join_public_group_chat");
        if(cacheValue == null) {
            if(appContext == null) {
                return false;
            }
            flag = PreferenceUtil.getInt(appContext, "join_public_group_chat", 1);
            cache.put("join_public_group_chat", String.valueOf(flag));
        } else {
            flag = Integer.parseInt(cacheValue);
        }
        return flag == 0;
    }

    public final void setJoinPublicGroupChat(boolean isJoinPublicGroupChat) {
        int flag = isJoinPublicGroupChat ? 0 : 1;
        cache.put("join_public_group_chat", String.valueOf(flag));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "join_public_group_chat", flag);
    }


    /**
     * Inverted encoding again: setInviteToJoinGroupChat(false) stores 1, and this then returns
     * false.
     */
    public final boolean isInviteToJoinGroupChat() {
        int flag;
        String cacheValue =cache.get("invite_to_join_group_chat");
        if(cacheValue == null) {
            if(appContext == null) {
                return false;
            }
            flag = PreferenceUtil.getInt(appContext, "invite_to_join_group_chat", 1);
            cache.put("invite_to_join_group_chat", String.valueOf(flag));
        } else {
            flag = Integer.parseInt(cacheValue);
        }
        return flag == 0;
    }

    public final void setInviteToJoinGroupChat(boolean isInviteToJoinGroupChat) {
        int flag= isInviteToJoinGroupChat ? 0 : 1;
        cache.put("invite_to_join_group_chat", String.valueOf(flag));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "invite_to_join_group_chat", flag);
    }

    /**
     * Returns null when nothing is cached and either there is no context or storage holds no
     * value. A null result is not cached, so storage is asked again on the next call.
     */
    public final String getLastLoginUsername() {
        String username = cache.get("last_login_username");
        if(username == null) {
            if(appContext == null) {
                return username;
            }
            username = PreferenceUtil.getString(appContext, "last_login_username", null);
            if(username != null) {
                cache.put("last_login_username", username);
            }
        }
        return username;
    }

    /**
     * The value goes into the cache unchanged. A null argument leaves a null entry, which the
     * getter treats as missing, so it falls back to storage.
     */
    public final void setLastLoginUsername(String username) {
        cache.put("last_login_username", username);
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "last_login_username", username);
    }

    /**
     * Same lookup as getLastLoginUsername: cache first, then storage with a null default, and only
     * non-null results are cached.
     */
    public final String getLastLoginPassword() {
        String pwd = cache.get("last_login_password");
        if(pwd == null) {
            if(appContext == null) {
                return pwd;
            }
            pwd = PreferenceUtil.getString(appContext, "last_login_password", null);
            if(pwd != null) {
                cache.put("last_login_password", pwd);
            }
        }
        return pwd;
    }

    public final void setLastLoginPassword(String pwd) {
        cache.put("last_login_password", pwd);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "last_login_password", pwd);
    }

    public final void setLoadMessageSize(int size) {
        cache.put("load_message_size", String.valueOf(size));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "load_message_size", size);
    }

    /**
     * Returns 20 both when there is no context and when storage has no value.
     */
    public final int getLoadMessageSize() {
        int size;
        String cacheValue = cache.get("load_message_size");
        if(cacheValue == null) {
            if(appContext == null) {
                return 20;
            }
            size = PreferenceUtil.getInt(appContext, "load_message_size", 20);
            cache.put("load_message_size", String.valueOf(size));
        } else {
            size = Integer.parseInt(cacheValue);
        }
        return size;
    }

    /**
     * Defaults to 10240 on both fallback paths. Its setter is package-private, so only code in
     * this package can change the value.
     */
    public final int getImageMaxSize() {
        int size;
        String cacheValue = cache.get("image_max_size");
        if(cacheValue == null) {
            if(appContext == null) {
                return 10240;
            }
            size = PreferenceUtil.getInt(appContext, "image_max_size", 10240);
            cache.put("image_max_size", String.valueOf(size));
        } else {
            size = Integer.parseInt(cacheValue);
        }
        return size;
    }

    final void setImageMaxSize(int size) {
        cache.put("image_max_size", String.valueOf(size));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "image_max_size", size);
    }

    /**
     * Returns a comma-separated list. With no context the default list is returned and nothing is
     * cached.
     */
    public final String getImageSuffix() {
        String suffix;
        String cacheValue = cache.get("image_suffix");
        if(cacheValue == null) {
            if(appContext == null) {
                return "jpg,png,gif,bmp";
            }
            suffix = PreferenceUtil.getString(appContext, "image_suffix", "jpg,png,gif,bmp");
            cache.put("image_suffix", String.valueOf(suffix));
        } else {
            suffix = cacheValue;
        }
        return suffix;
    }

    final void setImageSuffix(String suffix) {
        cache.put("image_suffix", suffix);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "image_suffix", suffix);
    }

    public final int getFileMaxSize() {
        int size;
        String cacheValue = cache.get("file_max_size");
        if(cacheValue == null) {
            if(appContext == null) {
                return 51200;
            }
            size = PreferenceUtil.getInt(appContext, "file_max_size", 51200);
            cache.put("file_max_size", String.valueOf(size));
        } else {
            size = Integer.parseInt(cacheValue);
        }
        return size;
    }

    final void setFileMaxSize(int size) {
        cache.put("file_max_size",String.valueOf(size));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "file_max_size", size);
    }

    /**
     * Same cache-then-storage lookup as getImageSuffix, but with a longer default list.
     */
    public final String getFileSuffix() {
        String suffix;
        String cacheValue = cache.get("file_suffix");
        if(cacheValue == null) {
            if(appContext == null) {
                return "jpg,gif,png, doc,docx,xls,xlsx,ppt,pptx,pdf,txt,zip,rar,jpg,gif,png,mp4,rm,avi,mov";
            }
            suffix = PreferenceUtil.getString(appContext, "file_suffix", "jpg,gif,png, doc,docx,xls,xlsx,ppt,pptx,pdf,txt,zip,rar,jpg,gif,png,mp4,rm,avi,mov");
            cache.put("file_suffix", String.valueOf(suffix));
        } else {
            suffix = cacheValue;
        }
        return suffix;
    }

    final void setFileSuffix(String suffix) {
        cache.put("file_suffix", suffix);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "file_suffix", suffix);
    }



    /**
     * Only the base address is stored and cached, and "/oss/upload" is appended on every return.
     * setOssUrl therefore takes the base alone: a stored base B comes back as B + "/oss/upload".
     */
    public final String getOssUploadUrl() {
        String url;
        String cacheValue = cache.get("gw_ossurl");
        if(cacheValue == null) {
            if(appContext == null) {
                return "https://upload.messaging.example";
            }
            url = PreferenceUtil.getString(appContext, "gw_ossurl", "https://upload.messaging.example");
            cache.put("gw_ossurl", String.valueOf(url));
        } else {
            url = cacheValue;
        }
        return url += "/oss/upload";
    }

    final void setOssUrl(String url) {
        cache.put("gw_ossurl", url);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "gw_ossurl", url);
    }

    /**
     * Same lookup pattern as the other suffix getters, with its own default list.
     */
    public final String getVoiceSuffix() {
        String suffix;
        String cacheValue = cache.get("voice_suffix");
        if(cacheValue == null) {
            if(appContext == null) {
                return "mp3,m4a,acc,amr,3gp";
            }
            suffix = PreferenceUtil.getString(appContext, "voice_suffix", "mp3,m4a,acc,amr,3gp");
            cache.put("voice_suffix", String.valueOf(suffix));
        } else {
            suffix = cacheValue;
        }
        return suffix;
    }

    final void setVoiceSuffix(String suffix) {
        cache.put("voice_suffix", suffix);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "voice_suffix", suffix);
    }

    final void setVoiceMaxSize(int size) {
        cache.put("voice_max_size", String.valueOf(size));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "voice_max_size", size);
    }

    /**
     * Defaults to 51200 on both fallback paths, like the file and video limits.
     */
    public final int getVoiceMaxSize() {
        int size;
        String cacheValue = cache.get("voice_max_size");
        if(cacheValue == null) {
            if(appContext == null) {
                return 51200;
            }
            size = PreferenceUtil.getInt(appContext, "voice_max_size", 51200);
            cache.put("voice_max_size", String.valueOf(size));
        } else {
            size = Integer.parseInt(cacheValue);
        }
        return size;
    }

    /**
     * Defaults to 60 on both fallback paths, and cached values are parsed back with
     * Integer.parseInt.
     */
    public final int getVoiceDuration() {
        int duration;
        String cacheValue = cache.get("voice_duration");
        if(cacheValue == null) {
            if(appContext == null) {
                return 60;
            }
            duration = PreferenceUtil.getInt(appContext, "voice_duration", 60);
            cache.put("voice_duration", String.valueOf(duration));
        } else {
            duration = Integer.parseInt(cacheValue);
        }
        return duration;
    }

    final void setVoiceDuration(int duration) {
        cache.put("voice_duration", String.valueOf(duration));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "voice_duration", duration);
    }

    public final String getVideoSuffix() {
        String suffix;
        String cacheValue = cache.get("video_suffix");
        if(cacheValue == null) {
            if(appContext == null) {
                return "mp4,3gp";
            }
            suffix = PreferenceUtil.getString(appContext, "video_suffix", "mp4,3gp");
            cache.put("video_suffix", String.valueOf(suffix));
        } else {
            suffix = cacheValue;
        }
        return suffix;
    }

    final void setVideoSuffix(String suffix) {
        cache.put("video_suffix", suffix);
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putString(appContext, "video_suffix", suffix);
    }

    /**
     * Same default of 60 as getVoiceDuration, kept under its own key.
     */
    public final int getVideoDuration() {
        int duration;
        String cacheValue = cache.get("video_duration");
        if(cacheValue == null) {
            if(appContext == null) {
                return 60;
            }
            duration = PreferenceUtil.getInt(appContext, "video_duration", 60);
            cache.put("video_duration", String.valueOf(duration));
        } else {
            duration = Integer.parseInt(cacheValue);
        }
        return duration;
    }

    final void setVideoDuration(int duration) {
        cache.put("video_duration", String.valueOf(duration));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "video_duration", duration);
    }

    public final int getVideoMaxSize() {
        int size;
        String cacheValue = cache.get("video_max_size");
        if(cacheValue == null) {
            if(appContext == null) {
                return 51200;
            }
            size = PreferenceUtil.getInt(appContext, "video_max_size", 51200);
            cache.put("video_max_size", String.valueOf(size));
        } else {
            size = Integer.parseInt(cacheValue);
        }
        return size;
    }

    final void setVideoMaxSize(int size) {
        cache.put("video_max_size", String.valueOf(size));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "video_max_size", size);
    }

    /**
     * Stores 1 for on and 0 for off, and the result is read back by isLoginAuto.
     */
    public final void setLoginAuto(boolean isAuto) {
        int flag = isAuto ? 1 : 0;
        cache.put("login_auto", String.valueOf(flag));
        if (appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "login_auto", flag);
    }

    /**
     * Unlike most flags here, this one defaults to true: it returns true with no context and reads
     * storage with default 1.
     */
    public final boolean isLoginAuto() {
        int flag;
        String cacheValue = cache.get("login_auto");
        if(cacheValue == null) {
            if(appContext == null) {
                return true;
            }
            flag = PreferenceUtil.getInt(appContext, "login_auto", 1);
            cache.put("login_auto", String.valueOf(flag));
        } else {
            flag = Integer.parseInt(cacheValue);
        }
        return 1 == flag;
    }

    /**
     * Stored as 1 or 0 with default 0, so it reads false until set.
     */
    public final boolean isAutoDeleteConversation() {
        int autoDelete;
        String cacheValue = cache.get("auto_delete_conversation");
        if(cacheValue == null) {
            if(appContext == null) {
                return  false;
            }
            autoDelete = PreferenceUtil.getInt(appContext, "auto_delete_conversation", 0);
            cache.put("auto_delete_conversation", String.valueOf(autoDelete));
        } else {
            autoDelete = Integer.parseInt(cacheValue);
        }
        return 1 == autoDelete;
    }

    public final void setAutoDeleteConversation(boolean autoDelete) {
        int flag = autoDelete ? 1 : 0;
        cache.put("auto_delete_conversation", String.valueOf(flag));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "auto_delete_conversation", flag);
    }

    /**
     * Stored as 1 or 0 with default 0; only a stored 1 reads as true.
     */
    public final boolean isMessageToStrangers() {
        int messageToStrangers;
        String cacheValue = cache.get("message_to_strangers");
        if(cacheValue == null) {
            if(appContext == null) {
                return  false;
            }
            messageToStrangers = PreferenceUtil.getInt(appContext, "message_to_strangers", 0);
            cache.put("message_to_strangers", String.valueOf(messageToStrangers));
        } else {
            messageToStrangers = Integer.parseInt(cacheValue);
        }
        return 1 == messageToStrangers;
    }

    public final void setMessageToStrangers(boolean isMessageToStrangers) {
        int flag = isMessageToStrangers ? 1 : 0;
        cache.put("message_to_strangers", String.valueOf(flag));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "message_to_strangers", flag);
    }

    /**
     * Defaults to true, like isLoginAuto: it returns true with no context and uses stored default
     * 1.
     */
    public final boolean isDeleteDateRemoved() {
        int deleteDateRemoved;
        String cacheValue = cache.get("delete_date_removed");
        if(cacheValue == null) {
            if(appContext == null) {
                return true;
            }
            deleteDateRemoved = PreferenceUtil.getInt(appContext, "delete_date_removed", 1);
            cache.put("delete_date_removed", String.valueOf(deleteDateRemoved));
        } else {
            deleteDateRemoved = Integer.parseInt(cacheValue);
        }
        return 1 == deleteDateRemoved;
    }

    public final void setDeleteDateRemoved(boolean isDeleteDateRemoved) {
        int flag = isDeleteDateRemoved ? 1 : 0;
        cache.put("delete_date_removed", String.valueOf(flag));
        if(appContext == null) {
            return;
        }
        PreferenceUtil.putInt(appContext, "delete_date_removed", flag);
    }
}
