package com.galritro.ultitools.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one HTTP transport for the catalogue: the metadata reads of
 * {@link CatalogueClient} and the artifact fetch share the same constraints —
 * a 10 s connect timeout, a 15 s read timeout, no redirect following, no
 * request body. Redirects are never followed: the answer is reported and the
 * caller decides. The boundary never throws — breakage collapses into a value
 * the caller can handle.
 *
 * <p>{@link #baseUrl()} reuses {@link PluginInstallUtils}'s base URL with
 * trailing slashes trimmed. With no base URL the JSON path refuses up front —
 * no request is formed without a catalogue.
 *
 * <p>All calls block; no scheduling happens inside.
 */
final class CatalogueHttp {

    /** Milliseconds allowed to establish the connection. */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** Milliseconds allowed between reads of the API answer. */
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Largest accepted JSON response, in bytes, so that a misconfigured base URL
     * pointing at a large file cannot exhaust memory.
     */
    private static final int MAX_JSON_BYTES = 4 * 1024 * 1024;

    /** Copy chunk size for bodies. */
    private static final int CHUNK = 8192;

    private static final Logger LOGGER = Logger.getLogger(CatalogueHttp.class.getName());

    /** The optional download checksum header. */
    static final String SHA256_HEADER = "X-Content-SHA256";

    private CatalogueHttp() {}

    /**
     * How a request ended; the failure-swallowing contract never throws and
     * collapses every non-answer onto one of these.
     */
    enum Kind {
        /** A response was received within the ceiling, whatever its status. */
        OK,
        /**
         * No base URL is configured: no request can be formed.
         */
        NOT_CONFIGURED,
        /** Connect failed, timed out, the answer could not be read, or a body ended early. */
        IO_ERROR,
        /** A 3xx answer; redirects are never followed. */
        REDIRECT,
        /** The body exceeded the response ceiling; it was read no further. */
        OVERSIZE
    }

    /** A JSON exchange outcome: the kind plus the status and body when received. */
    static final class Json {

        private final Kind kind;
        private final int status;
        private final String body;

        private Json(Kind kind, int status, String body) {
            this.kind = kind;
            this.status = status;
            this.body = body;
        }

        Kind kind() {
            return kind;
        }

        /** The HTTP status, or {@code -1} when no answer arrived. */
        int status() {
            return status;
        }

        /** The UTF-8 body, or {@code null} when no body was kept. */
        String body() {
            return body;
        }
    }

    /**
     * An artifact download outcome. On a 2xx status the body has been copied to
     * disk; {@link #bytes()} is what landed there and {@link #sha256Hex()} its
     * hash, computed while copying so the caller need not re-read the file. The
     * optional SHA-256 header travels along unchecked. On a non-2xx status
     * nothing is written; an oversize or short body leaves its partial file
     * behind.
     */
    static final class Download {

        private final Kind kind;
        private final int status;
        private final long bytes;
        private final String sha256Hex;
        private final String headerSha256;

        private Download(Kind kind, int status, long bytes, String sha256Hex, String headerSha256) {
            this.kind = kind;
            this.status = status;
            this.bytes = bytes;
            this.sha256Hex = sha256Hex;
            this.headerSha256 = headerSha256;
        }

        Kind kind() {
            return kind;
        }

        /** The HTTP status when the request got past connect, else {@code -1}. */
        int status() {
            return status;
        }

        /** Bytes written to the target file. */
        long bytes() {
            return bytes;
        }

        /** Lower-case hex SHA-256 of the bytes written, or {@code null}. */
        String sha256Hex() {
            return sha256Hex;
        }

        /** The {@code X-Content-SHA256} header, or {@code null} when absent. */
        String headerSha256() {
            return headerSha256;
        }
    }

    /**
     * One JSON GET against the configured base URL plus the given path and
     * query. Never follows redirects and reads at most {@link #MAX_JSON_BYTES}
     * of the body; an oversized answer is reported as {@code OVERSIZE}, not as
     * an answer carrying half a body.
     */
    static Json getJson(String pathAndQuery) {
        String base = baseUrl();
        if (base == null) {
            return new Json(Kind.NOT_CONFIGURED, -1, null);
        }
        HttpURLConnection connection = null;
        try {
            connection = open(base + pathAndQuery);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (isRedirect(status)) {
                return new Json(Kind.REDIRECT, status, null);
            }
            // The body is read even for an error status, so callers can report it; error bodies
            // come from the error stream.
            String body = readBody(connection, status);
            // A null body means only that the size ceiling was hit; a missing stream gives ""
            // instead.
            if (body == null) {
                LOGGER.log(Level.WARNING, "Catalogue answer exceeded the "
                        + MAX_JSON_BYTES + "-byte limit and was discarded.");
                return new Json(Kind.OVERSIZE, status, null);
            }
            return new Json(Kind.OK, status, body);
        } catch (IOException | RuntimeException ignored) {
            // Failure-swallowing: callers must never see a transport error.
            return new Json(Kind.IO_ERROR, -1, null);
        } finally {
            disconnect(connection);
        }
    }

    /**
     * One artifact GET written to {@code target}. {@code maxBytes} is the hard
     * write ceiling: a longer body is cut there and reported as an oversize. A
     * body shorter than its declared length is reported as an I/O error. A
     * non-2xx status is reported as {@code OK} with that status and nothing
     * written.
     */
    static Download download(String url, Path target, long maxBytes) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // The header is read before the redirect and status checks, so it comes back with
            // every received answer.
            String header = connection.getHeaderField(SHA256_HEADER);
            if (isRedirect(status)) {
                return new Download(Kind.REDIRECT, status, 0L, null, header);
            }
            if (status < 200 || status > 299) {
                // An error body is read and thrown away, and no file is opened, so nothing is
                // written for a non-2xx status.
                drain(connection, status);
                return new Download(Kind.OK, status, 0L, null, header);
            }
            long declared = connection.getContentLengthLong();
            return copy(connection, target, maxBytes, header, declared);
        } catch (IOException | RuntimeException ignored) {
            return new Download(Kind.IO_ERROR, -1, 0L, null, null);
        } finally {
            disconnect(connection);
        }
    }

    /** Lower-case hex SHA-256 of {@code content}. */
    static String sha256Hex(byte[] content) {
        MessageDigest digest = digest();
        return hex(digest.digest(content));
    }

    /** Copy an OK-status body to the target, hashing while it lands. */
    private static Download copy(HttpURLConnection connection, Path target,
                                 long maxBytes, String header, long declared)
            throws IOException {
        MessageDigest digest = digest();
        long total = 0;
        boolean capped = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The chunk that crosses the ceiling is cut so that exactly maxBytes are written
                // and hashed; reading then stops and the file is kept as it is.
                if (total + read > maxBytes) {
                    int keep = (int) (maxBytes - total);
                    if (keep > 0) {
                        out.write(buffer, 0, keep);
                        digest.update(buffer, 0, keep);
                        total += keep;
                    }
                    capped = true;
                    break;
                }
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                total += read;
            }
        }
        String actual = hex(digest.digest());
        // A short body is judged only when the length was declared (above 0) and the ceiling was
        // not hit; an unknown length of -1 never counts as short.
        boolean shortBody = !capped && declared > 0 && total < declared;
        return new Download(capped ? Kind.OVERSIZE : (shortBody ? Kind.IO_ERROR : Kind.OK),
                200, total, actual, header);
    }

    /** Read an error body to exhaustion. */
    private static void drain(HttpURLConnection connection, int status) {
        // Only 4xx and 5xx answers have an error stream to drain; 1xx and 2xx-excluded statuses
        // are left alone.
        InputStream in = status >= 400 ? connection.getErrorStream() : null;
        if (in == null) {
            return;
        }
        try (InputStream stream = in) {
            byte[] buffer = new byte[CHUNK];
            while (stream.read(buffer) != -1) {
                // discard
            }
        } catch (IOException ignored) {
            // The outcome was already decided by the status line.
        }
    }

    /**
     * Open a connection with the connect/read timeouts, redirects off and
     * caches off. No authorization header is set.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are reported as REDIRECT, not followed, so a request cannot be carried off the
        // base URL without the caller seeing it.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /** Release the connection, if one was opened. */
    private static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static boolean isRedirect(int status) {
        return status >= 300 && status <= 399;
    }

    /**
     * Read the (already status-classified) body as UTF-8, or {@code null} when it
     * exceeds {@link #MAX_JSON_BYTES}. Error answers carry their bodies on the
     * error stream.
     */
    static String readBody(HttpURLConnection connection, int status)
            throws IOException {
        InputStream in = status >= 400
                ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The check runs before the write, so the buffer never grows beyond MAX_JSON_BYTES
                // (4 MiB); a body of exactly that size is still accepted.
                if (out.size() + read > MAX_JSON_BYTES) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The configured base URL with trailing slashes trimmed, or {@code null}
     * when none is set. Reads the same source {@link PluginInstallUtils}
     * installs from.
     */
    static String baseUrl() {
        String url = PluginInstallUtils.getBaseUrl();
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by the Java runtime", impossible);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Each byte gives two lower-case hex digits, high nibble first, so the result matches
            // the SHA256 pattern used by the client.
            hex.append(Character.forDigit((value >> 4) & 0xF, 16));
            hex.append(Character.forDigit(value & 0xF, 16));
        }
        return hex.toString();
    }
}
