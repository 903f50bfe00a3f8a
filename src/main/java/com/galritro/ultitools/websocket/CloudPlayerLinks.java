package com.galritro.ultitools.websocket;

import com.galritro.ultitools.abstracts.UltiToolsPlugin;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.ApiStatus;

/**
 * Player account links for modules: a module asks UltiCloud for a link through which a player ties
 * this game account to an UltiCloud account, and one module at a time handles the links'
 * completions and expiries.
 */
public final class CloudPlayerLinks {

    private final Transport transport;

    @ApiStatus.Internal
    public CloudPlayerLinks(Transport transport) {
        // A null transport fails here at construction, not on the first call.
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    /**
     * Asks UltiCloud for a link for the player, offering one to three proofs. The future completes
     * with the link's URL to show the player, or with why there is none (NOT_CONNECTED at once when
     * the server is not connected, TIMED_OUT after 30 s).
     */
    public CompletableFuture<LinkCreation> create(UltiToolsPlugin requester, UUID playerUuid, String playerName,
                                                  GameAuth gameAuth, Set<LinkProof> offeredProofs) {
        // Nothing is checked here. The proof count, the timeout and the failures all come from the
        // transport's future.
        return transport.create(requester, playerUuid, playerName, gameAuth, offeredProofs);
    }

    /**
     * Makes {@code handler} the one that answers link completions and hears expiries.
     *
     * @throws IllegalStateException when another module owns the handler
     */
    public void setHandler(UltiToolsPlugin owner, LinkEventHandler handler) {
        // The check that another module owns the handler is made by the transport, not here.
        transport.setHandler(owner, handler);
    }

    /** Removes the handler, if {@code owner} set it. */
    public void removeHandler(UltiToolsPlugin owner) {
        transport.removeHandler(owner);
    }

    /** Carries the link messages to and from UltiCloud. */
    @ApiStatus.Internal
    public interface Transport {

        /**
         * The future must complete with a LinkCreation, using LinkCreation.failed for the failure
         * cases in the create contract.
         */
        CompletableFuture<LinkCreation> create(UltiToolsPlugin requester, UUID playerUuid, String playerName,
                                               GameAuth gameAuth, Set<LinkProof> offeredProofs);

        /**
         * This must throw IllegalStateException when another module holds the handler, as
         * CloudPlayerLinks.setHandler promises.
         */
        void setHandler(UltiToolsPlugin owner, LinkEventHandler handler);

        /**
         * This must leave a handler set by another module in place.
         */
        void removeHandler(UltiToolsPlugin owner);
    }

    /** Answers completed links and hears expired ones; called on the link handler thread. */
    public interface LinkEventHandler {

        /**
         * The game account result for a completed link, within 30 s. A throw or a null future
         * sends no result, and UltiCloud delivers the completion again.
         */
        CompletableFuture<GameAccountResult> onCompleted(LinkCompletion completion);

        void onExpired(LinkExpiry expiry);
    }

    /** How a player proves to UltiCloud that the link is theirs. */
    public enum LinkProof {
        IN_GAME_SESSION,
        LINKED_WEB_ACCOUNT,
        WEB_REGISTRATION
    }

    /** Why no link was created. */
    public enum Failure {
        NOT_CONNECTED,
        TIMED_OUT,
        RATE_LIMITED,
        LINK_NOT_PERMITTED,
        INTERNAL_ERROR
    }

    /** Why a link ended without completing. */
    public enum ExpiryReason {
        EXPIRED,
        CANCELLED,
        DENIED
    }

    /** What became of the player's game account when a link completed. */
    public enum GameAccountResult {
        CREATED,
        NOT_REQUESTED,
        ACCOUNT_EXISTS,
        REGISTRATION_REJECTED,
        AUTH_PLUGIN_UNAVAILABLE
    }

    /** What the server's in-game login plugin, if any, knows of the player. */
    public static final class GameAuth {

        private final boolean authPlugin;
        private final boolean authenticated;
        private final boolean accountExists;

        /**
         * Private, so only the two factories build it. When authPlugin is false, authenticated and
         * accountExists are always false.
         */
        private GameAuth(boolean authPlugin, boolean authenticated, boolean accountExists) {
            this.authPlugin = authPlugin;
            this.authenticated = authenticated;
            this.accountExists = accountExists;
        }

        /** The server has no in-game login plugin. */
        public static GameAuth none() {
            return new GameAuth(false, false, false);
        }

        /** The server's in-game login plugin's view of the player. */
        public static GameAuth authPlugin(boolean authenticated, boolean accountExists) {
            return new GameAuth(true, authenticated, accountExists);
        }

        public boolean isAuthPlugin() {
            return authPlugin;
        }

        public boolean authenticated() {
            return authenticated;
        }

        public boolean accountExists() {
            return accountExists;
        }
    }

    /** The answer to a create: the link, or why there is none. */
    public static final class LinkCreation {

        private final String linkId;
        private final String url;
        private final Instant expiresAt;
        private final List<LinkProof> acceptedProofs;
        private final Failure failure;
        private final String message;

        private LinkCreation(String linkId, String url, Instant expiresAt, List<LinkProof> acceptedProofs,
                             Failure failure, String message) {
            this.linkId = linkId;
            this.url = url;
            this.expiresAt = expiresAt;
            this.acceptedProofs = acceptedProofs;
            this.failure = failure;
            this.message = message;
        }

        @ApiStatus.Internal
        public static LinkCreation created(String linkId, String url, Instant expiresAt, List<LinkProof> acceptedProofs) {
            // List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
            // show. A null list or null element throws NullPointerException.
            return new LinkCreation(linkId, url, expiresAt, List.copyOf(acceptedProofs), null, null);
        }

        @ApiStatus.Internal
        public static LinkCreation failed(Failure failure, String message) {
            // A failed creation has an empty proof list, never null.
            return new LinkCreation(null, null, null, List.of(), failure, message);
        }

        /**
         * Created is derived from failure alone, so failed must be given a non-null failure or the
         * result reads as created.
         */
        public boolean isCreated() {
            return failure == null;
        }

        /** The link's id, which its completion and expiry name; null when failed. */
        public String linkId() {
            return linkId;
        }

        /** The address the player opens; null when failed. */
        public String url() {
            return url;
        }

        /** When the link expires, on this server's clock; null when failed. */
        public Instant expiresAt() {
            return expiresAt;
        }

        /**
         * The list is unmodifiable and empty when the creation failed.
         */
        public List<LinkProof> acceptedProofs() {
            return acceptedProofs;
        }

        /** Why no link was created; null when created. */
        public Failure failure() {
            return failure;
        }

        /** The text telling why no link was created; null when created. */
        public String message() {
            return message;
        }
    }

    /** A link the player completed. */
    public static final class LinkCompletion {

        private final String completionId;
        private final String linkId;
        private final LinkProof proof;
        private final UUID playerUuid;
        private final String playerName;
        private final boolean provisionGameAccount;
        private final String webUsername;

        @ApiStatus.Internal
        public LinkCompletion(String completionId, String linkId, LinkProof proof, UUID playerUuid,
                              String playerName, boolean provisionGameAccount, String webUsernameOrNull) {
            // Fields are stored as given, with no null checks.
            this.completionId = completionId;
            this.linkId = linkId;
            this.proof = proof;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.provisionGameAccount = provisionGameAccount;
            this.webUsername = webUsernameOrNull;
        }

        public String completionId() {
            return completionId;
        }

        public String linkId() {
            return linkId;
        }

        public LinkProof proof() {
            return proof;
        }

        public UUID playerUuid() {
            return playerUuid;
        }

        public String playerName() {
            return playerName;
        }

        /** Whether the player asked for a game account to be created (always with WEB_REGISTRATION). */
        public boolean provisionGameAccount() {
            return provisionGameAccount;
        }

        /** The name the player registered on the web; null unless the proof is WEB_REGISTRATION. */
        public String webUsername() {
            return webUsername;
        }
    }

    /** A link that ended without completing. */
    public static final class LinkExpiry {

        private final String linkId;
        private final UUID playerUuid;
        private final String playerName;
        private final ExpiryReason reason;

        @ApiStatus.Internal
        public LinkExpiry(String linkId, UUID playerUuid, String playerName, ExpiryReason reason) {
            // Fields are stored as given, with no null checks.
            this.linkId = linkId;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.reason = reason;
        }

        public String linkId() {
            return linkId;
        }

        public UUID playerUuid() {
            return playerUuid;
        }

        public String playerName() {
            return playerName;
        }

        public ExpiryReason reason() {
            return reason;
        }
    }
}
