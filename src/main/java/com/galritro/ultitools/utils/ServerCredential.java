package com.galritro.ultitools.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The server's own bearer credential, held in {@code credentials.json} together with the identity
 * the credential is bound to.
 *
 * <p>The bearer value is left out of {@link #toString()}.
 *
 * @see ServerCredentialStore
 */
final class ServerCredential {

    static final String FIELD_CREDENTIAL = "credential";
    static final String FIELD_CREDENTIAL_ID = "credentialId";
    static final String FIELD_SERVER_ID = "serverId";
    static final String FIELD_USER_ID = "userId";
    static final String FIELD_SERVER_NAME = "serverName";
    static final String FIELD_LINKED_AT = "linkedAt";

    /** A credential secret is an opaque {@code ucs_}-prefixed token; only its form is checked. */
    static final String SECRET_PREFIX = "ucs_";

    private final String credential;
    private final String credentialId;
    private final String serverId;
    private final Long userId;
    private final String serverName;
    private final long linkedAt;

    ServerCredential(String credential, String credentialId, String serverId, Long userId,
            String serverName, long linkedAt) {
        // The secret and server id are required; the other binding fields may be null.
        this.credential = Objects.requireNonNull(credential, FIELD_CREDENTIAL);
        this.credentialId = credentialId;
        this.serverId = Objects.requireNonNull(serverId, FIELD_SERVER_ID);
        this.userId = userId;
        this.serverName = serverName;
        this.linkedAt = linkedAt;
    }

    /** Whether {@code credential} has the bearer-secret form {@code ucs_<opaque characters>}. */
    static boolean isWellFormedSecret(String credential) {
        // The prefix alone, "ucs_" with nothing after it, is not a secret.
        return credential != null && credential.startsWith(SECRET_PREFIX)
                && credential.length() > SECRET_PREFIX.length();
    }

    /**
     * The credential entry as read from {@code credentials.json}, or {@code null} when it is
     * absent or malformed — a bad entry is no credential at all.
     */
    static ServerCredential fromDocument(Object entry) {
        if (!(entry instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) entry;
        String secret = text(map.get(FIELD_CREDENTIAL));
        String serverId = text(map.get(FIELD_SERVER_ID));
        // An entry without a usable secret or a non-empty serverId is treated as no credential at
        // all.
        if (!isWellFormedSecret(secret) || serverId == null || serverId.isEmpty()) {
            return null;
        }
        Object linkedAt = map.get(FIELD_LINKED_AT);
        // A missing or non-numeric linkedAt reads as 0 rather than failing the whole entry.
        long linkedAtMillis = linkedAt instanceof Number ? ((Number) linkedAt).longValue() : 0L;
        return new ServerCredential(secret, text(map.get(FIELD_CREDENTIAL_ID)), serverId,
                storedUserId(map.get(FIELD_USER_ID)), text(map.get(FIELD_SERVER_NAME)), linkedAtMillis);
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static Long storedUserId(Object value) {
        if (value instanceof Number) {
            return parseUserId((Number) value);
        }
        // The id may also be stored as a decimal string; it is validated the same way.
        if (value instanceof String && ((String) value).matches("[0-9]+")) {
            return parseUserId(new BigDecimal((String) value));
        }
        return null;
    }

    /**
     * Validates {@link #FIELD_USER_ID} as a positive integer that a JSON double represents without
     * loss. Anything else is treated as the field being absent.
     */
    static Long parseUserId(Number value) {
        if (value == null) {
            return null;
        }
        try {
            // Going through toString keeps a fractional double such as 12.5 visible, so
            // longValueExact rejects it instead of truncating.
            BigDecimal number = new BigDecimal(value.toString());
            if (number.compareTo(BigDecimal.ONE) < 0
                    || number.compareTo(BigDecimal.valueOf(9_007_199_254_740_991L)) > 0) {
                return null;
            }
            return number.longValueExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return null;
        }
    }

    /** The credential entry to store, with every field of the binding. */
    Map<String, Object> toDocument() {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(FIELD_CREDENTIAL, credential);
        entry.put(FIELD_CREDENTIAL_ID, credentialId);
        entry.put(FIELD_SERVER_ID, serverId);
        // Null fields are still put, so the stored entry always has every key.
        entry.put(FIELD_USER_ID, userId);
        entry.put(FIELD_SERVER_NAME, serverName);
        entry.put(FIELD_LINKED_AT, linkedAt);
        return entry;
    }

    /** A copy for the new secret, keeping this server's own binding. */
    ServerCredential rotated(String rotatedSecret, String rotatedId) {
        // Only the secret and its id change; serverId, userId, serverName and linkedAt carry over.
        return new ServerCredential(rotatedSecret, rotatedId, serverId, userId, serverName, linkedAt);
    }

    /** The bearer value sent on every authenticated call. Never log, export, or place it in a file name. */
    String bearerValue() {
        return credential;
    }

    String getCredentialId() {
        return credentialId;
    }

    String getServerId() {
        return serverId;
    }

    Long getUserId() {
        return userId;
    }

    String getServerName() {
        return serverName;
    }

    long getLinkedAt() {
        return linkedAt;
    }

    @Override
    public String toString() {
        // The bearer secret and userId are left out on purpose, so the string can be logged.
        return "ServerCredential{credentialId=" + credentialId + ", serverId=" + serverId
                + ", serverName=" + serverName + ", linkedAt=" + linkedAt + '}';
    }
}
