/*
 * Validates a panel request that kicks a player, changes a player's game mode or teleports a
 * player, then carries it out on the main thread and answers with one result frame. handle parses
 * the payload on the calling thread into an immutable Action, with a nested Target for teleports,
 * and queues perform on the main-thread executor. perform checks that the subject is online and
 * dispatches to a per-verb runner. Each runner ends in succeed, deny or fail, and these record the
 * outcome with the audit before replying. Teleports answer later, when the asynchronous teleport
 * future completes.
 */
package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Carries out the {@code player.action} verbs: kick, game mode and teleport.
 *
 * <p>Every payload is decoded through {@link PayloadReader} before anything is
 * touched; the verb itself then runs on the main thread. Each outcome, allowed
 * or denied, is passed to the optional {@link ActionAudit} and answered with a
 * single {@code player.action.result} frame.</p>
 */
final class PlayerActionHandler implements CloudRequestHandler {

    /**
     * The request type this handler serves; every answer, success or error, is sent under
     * RESULT_TYPE instead.
     */
    static final String TYPE = "player.action";
    static final String RESULT_TYPE = "player.action.result";
    static final String ACTION_KICK = "kick";
    static final String ACTION_GAMEMODE = "gamemode";
    static final String ACTION_TELEPORT = "teleport";
    static final String TARGET_PLAYER = "player";
    static final String TARGET_COORDS = "coords";
    /**
     * Error codes passed to replyError; internal_error also covers a verb that ran without an
     * exception but did not take effect.
     */
    static final String CODE_PLAYER_NOT_ONLINE = "player_not_online";
    static final String CODE_WORLD_NOT_FOUND = "world_not_found";
    static final String CODE_INTERNAL_ERROR = "internal_error";
    /**
     * Messages for a verb that ran without error but whose effect was not seen afterwards; they
     * are sent with internal_error.
     */
    static final String TELEPORT_CANCELLED = "teleport was cancelled";
    static final String GAME_MODE_CANCELLED = "game mode change was cancelled";
    static final String KICK_CANCELLED = "kick was cancelled";
    /**
     * Generic text sent when an exception occurred, so exception details appear only in the server
     * log.
     */
    static final String INTERNAL_ERROR_MESSAGE = "The request could not be processed.";

    /** The accepted game-mode tokens, in lower case. */
    private static final String[] GAME_MODES = {
            "survival", "creative", "adventure", "spectator"
    };

    /** Player name length limits. */
    private static final int NAME_MIN = 1;
    private static final int NAME_MAX = 32;
    /** The longest kick reason accepted. */
    private static final int REASON_MAX = 256;
    /** World name length limits. */
    private static final int WORLD_MIN = 1;
    private static final int WORLD_MAX = 128;
    /** The largest accepted |x| and |z|, in blocks. */
    private static final double HORIZONTAL_LIMIT = 30_000_000.0;
    /** The accepted vertical range, in blocks. */
    private static final double LOWEST_Y = -2_048.0;
    private static final double HIGHEST_Y = 4_096.0;

    /**
     * Appended to the name taken from the request; for example, a player named Builder gives
     * 'Builder is not online'.
     */
    private static final String OFFLINE_SUFFIX = " is not online";
    private static final String MISSING_WORLD_SUFFIX = " does not exist";

    private static final Logger LOGGER = Logger.getLogger(PlayerActionHandler.class.getName());

    /** Receives the outcome of every action. */
    interface ActionAudit {
        /** Records an action that was carried out on {@code player}. */
        void allowed(String action, String player);

        /** Records an action that was denied, with the denial message. */
        void denied(String action, String player, String reason);
    }

    /**
     * Runs perform; parsing happens before it, so only a fully built Action is queued.
     */
    private final Executor mainThread;
    /**
     * May be null, in which case record skips auditing.
     */
    private final ActionAudit audit;

    PlayerActionHandler(Executor mainThread, ActionAudit audit) {
        this.mainThread = mainThread;
        this.audit = audit;
    }

    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        // Parsed on the caller's thread so that payload checks finish before any main-thread work
        // is queued.
        Action action = parse(request);
        mainThread.execute(() -> perform(request, channel, action));
    }

    private static Action parse(CloudRequest request) {
        // Each verb checks its own key set and then reads its fields; kick alone passes reason
        // outside the required-key array, as its only optional field.
        PayloadReader payload = new PayloadReader(request.id(), request.payload());
        String verb = payload.enumValue("action", ACTION_KICK, ACTION_GAMEMODE, ACTION_TELEPORT);
        if (ACTION_KICK.equals(verb)) {
            payload.keys(new String[]{"action", "player"}, "reason");
            String player = payload.string("player", NAME_MIN, NAME_MAX, ContractPrimitives.MC_NAME);
            return Action.kick(player, optionalReason(payload));
        }
        if (ACTION_GAMEMODE.equals(verb)) {
            payload.keys(new String[]{"action", "player", "mode"});
            String player = payload.string("player", NAME_MIN, NAME_MAX, ContractPrimitives.MC_NAME);
            String mode = payload.enumValue("mode", GAME_MODES);
            return Action.gameMode(player, mode);
        }
        // Any verb other than kick and gamemode lands here; teleport is the only other token the
        // enum check lists.
        payload.keys(new String[]{"action", "player", "target"});
        String player = payload.string("player", NAME_MIN, NAME_MAX, ContractPrimitives.MC_NAME);
        // The nested target object gets its own reader, which carries the same request id.
        return Action.teleport(player, parseTarget(request.id(), payload.object("target")));
    }

    private static String optionalReason(PayloadReader payload) {
        // An absent reason yields null, which runKick turns into the no-argument kick; a present
        // reason may be empty, since its minimum length is zero.
        return payload.optional("reason") == null ? null
                : payload.string("reason", 0, REASON_MAX, null);
    }

    private static Target parseTarget(String id, JsonObject object) {
        PayloadReader reader = new PayloadReader(id, object);
        // The kind decides which key set the target must have: a player name, or a world plus x, y
        // and z.
        String kind = reader.enumValue("kind", TARGET_PLAYER, TARGET_COORDS);
        if (TARGET_PLAYER.equals(kind)) {
            reader.keys(new String[]{"kind", "player"});
            return Target.toPlayer(reader.string("player", NAME_MIN, NAME_MAX, ContractPrimitives.MC_NAME));
        }
        reader.keys(new String[]{"kind", "world", "x", "y", "z"});
        // Both horizontal coordinates share one symmetric bound, while y has its own range.
        return Target.toCoords(
                reader.string("world", WORLD_MIN, WORLD_MAX, null),
                reader.number("x", -HORIZONTAL_LIMIT, HORIZONTAL_LIMIT),
                reader.number("y", LOWEST_Y, HIGHEST_Y),
                reader.number("z", -HORIZONTAL_LIMIT, HORIZONTAL_LIMIT));
    }

    /** Performs a parsed action on the world thread and answers the panel. */
    private void perform(CloudRequest request, CloudChannel channel, Action action) {
        // The subject must be online before any verb runs; the denial names the player from the
        // request.
        Player subject = onlinePlayer(action.player);
        if (subject == null) {
            deny(channel, request, action, CODE_PLAYER_NOT_ONLINE, action.player + OFFLINE_SUFFIX);
            return;
        }
        // action.action was set by one of the three Action factories, so the final branch is
        // teleport.
        if (ACTION_KICK.equals(action.action)) {
            runKick(channel, request, action, subject);
        } else if (ACTION_GAMEMODE.equals(action.action)) {
            runGameMode(channel, request, action, subject);
        } else {
            runTeleport(channel, request, action, subject);
        }
    }

    private void runKick(CloudChannel channel, CloudRequest request, Action action, Player subject) {
        boolean performed;
        try {
            if (action.reason == null) {
                subject.kick();
            } else {
                subject.kick(Component.text(action.reason));
            }
            // A kick that leaves the player online is reported as KICK_CANCELLED rather than as a
            // success.
            performed = !subject.isOnline();
        } catch (RuntimeException ex) {
            fail(channel, request, action, ex);
            return;
        }
        if (!performed) {
            deny(channel, request, action, CODE_INTERNAL_ERROR, KICK_CANCELLED);
            return;
        }
        succeed(channel, request, action);
    }

    private void runGameMode(CloudChannel channel, CloudRequest request, Action action, Player subject) {
        boolean performed;
        try {
            // The token is already validated; upper-casing gives the enum name.
            GameMode requested = GameMode.valueOf(action.mode.toUpperCase(Locale.ROOT));
            subject.setGameMode(requested);
            // Reading the mode back catches a change that did not stick, so a rejected switch is
            // reported as GAME_MODE_CANCELLED rather than as a success.
            performed = subject.getGameMode() == requested;
        } catch (RuntimeException ex) {
            fail(channel, request, action, ex);
            return;
        }
        if (!performed) {
            deny(channel, request, action, CODE_INTERNAL_ERROR, GAME_MODE_CANCELLED);
            return;
        }
        succeed(channel, request, action);
    }

    private void runTeleport(CloudChannel channel, CloudRequest request, Action action, Player subject) {
        // When destination returns null it has already sent the denial, so nothing more is replied
        // here.
        Location destination = destination(channel, request, action, subject);
        if (destination == null) {
            return;
        }
        CompletableFuture<Boolean> pending;
        try {
            // Only a synchronous throw is caught here; an error inside the future reaches
            // completeTeleport instead.
            pending = subject.teleportAsync(destination);
        } catch (RuntimeException ex) {
            fail(channel, request, action, ex);
            return;
        }
        // The callback runs on whichever thread completes the future, or right here if the future
        // is already done, so completeTeleport cannot assume the main thread.
        pending.whenComplete((completed, error) ->
                completeTeleport(channel, request, action, completed, error));
    }

    /**
     * The teleport destination, or {@code null} after the denial was sent. A
     * player target resolves to that player's current location; coordinates
     * keep the subject's yaw and pitch.
     */
    private Location destination(CloudChannel channel, CloudRequest request, Action action, Player subject) {
        // A player target takes that player's full location, including world and facing.
        if (TARGET_PLAYER.equals(action.target.kind)) {
            Player target = onlinePlayer(action.target.player);
            if (target == null) {
                deny(channel, request, action, CODE_PLAYER_NOT_ONLINE,
                        action.target.player + OFFLINE_SUFFIX);
                return null;
            }
            return target.getLocation();
        }
        // Coordinates are resolved against a world looked up by name; an unknown name is denied as
        // world_not_found.
        World world = Bukkit.getWorld(action.target.world);
        if (world == null) {
            deny(channel, request, action, CODE_WORLD_NOT_FOUND,
                    action.target.world + MISSING_WORLD_SUFFIX);
            return null;
        }
        // Only the subject's facing is reused, so the player keeps looking the same way after the
        // move.
        Location here = subject.getLocation();
        return new Location(world, action.target.x, action.target.y, action.target.z,
                here.getYaw(), here.getPitch());
    }

    private void completeTeleport(CloudChannel channel, CloudRequest request, Action action,
                                  Boolean completed, Throwable error) {
        try {
            // An exception arrives as error; a false or null result counts as a cancelled
            // teleport.
            if (error != null) {
                fail(channel, request, action, error);
            } else if (Boolean.TRUE.equals(completed)) {
                succeed(channel, request, action);
            } else {
                deny(channel, request, action, CODE_INTERNAL_ERROR, TELEPORT_CANCELLED);
            }
        } catch (RuntimeException ex) {
            // An exception thrown from a whenComplete callback would only end up in a future
            // nobody reads, so it is logged here instead.
            LOGGER.log(Level.WARNING, "UltiCloud: could not answer the teleport action.", ex);
        }
    }

    private void succeed(CloudChannel channel, CloudRequest request, Action action) {
        record(action, null);
        // A success carries an empty data object.
        channel.replyOk(request.id(), RESULT_TYPE, new JsonObject());
    }

    private void deny(CloudChannel channel, CloudRequest request, Action action,
                      String code, String message) {
        record(action, message);
        // The same message goes to the audit and to the panel, with no details object.
        channel.replyError(request.id(), RESULT_TYPE, code, message, null);
    }

    private void fail(CloudChannel channel, CloudRequest request, Action action, Throwable error) {
        // The exception class and stack trace go only to the log; the panel receives
        // INTERNAL_ERROR_MESSAGE.
        LOGGER.log(Level.WARNING,
                "UltiCloud: the player action " + action.action + " failed (exception="
                        + error.getClass().getName() + ").", error);
        deny(channel, request, action, CODE_INTERNAL_ERROR, INTERNAL_ERROR_MESSAGE);
    }

    /**
     * A null refusal marks success and any text marks a denial with that reason; both record the
     * subject player, never a teleport target.
     */
    private void record(Action action, String refusal) {
        if (audit == null) {
            return;
        }
        if (refusal == null) {
            audit.allowed(action.action, action.player);
        } else {
            audit.denied(action.action, action.player, refusal);
        }
    }

    private static Player onlinePlayer(String name) {
        Player player = Bukkit.getPlayerExact(name);
        // A name with no exact match and a player who is no longer online both give null, which
        // callers turn into player_not_online.
        return player != null && player.isOnline() ? player : null;
    }

    /** One parsed verb with only its own fields filled in. */
    private static final class Action {
        /**
         * One of the three verb constants; perform branches on it.
         */
        private final String action;
        private final String player;
        /**
         * Set only for a kick with a reason; mode and target likewise belong only to their own
         * verb.
         */
        private final String reason;
        private final String mode;
        private final Target target;

        private Action(String action, String player, String reason, String mode, Target target) {
            this.action = action;
            this.player = player;
            this.reason = reason;
            this.mode = mode;
            this.target = target;
        }

        static Action kick(String player, String reason) {
            return new Action(ACTION_KICK, player, reason, null, null);
        }

        static Action gameMode(String player, String mode) {
            return new Action(ACTION_GAMEMODE, player, null, mode, null);
        }

        static Action teleport(String player, Target target) {
            return new Action(ACTION_TELEPORT, player, null, null, target);
        }
    }

    /** The teleport target: exactly one of a player name, or coordinates. */
    private static final class Target {
        /**
         * Either TARGET_PLAYER with player set, or TARGET_COORDS with world and x, y, z set; the
         * unused fields stay null or zero.
         */
        private final String kind;
        private final String player;
        private final String world;
        private final double x;
        private final double y;
        private final double z;

        private Target(String kind, String player, String world, double x, double y, double z) {
            this.kind = kind;
            this.player = player;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        static Target toPlayer(String player) {
            return new Target(TARGET_PLAYER, player, null, 0.0, 0.0, 0.0);
        }

        static Target toCoords(String world, double x, double y, double z) {
            return new Target(TARGET_COORDS, null, world, x, y, z);
        }
    }
}
