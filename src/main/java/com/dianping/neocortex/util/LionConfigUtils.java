/*
 * Reads typed settings from the Lion ConfigCache and logs failures instead of throwing them. Every
 * getter catches LionException; the overloads that take a default return it only in the cases
 * noted on each.
 */
package com.dianping.neocortex.util;

import com.dianping.avatar.log.AvatarLogger;
import com.dianping.avatar.log.AvatarLoggerFactory;
import com.dianping.lion.client.ConfigCache;
import com.dianping.lion.client.LionException;

/**
 * 查询Lion配置文件
 *
 */
public final class LionConfigUtils {

    private static final AvatarLogger LOGGER = AvatarLoggerFactory.getLogger(LionConfigUtils.class);

    private LionConfigUtils() {
        super();
    }

    /**
     * Returns null both when the key is missing, which is logged as not found, and when the lookup
     * throws, so callers cannot tell the two apart.
     */
    public static String getProperty(String key) {
        String configVal = null;
        try {
            configVal = ConfigCache.getInstance().getProperty(key);
            if (configVal != null) {
                return configVal;
            }
            LOGGER.error("config[key=" + key + "] not found in config server[lion].");
        } catch (LionException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return configVal;
    }

    public static int getIntProperty(String key) {
        return getIntProperty(key, 0);
    }

    /**
     * defaultValue is used only when the lookup throws; otherwise the cache's int is returned as
     * is.
     */
    public static int getIntProperty(String key, int defaultValue){
        try {
            return ConfigCache.getInstance().getIntProperty(key);
        } catch (LionException e) {
            LOGGER.error(e.getMessage(), e);
            return defaultValue;
        }
    }

    public static boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        try {
            Boolean value = ConfigCache.getInstance().getBooleanProperty(key);
            // A missing (null) value yields false, not defaultValue; the default applies only when
            // the lookup throws.
            return value != null && value.equals(Boolean.TRUE);
        } catch (LionException e) {
            LOGGER.error(e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Falls back to defaultValue whenever getProperty gives null, which covers both a missing key
     * and a failed lookup.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

}
