package com.galritro.ultitools.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galritro.ultitools.UltiTools;

import java.util.logging.Level;

/**
 * The two device-login calls: {@code authorize} to start (which yields the
 * code the user enters) and {@code token} to poll until UltiCloud issues the
 * credential.
 *
 * <p>Backend-provided text is sanitised and truncated before it is handed to a
 * caller or logged, so a broken backend cannot fill the console with its own
 * text.
 */
class DeviceAuthorizationClient {

    /** Step 1 of the flow: asks for a device code and a user code. */
    static final String AUTHORIZE_PATH = "/v1/device/authorize";

    /** Step 2 of the flow: exchanged for a server credential. */
    static final String TOKEN_PATH = "/v1/device/token";

    static final int PROTOCOL_VERSION = 2;

    /** Polling interval handed out with every grant. */
    static final long DEFAULT_INTERVAL_SECONDS = 5L;

    /** Expiry handed out with every grant: ten minutes. */
    static final long DEFAULT_EXPIRES_IN_SECONDS = 600L;

    /** Max chars any backend-provided string reaches a caller or a log. */
    static final int MAX_BACKEND_TEXT = 200;

    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_TOO_MANY_REQUESTS = 429;
    private static final int STATUS_SERVER_ERROR = 500;

    /** Sanity ceiling on a backend {@code retryAfterSeconds}; anything larger is ignored. */
    private static final long MAX_RETRY_AFTER_SECONDS = 24 * 60 * 60;

    /**
     * Starts the device login.
     *
     * @param frameworkVersion this plugin's version, sent as metadata
     * @param suggestedNameOrNull optional suggested server name; omitted when null
     * @param legacyServerUuidOrNull optional legacy identifier; omitted unless it is a canonical UUID
     * @return the grant to display, or a failure to report
     */
    AuthorizeResult authorize(String frameworkVersion, String suggestedNameOrNull,
                              String legacyServerUuidOrNull) {
        JsonObject body = new JsonObject();
        body.addProperty("clientKind", "server");
        body.addProperty("framework", frameworkVersion);
        body.addProperty("protocol", PROTOCOL_VERSION);
        if (suggestedNameOrNull != null) {
            body.addProperty("suggestedName", suggestedNameOrNull);
        }
        String legacyServerUuid = LegacyServerId.canonical(legacyServerUuidOrNull);
        if (legacyServerUuid != null) {
            body.addProperty("legacyServerUuid", legacyServerUuid);
        }

        CloudHttp.Response response = CloudHttp.postJson(AUTHORIZE_PATH, body, null);
        if (response.outcome() == CloudHttp.Outcome.NOT_CONFIGURED) {
            return AuthorizeResult.failed("API URL not configured", -1);
        }
        if (response.outcome() == CloudHttp.Outcome.IO_ERROR) {
            return AuthorizeResult.failed("UltiCloud could not be reached", -1);
        }
        if (response.status() == STATUS_TOO_MANY_REQUESTS) {
            // Surface the backend's back-off: HTTP 429 here is a rate limit on
            // the flow itself.
            long wait = response.retryAfterSeconds();
            if (wait < 0) {
                // The Retry-After value from the response takes precedence; the body's
                // error.details.retryAfterSeconds is read only when that value is negative.
                wait = detailsRetryAfter(response.body());
            }
            // When the backend gave no back-off, the failure carries -1 and the message says only
            // "later"; a wait of 0 never occurs because both sources reject values below 1.
            return AuthorizeResult.failed(wait >= 0
                    ? "UltiCloud is limiting device-code requests; try again in " + wait + " seconds"
                    : "UltiCloud is limiting device-code requests; try again later", wait);
        }
        if (response.status() != 200) {
            return AuthorizeResult.failed(describeFailure(response), -1);
        }

        JsonObject data = dataObject(response.body());
        if (data == null) {
            return AuthorizeResult.failed("UltiCloud sent an unreadable device-code response", -1);
        }

        String deviceCode = string(data, "deviceCode");
        String userCode = string(data, "userCode");
        String verificationUri = string(data, "verificationUri");
        // Blankness is checked before sanitising, so a value made only of control characters
        // passes this check but becomes null after sanitise.
        if (isBlank(deviceCode) || isBlank(userCode) || isBlank(verificationUri)) {
            return AuthorizeResult.failed("UltiCloud sent an incomplete device-code response", -1);
        }
        String verificationUriComplete = string(data, "verificationUriComplete");

        // The deviceCode is passed through unsanitised because it is sent back verbatim when
        // polling; only the strings meant for display are cleaned and truncated.
        return AuthorizeResult.granted(new Grant(
                deviceCode,
                sanitise(userCode),
                sanitise(verificationUri),
                sanitise(isBlank(verificationUriComplete) ? verificationUri : verificationUriComplete),
                DEFAULT_EXPIRES_IN_SECONDS,
                DEFAULT_INTERVAL_SECONDS));
    }

    /**
     * Polls once.
     */
    PollResult pollToken(String deviceCode) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", deviceCode);

        CloudHttp.Response response = CloudHttp.postJson(TOKEN_PATH, body, null);
        // Both NOT_CONFIGURED and IO_ERROR land here and keep the loop polling, whereas authorize
        // reports them as failures.
        if (response.outcome() != CloudHttp.Outcome.OK) {
            // Not configured / unreachable: try again next tick.
            return PollResult.transientFailure(-1);
        }

        int status = response.status();
        if (status == 200) {
            return readGrant(response.body());
        }
        // A 429 keeps the loop alive with the backend's back-off; the body is
        // not consulted.
        if (status == STATUS_TOO_MANY_REQUESTS) {
            return PollResult.transientFailure(response.retryAfterSeconds());
        }
        // 5xx is transient whether or not a parseable error body came with it.
        if (status >= STATUS_SERVER_ERROR) {
            return PollResult.transientFailure(-1);
        }

        JsonObject error = errorObject(response.body());
        String code = error == null ? null : string(error, "code");
        // A 400 with no readable error code is treated as transient; any other 4xx without a code
        // stops the flow with a synthetic "http_NNN" code.
        if (code == null) {
            return status == STATUS_BAD_REQUEST
                    ? PollResult.transientFailure(-1)
                    : PollResult.rejected("http_" + status,
                    "UltiCloud answered HTTP " + status);
        }
        // The four standard device-flow codes are recognised only on a 400; on any other status
        // they fall through as plain rejections.
        if (status == STATUS_BAD_REQUEST) {
            switch (code) {
                case "authorization_pending":
                    return PollResult.of(PollResult.Kind.PENDING);
                case "slow_down":
                    return PollResult.of(PollResult.Kind.SLOW_DOWN);
                case "expired_token":
                    return PollResult.of(PollResult.Kind.EXPIRED);
                case "access_denied":
                    return PollResult.of(PollResult.Kind.DENIED);
                default:
                    break;
            }
        }
        // The code arrives from the backend, so it is treated like every
        // other backend-provided string.
        String safeCode = sanitise(code);
        // A code made only of whitespace or control characters sanitises to null and is reported
        // as "unknown".
        return PollResult.rejected(safeCode == null ? "unknown" : safeCode,
                sanitise(string(error, "message")));
    }

    /**
     * Reads {@code error.details.retryAfterSeconds} as a positive whole number
     * of seconds. Anything else (absent, non-numeric, fractional, zero, or
     * above the ceiling) yields {@code -1}.
     */
    private static long detailsRetryAfter(String body) {
        JsonObject error = errorObject(body);
        JsonElement details = error == null ? null : error.get("details");
        JsonElement value = details != null && details.isJsonObject()
                ? details.getAsJsonObject().get("retryAfterSeconds") : null;
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return -1;
        }
        try {
            // longValueExact throws on a fractional value such as 2.5 and on values beyond the
            // long range, so both yield -1 rather than being rounded.
            long seconds = value.getAsBigDecimal().longValueExact();
            // The range is 1 to 86400 inclusive, so 0 and 86401 are both ignored.
            return seconds >= 1 && seconds <= MAX_RETRY_AFTER_SECONDS ? seconds : -1;
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Every defect in a 200 body is reported as transient rather than rejected, so polling
     * continues until the grant expires or a good credential arrives.
     */
    private static PollResult readGrant(String responseBody) {
        JsonObject data = dataObject(responseBody);
        if (data == null) {
            // Keep polling rather than stopping. Log the cause (never the
            // body) so a broken response is diagnosable instead of silently
            // looping.
            warnUnusableGrant("the response is not a {data: {...}} JSON object");
            return PollResult.transientFailure(-1);
        }
        String secret = string(data, "credential");
        if (!ServerCredential.isWellFormedSecret(secret)) {
            warnUnusableGrant("the credential field is missing or lacks the ucs_ prefix");
            return PollResult.transientFailure(-1);
        }
        String serverId = string(data, "serverId");
        if (isBlank(serverId)) {
            warnUnusableGrant("the serverId field is missing");
            return PollResult.transientFailure(-1);
        }
        Long userId = null;
        JsonElement owner = data.get("userId");
        if (owner != null && owner.isJsonPrimitive() && owner.getAsJsonPrimitive().isNumber()) {
            // The userId must be a JSON number; a quoted numeric string is rejected along with
            // anything that parseUserId refuses.
            userId = ServerCredential.parseUserId(owner.getAsNumber());
        }
        if (userId == null) {
            warnUnusableGrant("the userId field is missing or is not a valid positive safe integer");
            return PollResult.transientFailure(-1);
        }
        return PollResult.granted(new ServerCredential(
                secret,
                string(data, "credentialId"),
                serverId,
                userId,
                string(data, "serverName"),
                System.currentTimeMillis()));
    }

    /**
     * Logs to the plugin's console. The message names the defect, never the
     * credential or any response content.
     */
    private static void warnUnusableGrant(String defect) {
        UltiTools.getInstance().getLogger().log(Level.WARNING,
                "UltiCloud: ignored an unusable device-login grant (" + defect
                        + "); polling continues.");
    }

    private static String describeFailure(CloudHttp.Response response) {
        StringBuilder reason = new StringBuilder("UltiCloud answered HTTP ")
                .append(response.status());
        JsonObject error = errorObject(response.body());
        if (error != null) {
            String code = sanitise(string(error, "code"));
            String message = sanitise(string(error, "message"));
            if (code != null) {
                reason.append(" (").append(code).append(')');
            }
            if (message != null) {
                reason.append(": ").append(message);
            }
        }
        return reason.toString();
    }

    /**
     * Replaces control characters and bounds the length of backend-provided
     * text before it is shown or logged.
     *
     * @return the cleaned text, or {@code null} when nothing usable remains
     */
    static String sanitise(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(Math.min(text.length(), MAX_BACKEND_TEXT));
        // Truncation happens before trimming, so the result can be shorter than 200 characters.
        // For example, 250 characters that begin with 10 spaces keep 190 visible characters.
        for (int i = 0; i < text.length() && builder.length() < MAX_BACKEND_TEXT; i++) {
            char c = text.charAt(i);
            // Control characters become spaces rather than being removed, so the words on either
            // side of a line break stay separated.
            builder.append(Character.isISOControl(c) ? ' ' : c);
        }
        String result = builder.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /** The {@code data} object of a success body, or {@code null}. */
    static JsonObject dataObject(String body) {
        JsonObject root = parseObject(body);
        if (root == null) {
            return null;
        }
        JsonElement data = root.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
    }

    /** The {@code error} object of a bare {@code {"error":{...}}} body, or {@code null}. */
    static JsonObject errorObject(String body) {
        JsonObject root = parseObject(body);
        if (root == null) {
            return null;
        }
        JsonElement error = root.get("error");
        return error != null && error.isJsonObject() ? error.getAsJsonObject() : null;
    }

    /** @return the parsed object, or {@code null} for missing or malformed JSON */
    private static JsonObject parseObject(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(body);
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A string member, or {@code null} when it is absent or not a string. */
    static String string(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A granted login awaiting completion.
     *
     * <p>The {@link #toString() string form} omits {@code deviceCode}, which
     * is a one-time secret.
     */
    static final class Grant {
        private final String deviceCode;
        private final String userCode;
        private final String verificationUri;
        private final String verificationUriComplete;
        private final long expiresInSeconds;
        private final long intervalSeconds;

        Grant(String deviceCode, String userCode, String verificationUri,
              String verificationUriComplete, long expiresInSeconds, long intervalSeconds) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.verificationUri = verificationUri;
            this.verificationUriComplete = verificationUriComplete;
            this.expiresInSeconds = expiresInSeconds;
            this.intervalSeconds = intervalSeconds;
        }

        String deviceCode() {
            return deviceCode;
        }

        /**
         * The code the user keys in on the website. It is safe to print; the
         * device code is not.
         */
        String userCode() {
            return userCode;
        }

        String verificationUri() {
            return verificationUri;
        }

        String verificationUriComplete() {
            return verificationUriComplete;
        }

        long expiresInSeconds() {
            return expiresInSeconds;
        }

        long intervalSeconds() {
            return intervalSeconds;
        }

        @Override
        public String toString() {
            return "Grant{userCode=" + userCode
                    + ", verificationUri=" + verificationUri
                    + ", expiresInSeconds=" + expiresInSeconds
                    + ", intervalSeconds=" + intervalSeconds + '}';
        }
    }

    /** Either a {@link Grant} to display, or a reason the login could not start. */
    static final class AuthorizeResult {
        private final Grant grant;
        private final String failureReason;
        private final long retryAfterSeconds;

        private AuthorizeResult(Grant grant, String failureReason, long retryAfterSeconds) {
            this.grant = grant;
            this.failureReason = failureReason;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        static AuthorizeResult granted(Grant grant) {
            return new AuthorizeResult(grant, null, -1);
        }

        static AuthorizeResult failed(String reason, long retryAfterSeconds) {
            return new AuthorizeResult(null, reason, retryAfterSeconds);
        }

        boolean isGranted() {
            return grant != null;
        }

        Grant grant() {
            return grant;
        }

        String failureReason() {
            return failureReason;
        }

        /** Seconds the backend asked to wait, or {@code -1} when it did not say. */
        long retryAfterSeconds() {
            return retryAfterSeconds;
        }
    }

    /**
     * One poll's outcome.
     *
     * <p>The {@link #toString() string form} names only {@code kind}, {@code code}
     * and {@code retryAfterSeconds}; it omits the backend-supplied
     * {@link #message()} and the credential.
     */
    static final class PollResult {

        enum Kind {
            /** A credential arrived. */
            GRANTED,
            /** {@code authorization_pending}: not yet. */
            PENDING,
            /** {@code slow_down}: poll less often. */
            SLOW_DOWN,
            /** {@code expired_token}: the device code ran out. */
            EXPIRED,
            /** {@code access_denied}: the user refused. */
            DENIED,
            /** Any other backend rejection. */
            REJECTED,
            /** 5xx, 429, unreachable, unusable grant, or no configured API URL. */
            TRANSIENT
        }

        private final Kind kind;
        private final ServerCredential credential;
        private final String code;
        private final String message;
        private final long retryAfterSeconds;

        private PollResult(Kind kind, ServerCredential credential, String code, String message,
                           long retryAfterSeconds) {
            this.kind = kind;
            this.credential = credential;
            this.code = code;
            this.message = message;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        static PollResult of(Kind kind) {
            return new PollResult(kind, null, null, null, -1);
        }

        static PollResult granted(ServerCredential credential) {
            return new PollResult(Kind.GRANTED, credential, null, null, -1);
        }

        static PollResult rejected(String code, String message) {
            return new PollResult(Kind.REJECTED, null, code, message, -1);
        }

        static PollResult transientFailure(long retryAfterSeconds) {
            return new PollResult(Kind.TRANSIENT, null, null, null, retryAfterSeconds);
        }

        Kind kind() {
            return kind;
        }

        ServerCredential credential() {
            return credential;
        }

        String code() {
            return code;
        }

        /** @return a message, or {@code null} */
        String message() {
            return message;
        }

        /** Seconds the backend asked to wait, or {@code -1} when it did not say. */
        long retryAfterSeconds() {
            return retryAfterSeconds;
        }

        @Override
        public String toString() {
            return "PollResult{kind=" + kind
                    + ", code=" + code
                    + ", retryAfterSeconds=" + retryAfterSeconds + '}';
        }
    }
}
