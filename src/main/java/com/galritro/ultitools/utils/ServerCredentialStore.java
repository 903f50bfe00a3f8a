package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Loads and saves the {@link ServerCredential} inside {@code credentials.json}.
 *
 * <p>Writes go through {@link CredentialStore#update}, a read-modify-write of the whole document.
 *
 * <p>A legacy {@code cloud_token} is a credential under the old scheme; saving a credential removes it.
 */
final class ServerCredentialStore {

    /** {@code credentials.json} key holding the single server credential. */
    static final String KEY = "cloud_credential";

    /** The previous one-token key, removed by {@link #save}. */
    static final String LEGACY_TOKEN_KEY = "cloud_token";

    /** A malformed entry is reported once, not on every read. */
    private static final AtomicBoolean REPORTED_MALFORMED = new AtomicBoolean();

    private ServerCredentialStore() {
    }

    /** The stored credential, or {@code null} when there is none. */
    static ServerCredential load() {
        CredentialStore.ReadResult result = CredentialStore.read();
        if (!result.isParsed()) {
            return null; // the file could not be parsed; the binding cannot be read
        }
        Object entry = result.data().get(KEY);
        if (entry == null) {
            return null;
        }
        ServerCredential credential = ServerCredential.fromDocument(entry);
        if (credential == null) {
            // Warns only on the first malformed read; a later valid load or a save re-arms it.
            if (REPORTED_MALFORMED.compareAndSet(false, true)) {
                UltiTools.getInstance().getLogger().log(Level.WARNING,
                        "UltiCloud: the " + KEY + " entry in credentials.json"
                                + " is not a valid server credential and was ignored. Run /ulticloud"
                                + " login to link this server again.");
            }
            return null;
        }
        // A good read resets the flag, so a later breakage is reported again.
        REPORTED_MALFORMED.set(false);
        return credential;
    }

    /**
     * Persists the credential as a read-modify-write, leaving other entries untouched, and removes
     * {@link #LEGACY_TOKEN_KEY}.
     */
    static void save(ServerCredential credential) {
        // Only this key and the legacy key are touched; other entries in the document stay as
        // read.
        CredentialStore.update(document -> {
            document.put(KEY, credential.toDocument());
            document.remove(LEGACY_TOKEN_KEY);
            return document;
        });
        REPORTED_MALFORMED.set(false);
    }

    /**
     * Replaces the stored secret while keeping the binding: serverId, userId, serverName and
     * linkedAt.
     *
     * <p>Compare-and-set by {@code serverId}: the stored entry is checked again inside the update,
     * so an entry bound to another server is left alone.
     *
     * @return
     *         {@code true} when the new secret is on disk
     */
    static boolean replace(String serverId, String credential, String credentialId) {
        if (serverId == null || !ServerCredential.isWellFormedSecret(credential)
                || credentialId == null || credentialId.isEmpty()) {
            return false;
        }
        // A read outside the update lets an obvious mismatch return false without writing the
        // file.
        CredentialStore.ReadResult current = CredentialStore.read();
        ServerCredential present = current.isParsed()
                ? ServerCredential.fromDocument(current.data().get(KEY)) : null;
        if (present == null || !serverId.equals(present.getServerId())) {
            return false;
        }
        AtomicBoolean replaced = new AtomicBoolean();
        CredentialStore.update(document -> {
            Object entry = document.get(KEY);
            // Checked again inside the update because the file may have changed since the read
            // above.
            ServerCredential stored = ServerCredential.fromDocument(entry);
            if (stored == null || !serverId.equals(stored.getServerId())) {
                return document;
            }
            // Every stored field is kept verbatim; only the secret and its id change.
            Map<String, Object> updated = new LinkedHashMap<>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) entry).entrySet()) {
                updated.put(String.valueOf(field.getKey()), field.getValue());
            }
            updated.put(ServerCredential.FIELD_CREDENTIAL, credential);
            updated.put(ServerCredential.FIELD_CREDENTIAL_ID, credentialId);
            document.put(KEY, updated);
            replaced.set(true);
            return document;
        });
        REPORTED_MALFORMED.set(false);
        return replaced.get();
    }

    /**
     * Erases the local credential and the legacy token when the stored credential is
     * {@code credentialId}.
     *
     * @return
     *         {@code true} when an entry was removed; {@code false} when there was none or it is
     *         bound to another credential
     */
    static boolean deleteIfMatches(String credentialId) {
        if (credentialId == null) {
            return false;
        }
        AtomicBoolean removed = new AtomicBoolean();
        CredentialStore.update(document -> {
            ServerCredential stored = ServerCredential.fromDocument(document.get(KEY));
            // Matched by credentialId, so a credential stored after the one being revoked is not
            // erased.
            if (stored == null || !credentialId.equals(stored.getCredentialId())) {
                // A different credential is stored; it is left in place.
                return document;
            }
            document.remove(KEY);
            document.remove(LEGACY_TOKEN_KEY);
            removed.set(true);
            return document;
        });
        return removed.get();
    }

    /**
     * Removes a legacy {@link #LEGACY_TOKEN_KEY} when one is present.
     *
     * @return
     *         what was done, by entry name only
     */
    static LegacyTokenRemoval removeLegacyToken() {
        // The read first avoids a write when there is no legacy token.
        CredentialStore.ReadResult result = CredentialStore.read();
        if (!result.isParsed() || !result.data().containsKey(LEGACY_TOKEN_KEY)) {
            return LegacyTokenRemoval.NONE;
        }
        AtomicReference<LegacyTokenRemoval> removal =
                new AtomicReference<>(LegacyTokenRemoval.NONE);
        CredentialStore.update(document -> {
            if (!document.containsKey(LEGACY_TOKEN_KEY)) {
                return document;
            }
            // Decided inside the update from the document being written, not from the earlier
            // read.
            removal.set(document.containsKey(KEY)
                    ? LegacyTokenRemoval.REMOVED_BESIDE_CREDENTIAL
                    : LegacyTokenRemoval.REMOVED_UNLINKED);
            document.remove(LEGACY_TOKEN_KEY);
            return document;
        });
        return removal.get();
    }

    /** What {@link #removeLegacyToken} did about a legacy token. */
    enum LegacyTokenRemoval {
        /** No legacy token was present, nothing was written. */
        NONE,
        /** A legacy token without a credential was removed. */
        REMOVED_UNLINKED,
        /** A legacy token stored beside a credential was removed. */
        REMOVED_BESIDE_CREDENTIAL
    }

    /**
     * Erases the local credential when present.
     *
     * @return
     *         whether an entry was removed; {@code false} when there was nothing to erase
     */
    static boolean delete() {
        CredentialStore.ReadResult result = CredentialStore.read();
        // Unlike deleteIfMatches, this leaves the legacy token in place.
        if (!result.isParsed() || !result.data().containsKey(KEY)) {
            return false;
        }
        AtomicBoolean existed = new AtomicBoolean();
        CredentialStore.update(document -> {
            // Set from what the update saw, so a concurrent removal after the read reports false.
            existed.set(document.remove(KEY) != null);
            return document;
        });
        return existed.get();
    }
}
