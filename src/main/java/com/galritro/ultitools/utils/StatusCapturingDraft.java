package com.galritro.ultitools.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.IncompleteHandshakeException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.Handshakedata;

/**
 * A {@link Draft_6455} that records the HTTP status and response headers of the handshake
 * response into a sink before the usual handshake parsing runs.
 *
 * <p>When {@code Content-Length} makes the boundary known, a body of up to 8 KiB is captured as
 * well. This class only reports what it read; deciding on it is the caller's job.
 */
final class StatusCapturingDraft extends Draft_6455 {

    /** The one status that is not a rejection. */
    static final int SWITCHING_PROTOCOLS = 101;

    /** Largest response body that is captured. */
    private static final int MAX_BODY_BYTES = 8 * 1024;

    /** The status line and header block are searched for only within this many bytes. */
    private static final int MAX_HEAD_BYTES = 16 * 1024;

    private static final String HTTP_PREFIX = "HTTP/1.";

    private final AtomicReference<UpgradeRejection> sink;

    StatusCapturingDraft(AtomicReference<UpgradeRejection> sink) {
        this.sink = sink;
    }

    /** The slot this draft reports into. */
    AtomicReference<UpgradeRejection> sink() {
        return sink;
    }

    @Override
    public Handshakedata translateHandshake(ByteBuffer buf) throws InvalidHandshakeException {
        int awaitBytes = 0;
        try {
            // A duplicate so reading for the report does not move the position the superclass
            // parses from.
            awaitBytes = capture(buf.duplicate());
        } catch (RuntimeException ignored) {
            // Capturing is best effort: whatever it cannot read, the superclass still handles.
        }
        // Positive asks for that total byte count, -1 for an unknown amount more; 0 lets parsing
        // go on.
        if (awaitBytes != 0) {
            // Ask the framework to buffer more before parsing.
            throw awaitBytes > 0 ? new IncompleteHandshakeException(awaitBytes)
                    : new IncompleteHandshakeException();
        }
        return super.translateHandshake(buf);
    }

    @Override
    public Draft copyInstance() {
        // The framework copies the draft per connection; the copy must share the same sink or
        // reports are lost.
        return new StatusCapturingDraft(sink);
    }

    /**
     * Reads an HTTP/1.x response head from {@code view}, publishes what it found and reports
     * whether more bytes are needed before the parser may run.
     *
     * @return
     *         {@code 0} when the head was published or could not be read at all; a positive total
     *         byte count when the body is not complete yet, or {@code -1} when the head is not
     *         complete yet
     */
    private int capture(ByteBuffer view) {
        int available = view.remaining();
        // Copy at most the head limit plus the body limit.
        int length = Math.min(available, MAX_HEAD_BYTES + MAX_BODY_BYTES);
        byte[] bytes = new byte[length];
        view.get(bytes);
        int statusEnd = indexOf(bytes, 0, Math.min(length, MAX_HEAD_BYTES),
                new byte[]{'\r', '\n'});
        if (statusEnd < 0) {
            return 0;
        }
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
        int status = parseStatus(new String(bytes, 0, statusEnd, StandardCharsets.ISO_8859_1));
        if (status < 0) {
            return 0;
        }
        if (status == SWITCHING_PROTOCOLS) {
            // Not a rejection: only the status is recorded.
            sink.set(UpgradeRejection.statusOnly(SWITCHING_PROTOCOLS));
            return 0;
        }
        // Searching from statusEnd lets the status line's own CRLF begin the blank line when there
        // are no headers.
        int headEnd = indexOf(bytes, statusEnd, Math.min(length, MAX_HEAD_BYTES),
                new byte[]{'\r', '\n', '\r', '\n'});
        if (headEnd < 0) {
            // The status is published at once so a later failure still reports it, without
            // headers.
            sink.set(UpgradeRejection.parse(status, null, null));
            // The head may still be arriving; once the limit is reached, stop waiting.
            return available < MAX_HEAD_BYTES ? -1 : 0;
        }
        Map<String, String> headers = parseHeaders(
                new String(bytes, statusEnd + 2, headEnd - statusEnd - 2,
                        StandardCharsets.ISO_8859_1));
        int bodyStart = headEnd + 4;
        String body = null;
        long contentLength = contentLength(headers.get("content-length"));
        // A body over 8 KiB, or with no usable Content-Length, is not captured; only the head is
        // reported.
        if (contentLength > 0 && contentLength <= MAX_BODY_BYTES) {
            // The bytes past the head are fewer than announced; e.g. head ends at 200, length 500,
            // so 700 bytes are awaited.
            if (length - bodyStart < contentLength) {
                sink.set(UpgradeRejection.parse(status, headers, null));
                return bodyStart + (int) contentLength;
            }
            // Decoded as UTF-8, unlike the head, since it is the content the server sent.
            body = new String(bytes, bodyStart, (int) contentLength, StandardCharsets.UTF_8);
        }
        sink.set(UpgradeRejection.parse(status, headers, body));
        return 0;
    }

    private static int parseStatus(String statusLine) {
        if (!statusLine.startsWith(HTTP_PREFIX)) {
            return -1; // not HTTP at all: leave the report silent rather than invent a status
        }
        String[] parts = statusLine.split(" ", 3);
        // The status must be exactly three digits; "HTTP/1.1 OK" gives -1.
        if (parts.length < 2 || !parts[1].matches("\\d{3}")) {
            return -1;
        }
        return Integer.parseInt(parts[1]);
    }

    private static Map<String, String> parseHeaders(String block) {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : block.split("\r\n")) {
            int colon = line.indexOf(':');
            // A line without a colon, or starting with one, has no header name and is skipped.
            if (colon <= 0) {
                continue;
            }
            // Lower-cased so lookups such as "content-length" match any casing.
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (!headers.containsKey(name)) {
                // First occurrence wins.
                headers.put(name, line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** A digits-only {@code Content-Length}, or {@code -1} when it is absent or not 1 to 9 digits. */
    private static long contentLength(String raw) {
        if (raw == null || !raw.matches("\\d{1,9}")) {
            // {1,9} keeps the value inside int range.
            return -1;
        }
        return Long.parseLong(raw);
    }

    /** First index of {@code pattern} in {@code data} within {@code [from, to)}, or {@code -1}. */
    private static int indexOf(byte[] data, int from, int to, byte[] pattern) {
        // The last start tried leaves room for the whole pattern before to, so data is never read
        // past to.
        for (int i = from; i <= to - pattern.length; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }
}
