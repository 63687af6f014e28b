/*
 * Stores per-user flags in a preference file named after the current session's username, behind a
 * string cache that holds one user's values at a time. Every accessor first calls
 * getUserPreferences. It reads the current username from JXEntityFactory, clears the cache when
 * the user has changed and opens that user's preferences. When there is no current user or no
 * context, getters return false and setters do nothing. Flags are saved as 1 or 0 and cached as
 * strings.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public final class UserSettings {

    private static Context appContext;

    private static UserSettings instance;

    private Map<String, String> cache = new HashMap<>();

    /**
     * The username whose values are currently cached. getUserPreferences compares against it to
     * detect a change of user.
     */
    private String cacheUser;

    private UserSettings() {
    }

    public static void setContext(Context context) {
        appContext = context;
    }


    public synchronized static UserSettings getInstance() {
        if(instance == null) {
            instance = new UserSettings();
        }
        return instance;
    }

    /**
     * Every accessor must call this before touching the cache, because this is where stale entries
     * are dropped. The user check runs before the context check, so a change of user clears the
     * cache even when no context is set. For example, after user A reads delivery_required and
     * user B becomes current, the next call clears A's cached value before B's is read.
     */
    private SharedPreferences getUserPreferences() {
        String currentUser = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        if(currentUser == null) {
            return null;
        }
        if(!currentUser.equals(cacheUser)) {
            cache.clear();
            cacheUser = currentUser;
        }

        if(appContext == null) {
            return null;
        }

        // Mode 0 is Context.MODE_PRIVATE, and each username gets its own preference file.
        return appContext.getSharedPreferences(currentUser, 0);
    }



    public final boolean isDeliveryRequired() {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return false;
        }

        int isDeliveryRequired;
        String cacheValue = cache.get("delivery_required");
        if(cacheValue == null) {
            // No default is passed, so an unset key yields whatever getIntFromPrefs returns for
            // it. Only a result of 1 reads as true.
            isDeliveryRequired = PreferenceUtil.getIntFromPrefs(preferences, "delivery_required");
            cache.put("delivery_required", String.valueOf(isDeliveryRequired));
        } else {
            isDeliveryRequired = Integer.parseInt(cacheValue);
        }
        return 1 == isDeliveryRequired;
    }

    /**
     * Calls getUserPreferences before writing the cache, so a change of user clears old entries
     * first. With no current user nothing is cached or saved, unlike the AppSettings setters,
     * which always update the cache.
     */
    public final void setDeliveryRequired(boolean required) {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return;
        }
        int isRequired = required ? 1 : 0;
        cache.put("delivery_required", String.valueOf(isRequired));
        PreferenceUtil.putIntToPrefs(preferences, "delivery_required", isRequired);
    }

    /**
     * Same flow as isDeliveryRequired, under its own key.
     */
    public final boolean isDisplayRequired() {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return false;
        }

        int isDisplayRequired;
        String cacheValue = cache.get("display_required");
        if(cacheValue == null) {
            isDisplayRequired = PreferenceUtil.getIntFromPrefs(preferences, "display_required");
            cache.put("display_required", String.valueOf(isDisplayRequired));
        } else {
            isDisplayRequired = Integer.parseInt(cacheValue);
        }
        return 1 == isDisplayRequired;
    }

    public final void setDisplayRequired(boolean required) {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return;
        }
        int isRequired = required ? 1 : 0;
        cache.put("display_required", String.valueOf(isRequired));
        PreferenceUtil.putIntToPrefs(preferences, "display_required", isRequired);
    }

    /**
     * Same cache-then-preferences flow as isDeliveryRequired; only a stored 1 reads as true.
     */
    public final boolean isAllowSendDisplay() {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return false;
        }

        int isAllowSendDisplay;
        String cacheValue = cache.get("allow_send_display");
        if(cacheValue == null) {
            isAllowSendDisplay = PreferenceUtil.getIntFromPrefs(preferences, "allow_send_display");
            cache.put("allow_send_display", String.valueOf(isAllowSendDisplay));
        } else {
            isAllowSendDisplay = Integer.parseInt(cacheValue);
        }
        return 1 == isAllowSendDisplay;
    }

    /**
     * Like setDeliveryRequired, it is skipped entirely when there is no user or no context.
     */
    public final void setAllowSendDisplay(boolean allow) {
        SharedPreferences preferences = getUserPreferences();
        if(preferences == null) {
            return;
        }
        int isAllow = allow ? 1 : 0;
        cache.put("allow_send_display", String.valueOf(isAllow));
        PreferenceUtil.putIntToPrefs(preferences, "allow_send_display", isAllow);
    }
}
