package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.exceptions.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.ApiStatus;

/**
 * Drives this server's UltiCloud session: UltiTools enables and disables it, and {@code /ulticloud}
 * runs the user's actions on it (login, status, reconnect, logout). The session itself,
 * {@link CloudSession}, holds the credential and the connection.
 */
@ApiStatus.Internal
public final class CloudAuthManager {

    /** The rate limit key of the device login. */
    private static final String LOGIN = "login";

    /** A new login is refused for this long while the previous one is pending. */
    private static final long LOGIN_WINDOW_MS = 60_000L;

    /** The credentials.json key under which the earlier UltiCloud link kept this server's UUID. */
    private static final String LEGACY_SERVER_UUID_KEY = "server_uuid";

    private CloudAuthManager() {
    }

    /** What a manual reconnect did, with the text that tells the user. */
    static final class ReconnectResult {

        /** Where the connection is right after the request. */
        enum Kind {
            /** A connection attempt was started or woken. */
            STARTED,
            /** The connection was already open and established. */
            ALREADY_CONNECTED,
            /** An attempt was already under way. */
            ALREADY_CONNECTING,
            /** UltiCloud no longer accepts this UltiTools version; reconnecting cannot help. */
            UPGRADE_REQUIRED,
            /** Nothing can be connected: no credential, or one UltiCloud refused. */
            NOT_LINKED
        }

        private final Kind kind;
        private final String message;

        ReconnectResult(Kind kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        Kind kind() {
            return kind;
        }

        String message() {
            return message;
        }
    }

    /** Hears how a device login goes; see {@link CloudSession#beginDeviceLogin}. */
    interface DeviceLoginListener {

        /** The code to confirm and where; the user code is safe to show, the device code is not. */
        void onCode(String verificationUri, String userCode, String verificationUriComplete,
                    long expiresInSeconds);

        /** The code could not be requested. */
        void onRequestFailed(String reason);

        /** Linking was denied on the confirmation page. */
        void onDenied();

        /** UltiCloud rejected the login; {@code message} may be null. */
        void onRejected(String code, String message);

        /** The code expired before it was confirmed. */
        void onExpired();

        /** The credential is saved and the connection asked to start; {@code serverName} may be null. */
        void onLinked(String serverName, String serverId);
    }

    /** This UltiTools release (env.yml {@code version}), sent to UltiCloud at login and connect. */
    static String runningFrameworkVersion() {
        return UltiTools.getEnv().getString("version");
    }

    /** The server's motd from server.properties, offered as its name at login; null when blank. */
    static String suggestedServerName() {
        // Without a running server, Bukkit.getMotd would have no server to ask, so that case gives
        // null.
        String motd = Bukkit.getServer() == null ? null : Bukkit.getMotd();
        return motd == null || motd.isBlank() ? null : motd.strip();
    }

    /** The server UUID the earlier UltiCloud link stored in credentials.json, or null. */
    static String storedLegacyServerUuid() {
        CredentialStore.ReadResult stored = CredentialStore.read();
        // An unparsed store, a missing key or a value that is not a string all give null.
        Object uuid = stored.isParsed() ? stored.data().get(LEGACY_SERVER_UUID_KEY) : null;
        return uuid instanceof String ? (String) uuid : null;
    }

    /**
     * Called when UltiTools enables: removes a token of the retired UltiCloud link, loads the stored
     * credential and starts the connection with it.
     */
    public static void enable() {
        Logger logger = UltiTools.getInstance().getLogger();
        try {
            // The legacy token is removed before the credential is loaded, so the load sees the
            // file as it is after the removal.
            switch (ServerCredentialStore.removeLegacyToken()) {
                case REMOVED_UNLINKED:
                    logger.info("UltiCloud: removed the token of the retired UltiCloud link from credentials.json."
                            + " Run /ulticloud login to link this server again.");
                    break;
                case REMOVED_BESIDE_CREDENTIAL:
                    logger.info("UltiCloud: removed the token of the retired UltiCloud link from credentials.json;"
                            + " the server credential beside it is kept.");
                    break;
                default:
                    break;
            }
        } catch (DataAccessException e) {
            // A failed removal is only logged; enabling goes on to load the credential.
            logger.log(Level.WARNING, "UltiCloud: the token of the retired UltiCloud link could not be removed ("
                    + e.getMessage() + ").");
        }
        CloudSession session = CloudSession.current();
        // With no stored credential, no connection is started.
        if (!session.loadServerCredential()) {
            return;
        }
        try {
            session.startConnection();
        } catch (IllegalArgumentException e) {
            // The agent's address is derived from the API URL, which is blank or not a URL.
            logger.warning("UltiCloud: this server is linked, but it cannot connect: " + e.getMessage()
                    + " Set ulticloud.api-url in config.yml, then run /ulticloud reload and /ulticloud reconnect.");
        }
    }

    /** Called when UltiTools disables: retires the session, which flushes its state and stops the connection. */
    public static void disable() {
        CloudSession.startNew();
        // The session is replaced first and then the login key is freed, so a login after the next
        // enable is not refused.
        ApiRateLimiter.reset(LOGIN);
    }

    /**
     * Starts a device login; the listener hears the code and then the outcome.
     *
     * @return null when the login started, otherwise why it did not
     */
    static String login(DeviceLoginListener listener) {
        CloudSession session = CloudSession.current();
        ServerCredential linked = session.getCredential();
        // The link is checked before the rate limit, so a refused login does not take the window.
        if (linked != null) {
            return "This server is already linked to UltiCloud as " + describe(linked.getServerName(),
                    linked.getServerId()) + ". Run /ulticloud logout first to link it again.";
        }
        long wait = ApiRateLimiter.acquire(LOGIN, LOGIN_WINDOW_MS);
        if (wait > 0) {
            return "A login started less than a minute ago is waiting for its code to be confirmed. Confirm it,"
                    + " or run /ulticloud login again in " + ((wait + 999) / 1000) + " s.";
        }
        // A login left pending past the window is replaced, so only one poll runs.
        session.stopPolling();
        session.beginDeviceLogin(new DeviceLoginListener() {
            @Override
            public void onCode(String verificationUri, String userCode, String verificationUriComplete,
                               long expiresInSeconds) {
                listener.onCode(verificationUri, userCode, verificationUriComplete, expiresInSeconds);
            }

            // Every end of the login but a link frees the rate limit here; the session frees it on a link.
            @Override
            public void onRequestFailed(String reason) {
                ApiRateLimiter.reset(LOGIN);
                listener.onRequestFailed(reason);
            }

            @Override
            public void onDenied() {
                ApiRateLimiter.reset(LOGIN);
                listener.onDenied();
            }

            @Override
            public void onRejected(String code, String message) {
                ApiRateLimiter.reset(LOGIN);
                listener.onRejected(code, message);
            }

            @Override
            public void onExpired() {
                ApiRateLimiter.reset(LOGIN);
                listener.onExpired();
            }

            @Override
            public void onLinked(String serverName, String serverId) {
                listener.onLinked(serverName, serverId);
            }
        });
        return null;
    }

    /** Whether this server is linked, as what, and how its connection is. */
    static String status() {
        CloudSession session = CloudSession.current();
        ServerCredential linked = session.getCredential();
        if (linked == null) {
            return "This server is not linked to UltiCloud. Run /ulticloud login to link it.";
        }
        return "This server is linked to UltiCloud as " + describe(linked.getServerName(), linked.getServerId())
                + ". Connection: " + session.connectionDescription() + ".";
    }

    /** Asks the connection to reconnect now and says what that did. */
    static ReconnectResult reconnect() {
        ReconnectResult.Kind kind;
        try {
            // As in enable(), an IllegalArgumentException means the API URL gives no address to
            // connect to.
            kind = CloudSession.current().reconnectNow();
        } catch (IllegalArgumentException e) {
            return new ReconnectResult(ReconnectResult.Kind.NOT_LINKED, "The connection cannot start: "
                    + e.getMessage() + " Set ulticloud.api-url in config.yml and run /ulticloud reload first.");
        }
        switch (kind) {
            case STARTED:
                return new ReconnectResult(kind, "Connecting to UltiCloud now.");
            case ALREADY_CONNECTED:
                return new ReconnectResult(kind, "This server is already connected to UltiCloud.");
            case ALREADY_CONNECTING:
                return new ReconnectResult(kind, "This server is already connecting to UltiCloud.");
            case UPGRADE_REQUIRED:
                return new ReconnectResult(kind,
                        "UltiCloud no longer accepts this UltiTools version; upgrade UltiTools to connect.");
            // The default branch covers NOT_LINKED.
            default:
                return new ReconnectResult(kind,
                        "There is no link to reconnect. " + status());
        }
    }

    /**
     * Cancels a pending login, or deletes the credential and the buffered state and stops the
     * connection; says which.
     */
    static String logout() {
        // The session is captured before it is replaced, so its pending login and credential can
        // still be inspected below.
        CloudSession previous = CloudSession.current();
        // Retiring the session stops its login poll and its connection.
        CloudSession.startNew();
        ApiRateLimiter.reset(LOGIN);
        String nothing = "This server is not linked to UltiCloud; there is nothing to log out.";
        if (!previous.hasAnythingToClear()) {
            return nothing;
        }
        // A pending login is cancelled instead of deleting a credential; both are never reported
        // together.
        if (previous.consumePendingCancellation()) {
            return "The pending UltiCloud login was cancelled.";
        }
        ServerCredential retiring = previous.getCredential();
        if (retiring == null) {
            // UltiCloud rejected the credential meanwhile, which deleted it already.
            return nothing;
        }
        try {
            previous.completeCredentialLogout(retiring);
        } catch (DataAccessException e) {
            return "The UltiCloud connection is stopped, but the credential could not be deleted ("
                    + e.getMessage() + "). Remove its entry from credentials.json by hand.";
        } finally {
            // The buffered state is discarded even when deleting the credential failed.
            previous.discardCloudState();
        }
        return "This server is no longer linked to UltiCloud: its credential and buffered events were deleted"
                + " and the connection is stopped.";
    }

    private static String describe(String serverName, String serverId) {
        // For example, a null name with ID "abc" gives "server ID abc".
        return serverName == null ? "server ID " + serverId : serverName + " (server ID " + serverId + ")";
    }
}
