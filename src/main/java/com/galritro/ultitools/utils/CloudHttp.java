package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP transport for UltiCloud API calls, under the same constraints as the catalogue GETs:
 * a 10 s connect timeout, a 15 s read timeout, no redirect following and a 4 MiB answer ceiling.
 * It never throws: every non-answer collapses into an {@link Outcome}.
 *
 * <p>The base URL and the answer ceiling are the catalogue's ({@link CatalogueHttp#baseUrl()}, the
 * one {@code ulticloud.api-url}); with none configured no request is formed. All calls block.
 */
final class CloudHttp {

    /** Milliseconds allowed to establish the connection. */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** Milliseconds allowed between reads of the API answer. */
    private static final int READ_TIMEOUT_MS = 15000;

    private CloudHttp() {
    }

    /** How a request ended. */
    enum Outcome {
        /** An answer arrived, whatever its status. */
        OK,
        /** No API URL is configured: no request can be formed. */
        NOT_CONFIGURED,
        /** Connect failed, timed out, or the answer could not be read whole. */
        IO_ERROR
    }

    /** An exchange outcome: the outcome plus the status, Retry-After and body when answered. */
    static final class Response {

        private final Outcome outcome;
        private final int status;
        private final long retryAfterSeconds;
        private final String body;

        private Response(Outcome outcome, int status, long retryAfterSeconds, String body) {
            this.outcome = outcome;
            this.status = status;
            this.retryAfterSeconds = retryAfterSeconds;
            this.body = body;
        }

        Outcome outcome() {
            return outcome;
        }

        /** The HTTP status, or {@code -1} when no answer arrived. */
        int status() {
            return status;
        }

        /** The {@code Retry-After} header in whole seconds, or {@code -1} when absent or below 1. */
        long retryAfterSeconds() {
            return retryAfterSeconds;
        }

        /** The UTF-8 body, error answers included, or {@code null} when none arrived. */
        String body() {
            return body;
        }
    }

    /**
     * One JSON POST to the API URL plus {@code path}.
     *
     * @param bearerOrNull a credential sent as {@code Authorization: Bearer}, or null for none
     */
    static Response postJson(String path, JsonObject body, String bearerOrNull) {
        String base = CatalogueHttp.baseUrl();
        // With no base URL, no connection is opened.
        if (base == null) {
            return new Response(Outcome.NOT_CONFIGURED, -1, -1L, null);
        }
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws here and is caught below as IO_ERROR.
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            // With redirects off, a 3xx comes back as an OK outcome carrying its own status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (bearerOrNull != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerOrNull);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // The length is fixed up front, so Content-Length is sent and the body is streamed
            // without buffering.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // Error statuses are returned here too, not thrown, so a 4xx or 5xx still reaches the
            // caller with its body.
            int status = connection.getResponseCode();
            String text = CatalogueHttp.readBody(connection, status);
            // If the body could not be read whole, or was over the ceiling, the status is dropped
            // as well.
            if (text == null) {
                return new Response(Outcome.IO_ERROR, -1, -1L, null);
            }
            return new Response(Outcome.OK, status,
                    retryAfter(connection.getHeaderField("Retry-After")), text);
        } catch (IOException | RuntimeException ignored) {
            // Failure-swallowing: callers must never see a transport error.
            return new Response(Outcome.IO_ERROR, -1, -1L, null);
        } finally {
            if (connection != null) {
                // The connection is always disconnected, whichever way the call ended.
                connection.disconnect();
            }
        }
    }

    /** A whole number of seconds of at least 1; anything else, an HTTP date included, is -1. */
    private static long retryAfter(String raw) {
        // At most 18 digits, so parseLong cannot overflow. For example, "120" gives 120, while
        // "0", "-5" and an HTTP date give -1.
        if (raw == null || !raw.trim().matches("[0-9]{1,18}")) {
            return -1L;
        }
        long seconds = Long.parseLong(raw.trim());
        return seconds >= 1 ? seconds : -1L;
    }
}
