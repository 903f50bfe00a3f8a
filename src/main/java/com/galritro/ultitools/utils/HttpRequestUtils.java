package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;

import org.jetbrains.annotations.ApiStatus;

/**
 * Where UltiTools reaches UltiCloud: the device login, the agent socket and the module catalogue
 * all live under the one API URL set in config.yml.
 */
@ApiStatus.Internal
public final class HttpRequestUtils {

    /** The config.yml key of the UltiCloud API base URL. */
    static final String API_URL_KEY = "ulticloud.api-url";

    private HttpRequestUtils() {
    }

    /** The configured UltiCloud API base URL as written; null or blank when none is set. */
    public static String getBaseUrl() {
        UltiTools plugin = UltiTools.getInstance();
        // getString gives null for an absent key and the text unchanged otherwise, so callers must
        // test for blank themselves.
        return plugin == null ? null : plugin.getConfig().getString(API_URL_KEY);
    }
}
