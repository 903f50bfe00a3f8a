package com.galritro.ultitools.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The agent WebSocket URL derived from the configured API URL: the socket
 * lives at a fixed path under it.
 */
final class AgentEndpoint {

    static final String AGENT_PATH = "/v1/agent";

    private static final String SCHEME_SEPARATOR = "://";

    private AgentEndpoint() {
    }

    /**
     * The WebSocket endpoint for the configured API URL: {@code https} maps
     * to {@code wss}, {@code http} to {@code ws}. A schemeless address is
     * accepted and treated as secure.
     */
    static URI fromApiUrl(String apiUrl) {
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("The UltiCloud API URL is blank.");
        }
        String value = apiUrl.trim();
        String scheme;
        String rest;
        int separator = value.indexOf(SCHEME_SEPARATOR);
        // A schemeless address defaults to the secure scheme.
        if (separator < 0) {
            scheme = "wss";
            rest = value;
        } else {
            // The scheme match ignores case. Any other scheme, ws and wss included, is refused.
            String given = value.substring(0, separator).toLowerCase(Locale.ROOT);
            if ("https".equals(given)) {
                scheme = "wss";
            } else if ("http".equals(given)) {
                scheme = "ws";
            } else {
                throw new IllegalArgumentException(
                        "The UltiCloud API URL must use http or https.");
            }
            rest = value.substring(separator + SCHEME_SEPARATOR.length());
        }
        // Trailing slashes are removed so the agent path joins without a double slash.
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        final URI uri;
        try {
            uri = new URI(scheme + SCHEME_SEPARATOR + rest + AGENT_PATH);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("The UltiCloud API URL is not a valid URL.", e);
        }
        // A usable base URL has a host and no query, fragment or userinfo.
        if (uri.getHost() == null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("The UltiCloud API URL is not a valid URL.");
        }
        return uri;
    }
}
