package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The parsed meaning of a typed upgrade / plan rejection.
 *
 * <p>Each rejection family is told apart by its {@code error.code}; for plan
 * rejections {@code details.reason} carries the finer reason. Every field comes from
 * whitelisted body fields or response headers and is validated against a strict
 * shape; a value that fails validation is dropped, and the free-text message is
 * stripped of ANSI sequences, control and formatting characters.
 */
final class UpgradeRejection {

    /** Largest body accepted before it reaches the JSON parser. */
    static final int MAX_BODY_CHARS = 8_192;

    /**
     * Tokens are limited to 64 characters with no spaces or markup, so they can be logged and
     * compared as they are.
     */
    private static final Pattern TOKEN = Pattern.compile("[0-9A-Za-z._:-]{1,64}");
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.+-]{1,32}");
    private static final Pattern TIMESTAMP = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})");
    private static final Pattern DIGITS = Pattern.compile("\\d{1,18}");
    private static final Pattern ANSI_SEQUENCE = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]");
    private static final int MAX_TIMESTAMP_CHARS = 40;
    private static final int MAX_MESSAGE_CHARS = 200;
    private static final int MAX_URL_CHARS = 200;
    private static final int MAX_PROTOCOLS = 16;
    private static final int MAX_PROTOCOL_VALUE = 1_000;
    private static final String MANAGE_DOMAIN = "galritro.com";
    private static final String HEADER_RETRY_AFTER = "retry-after";
    private static final String HEADER_PROTOCOL_SUPPORTED = "x-ulticloud-protocol-supported";

    private final int status;
    private final String code;
    private final String message;
    private final String requestId;
    private final String minFramework;
    private final List<Integer> supportedProtocols;
    private final long retryAfterSeconds;
    private final String planReason;
    private final String graceEndedAt;
    private final String manageUrl;

    private UpgradeRejection(Builder builder) {
        this.status = builder.status;
        this.code = builder.code;
        this.message = builder.message;
        this.requestId = builder.requestId;
        this.minFramework = builder.minFramework;
        // The builder list is copied, so the rejection cannot change afterwards.
        this.supportedProtocols = Collections.unmodifiableList(
                new ArrayList<Integer>(builder.supportedProtocols));
        this.retryAfterSeconds = builder.retryAfterSeconds;
        this.planReason = builder.planReason;
        this.graceEndedAt = builder.graceEndedAt;
        this.manageUrl = builder.manageUrl;
    }

    /** A rejection carrying no parseable envelope, only its status. */
    static UpgradeRejection statusOnly(int status) {
        Builder builder = new Builder();
        builder.status = status;
        return new UpgradeRejection(builder);
    }

    /**
     * Merge a rejection response. Body fields come first; the min-framework and
     * protocol-supported headers only fill in what the body left empty, and the
     * Retry-After header is always read.
     *
     * <p>Oversized bodies are skipped before parsing. A body that fails to parse
     * falls back to a status-only rejection instead of crashing an update.
     */
    static UpgradeRejection parse(int status, Map<String, String> headersLowerCase, String bodyOrNull) {
        Builder builder = new Builder();
        builder.status = status;

        try {
            readBody(builder, bodyOrNull);
        } catch (RuntimeException ignored) {
            // A fresh builder discards any fields read before the exception, so a half-parsed body
            // never mixes with later data.
            builder = new Builder();
            builder.status = status;
        }
        try {
            readHeaders(builder, headersLowerCase);
        } catch (RuntimeException ignored) {
            // Only Retry-After is reset here; fields the body or the headers already set are kept.
            builder.retryAfterSeconds = -1L;
        }
        return new UpgradeRejection(builder);
    }

    private static void readBody(Builder builder, String body) {
        // The size is checked before JsonParser runs, so an oversized body never costs parsing
        // work.
        if (body == null || body.isEmpty() || body.length() > MAX_BODY_CHARS) {
            return;
        }
        JsonElement root = JsonParser.parseString(body);
        if (root == null || !root.isJsonObject()) {
            return;
        }
        JsonObject error = object(root.getAsJsonObject(), "error");
        if (error == null) {
            return;
        }
        // Each field is validated on its own, so one bad value becomes null without discarding the
        // others.
        builder.code = token(string(error, "code"));
        builder.message = message(string(error, "message"));
        builder.requestId = token(string(error, "requestId"));
        JsonObject details = object(error, "details");
        if (details == null) {
            return;
        }
        builder.minFramework = version(string(details, "minFramework"));
        builder.supportedProtocols.addAll(protocols(details.get("supportedProtocols")));
        builder.planReason = token(string(details, "reason"));
        builder.graceEndedAt = timestamp(string(details, "graceEndedAt"));
        builder.manageUrl = manageUrl(string(details, "manageUrl"));
    }

    private static void readHeaders(Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        if (builder.minFramework == null) {
            // Header lookups need lower-case keys because the map is expected to be keyed in lower
            // case.
            builder.minFramework = version(
                    headers.get("X-UltiCloud-Min-Framework".toLowerCase(Locale.ROOT)));
        }
        if (builder.supportedProtocols.isEmpty()) {
            String raw = headers.get(HEADER_PROTOCOL_SUPPORTED);
            if (raw != null) {
                // The split stops at MAX_PROTOCOLS + 1 parts, so a long header never produces an
                // unbounded array; the size check caps what is kept at 16.
                for (String part : raw.split(",", MAX_PROTOCOLS + 1)) {
                    Integer value = protocolValue(part.trim());
                    if (value != null && builder.supportedProtocols.size() < MAX_PROTOCOLS) {
                        builder.supportedProtocols.add(value);
                    }
                }
            }
        }
        // A malformed or negative Retry-After is treated as absent (-1); an oversized
        // one is clamped to an hour.
        builder.retryAfterSeconds = retryAfter(headers.get(HEADER_RETRY_AFTER));
    }

    private static long retryAfter(String raw) {
        if (raw == null) {
            return -1;
        }
        String value = raw.trim();
        // Character.isDigit also accepts non-ASCII digits; signs, decimals and HTTP-date values
        // return -1.
        if (value.isEmpty() || !value.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        long max = 3_600;
        // Non-ASCII digits or more than 18 of them cannot be parsed safely: clamp to the cap.
        if (!DIGITS.matcher(value).matches()) {
            return max;
        }
        // For example, "7200" becomes 3600 and "30" stays 30.
        return Math.min(max, Long.parseLong(value));
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement e = parent.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String name) {
        if (parent == null) {
            return null;
        }
        JsonElement e = parent.get(name);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isString() ? p.getAsString() : null;
    }

    private static List<Integer> protocols(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e == null || !e.isJsonArray()) {
            return out;
        }
        JsonArray array = e.getAsJsonArray();
        for (JsonElement item : array) {
            if (out.size() >= MAX_PROTOCOLS) {
                break;
            }
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            try {
                // intValueExact throws on fractions or values outside int, so 2.5 or 1e20 is
                // skipped rather than truncated.
                int value = item.getAsBigDecimal().intValueExact();
                if (value >= 1 && value <= 99) {
                    out.add(value);
                }
            } catch (ArithmeticException | NumberFormatException ignored) {
                // One out-of-range value cannot poison the other valid protocols.
            }
        }
        return out;
    }

    private static Integer protocolValue(String raw) {
        if (raw == null || !raw.matches("\\d{1,4}")) {
            return null;
        }
        int value = Integer.parseInt(raw);
        return value >= 1 && value <= MAX_PROTOCOL_VALUE ? Integer.valueOf(value) : null;
    }

    private static String token(String raw) {
        return raw != null && TOKEN.matcher(raw).matches() ? raw : null;
    }

    private static String version(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        return VERSION.matcher(value).matches() ? value : null;
    }

    private static String timestamp(String raw) {
        return raw != null && raw.length() <= MAX_TIMESTAMP_CHARS
                && TIMESTAMP.matcher(raw).matches() ? raw : null;
    }

    /**
     * Discard ANSI sequences, control and formatting code points and Minecraft colour
     * markers from a server-owned message, capped at {@value #MAX_MESSAGE_CHARS} chars.
     */
    private static String message(String raw) {
        if (raw == null) {
            return null;
        }
        // ANSI sequences must go first; stripping only the ESC control char would leave text like
        // "[31m" in the message.
        raw = ANSI_SEQUENCE.matcher(raw).replaceAll("");
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), MAX_MESSAGE_CHARS + 1));
        // The cap counts kept characters, so dropped characters do not reduce the 200-character
        // budget.
        for (int i = 0; i < raw.length() && sb.length() < MAX_MESSAGE_CHARS; i++) {
            char c = raw.charAt(i);
            int type = Character.getType(c);
            if (Character.isISOControl(c) || type == Character.FORMAT || c == '\u00A7') {
                continue;
            }
            sb.append(c);
        }
        // Truncation can split a surrogate pair, so a dangling high surrogate is removed.
        if (sb.length() > 0 && Character.isHighSurrogate(sb.charAt(sb.length() - 1))) {
            sb.setLength(sb.length() - 1);
        }
        String value = sb.toString().trim();
        return value.isEmpty() ? null : value;
    }

    private static String manageUrl(String raw) {
        if (raw == null || raw.length() > MAX_URL_CHARS || !raw.startsWith("https://")) {
            return null;
        }
        // Any whitespace, control or format character rejects the whole URL instead of being
        // stripped.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || Character.isSpaceChar(c) || Character.getType(c) == Character.FORMAT) {
                return null;
            }
        }
        URI uri;
        try {
            uri = new URI(raw);
        } catch (URISyntaxException e) {
            return null;
        }
        String host = uri.getHost();
        // Only the studio's own non-credential HTTPS origin is trusted.
        if (!"https".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null) {
            return null;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        // The dot prefix makes "shop.galritro.com" match and "notultikits.com" fail.
        boolean ours = lower.equals(MANAGE_DOMAIN) || lower.endsWith("." + MANAGE_DOMAIN);
        return ours ? raw : null;
    }

    int status() {
        return status;
    }

    /** The validated error code token, or {@code null}. */
    String code() {
        return code;
    }

    String message() {
        return message;
    }

    String requestId() {
        return requestId;
    }

    String minFramework() {
        return minFramework;
    }

    List<Integer> supportedProtocols() {
        return supportedProtocols;
    }

    /** Server-directed wait in seconds, or -1 when absent/untrusted. */
    long retryAfterSeconds() {
        return retryAfterSeconds;
    }

    String planReason() {
        return planReason;
    }

    String graceEndedAt() {
        return graceEndedAt;
    }

    String manageUrl() {
        return manageUrl;
    }

    @Override
    public String toString() {
        // The message and URL are left out of toString.
        return "UpgradeRejection{status=" + status + ", code=" + code + ", requestId=" + requestId + '}';
    }

    private static final class Builder {
        private int status;
        private String code;
        private String message;
        private String requestId;
        private String minFramework;
        private final List<Integer> supportedProtocols = new ArrayList<>();
        /**
         * -1 means no usable Retry-After.
         */
        private long retryAfterSeconds = -1;
        private String planReason;
        private String graceEndedAt;
        private String manageUrl;
    }
}
