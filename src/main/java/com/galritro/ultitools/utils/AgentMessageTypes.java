/*
 * Builds, once at class load, a fixed table from each contract message type name to its Spec and
 * answers lookups by name. Entries go in through add inside the static block, and the map is then
 * wrapped read-only, so the table cannot change after initialization. AgentMessageRouter.register
 * throws when spec returns null for a type, and its dispatch reads each type's direction and
 * capability to refuse downlink requests whose capability its predicate reports as off, before any
 * handler runs.
 */
package com.galritro.ultitools.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The closed contract vocabulary this plugin speaks, with the direction each
 * type may travel, its reply correlation rule, the capability that gates it
 * and its delivery flags.
 */
final class AgentMessageTypes {

    /** Which end of the connection is allowed to send a type. */
    enum Direction { UP, DOWN, BOTH }

    /** Whether a frame of this type must, must not, or may carry a reply correlation. */
    enum ReplyTo { REQUIRED, FORBIDDEN, OPTIONAL }

    /** The contract version this vocabulary implements. */
    static final String CONTRACT_VERSION = "2.0.0";

    /**
     * Per-type record with no setters; the constructor is private, and add is the call site shown,
     * so each Spec built here ends up in SPECS.
     */
    static final class Spec {

        /**
         * The router compares this with DOWN only: just downlink types go through the capability
         * check before a handler is looked up.
         */
        private final Direction direction;
        /** null: not gated by a capability. */
        private final String capability;
        /** Acknowledged before it is executed. */
        private final boolean ackFirst;
        /** Delivered reliably. */
        private final boolean reliable;
        /**
         * Each result type that answers a request is REQUIRED; error is the only OPTIONAL entry.
         */
        private final ReplyTo replyTo;

        /**
         * ackFirst and reliable are adjacent booleans, so swapping them in a call compiles without
         * complaint and silently changes the delivery flags.
         */
        private Spec(Direction direction, ReplyTo replyTo, String capability,
                     boolean ackFirst, boolean reliable) {
            this.direction = direction;
            this.replyTo = replyTo;
            this.capability = capability;
            this.ackFirst = ackFirst;
            this.reliable = reliable;
        }

        Direction direction() {
            return direction;
        }

        ReplyTo replyTo() {
            return replyTo;
        }

        String capability() {
            return capability;
        }

        boolean ackFirst() {
            return ackFirst;
        }

        boolean reliable() {
            return reliable;
        }
    }

    /**
     * Kept in insertion order, so types() iterates in the order the entries below are added.
     */
    private static final Map<String, Spec> SPECS;

    static {
        Map<String, Spec> specs = new LinkedHashMap<>();

        // Handshake and control types carry no capability, so the router's switch check never
        // refuses them.
        add(specs, "hello", Direction.UP, ReplyTo.FORBIDDEN, null, false, false);
        add(specs, "settings.changed", Direction.UP, ReplyTo.FORBIDDEN, null, false, false);
        add(specs, "welcome", Direction.DOWN, ReplyTo.REQUIRED, null, false, false);
        add(specs, "ack", Direction.DOWN, ReplyTo.FORBIDDEN, null, false, false);
        // error is the only type with direction BOTH, and the only one whose reply correlation is
        // OPTIONAL.
        add(specs, "error", Direction.BOTH, ReplyTo.OPTIONAL, null, false, false);
        add(specs, "outbox.overflow", Direction.UP, ReplyTo.FORBIDDEN, null, false, false);

        add(specs, "credential.rotate", Direction.DOWN, ReplyTo.FORBIDDEN, null, false, false);
        add(specs, "credential.rotate.ack", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // command.execute, server.power and backups.restore are the three types with ackFirst set.
        add(specs, "command.execute", Direction.DOWN, ReplyTo.FORBIDDEN,
                "commands", true, false);
        add(specs, "command.ack", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "command.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // AgentCapabilities.enabled returns true for power regardless of any switch, so this
        // request is never refused by the switch check.
        add(specs, "server.power", Direction.DOWN, ReplyTo.FORBIDDEN,
                "power", true, false);
        add(specs, "server.power.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // player.join and player.leave are the only types marked reliable.
        add(specs, "player.join", Direction.UP, ReplyTo.FORBIDDEN,
                "events:players", false, true);
        add(specs, "player.leave", Direction.UP, ReplyTo.FORBIDDEN,
                "events:players", false, true);
        add(specs, "player.command", Direction.UP, ReplyTo.FORBIDDEN,
                "events:commands", false, false);
        add(specs, "error.report", Direction.UP, ReplyTo.FORBIDDEN,
                "errors", false, false);

        // These uplink types carry a capability, but the router tests capabilities only for DOWN,
        // so an inbound frame of one of them is not refused by that check.
        add(specs, "status", Direction.UP, ReplyTo.FORBIDDEN,
                "telemetry", false, false);
        add(specs, "players.snapshot", Direction.UP, ReplyTo.FORBIDDEN,
                "telemetry", false, false);
        add(specs, "plugins.snapshot", Direction.UP, ReplyTo.FORBIDDEN,
                "telemetry", false, false);
        add(specs, "worlds.snapshot", Direction.UP, ReplyTo.FORBIDDEN,
                "telemetry", false, false);
        // The one downlink telemetry type; with the telemetry switch off, the router answers it
        // with capability_not_accepted.
        add(specs, "snapshot.request", Direction.DOWN, ReplyTo.FORBIDDEN,
                "telemetry", false, false);
        add(specs, "snapshot.request.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "log.lines", Direction.UP, ReplyTo.FORBIDDEN,
                "logs", false, false);
        add(specs, "op.progress", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // The files and config capabilities reuse the names AgentCapabilities maps to switches,
        // where read, write and delete are switched separately.
        add(specs, "files.list", Direction.DOWN, ReplyTo.FORBIDDEN,
                "files:read", false, false);
        add(specs, "files.list.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "files.read", Direction.DOWN, ReplyTo.FORBIDDEN,
                "files:read", false, false);
        add(specs, "files.read.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "files.write", Direction.DOWN, ReplyTo.FORBIDDEN,
                "files:write", false, false);
        add(specs, "files.write.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "files.delete", Direction.DOWN, ReplyTo.FORBIDDEN,
                "files:delete", false, false);
        add(specs, "files.delete.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "config.tree", Direction.DOWN, ReplyTo.FORBIDDEN,
                "config:read", false, false);
        add(specs, "config.tree.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "config.entries", Direction.DOWN, ReplyTo.FORBIDDEN,
                "config:read", false, false);
        add(specs, "config.entries.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "config.update", Direction.DOWN, ReplyTo.FORBIDDEN,
                "config:write", false, false);
        add(specs, "config.update.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // Properties requests are gated by their own capability names, which AgentCapabilities
        // ties to the server-properties switch rather than the file tiers.
        add(specs, "properties.get", Direction.DOWN, ReplyTo.FORBIDDEN,
                "properties:read", false, false);
        add(specs, "properties.get.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "properties.update", Direction.DOWN, ReplyTo.FORBIDDEN,
                "properties:write", false, false);
        add(specs, "properties.update.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        add(specs, "backups.list", Direction.DOWN, ReplyTo.FORBIDDEN,
                "backups", false, false);
        add(specs, "backups.list.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "backups.create", Direction.DOWN, ReplyTo.FORBIDDEN,
                "backups", false, false);
        add(specs, "backups.create.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        // A restore overwrites world data, so it is acknowledged first like server.power.
        add(specs, "backups.restore", Direction.DOWN, ReplyTo.FORBIDDEN,
                "backups", true, false);
        add(specs, "backups.restore.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);
        add(specs, "backups.delete", Direction.DOWN, ReplyTo.FORBIDDEN,
                "backups", false, false);
        add(specs, "backups.delete.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        add(specs, "player.action", Direction.DOWN, ReplyTo.FORBIDDEN,
                "players:actions", false, false);
        add(specs, "player.action.result", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // Gated by the module named in the payload, not by a switch.
        add(specs, "module.request", Direction.DOWN, ReplyTo.FORBIDDEN,
                "fromPayload:module", false, false);
        // Answers module.request, whose capability fromPayload:module is a literal that
        // AgentCapabilities.enabled always accepts, so the router lets it through to the handler.
        add(specs, "module.response", Direction.UP, ReplyTo.REQUIRED, null, false, false);

        // link is also always reported enabled; the DOWN link types that follow require a
        // correlation to this uplink exchange.
        add(specs, "player.link.create", Direction.UP, ReplyTo.FORBIDDEN, "link", false, false);
        add(specs, "player.link.created", Direction.DOWN, ReplyTo.REQUIRED, null, false, false);
        add(specs, "player.link.completed", Direction.DOWN, ReplyTo.REQUIRED, null, false, false);
        add(specs, "player.link.completed.result", Direction.UP, ReplyTo.REQUIRED,
                null, false, false);
        add(specs, "player.link.expired", Direction.DOWN, ReplyTo.REQUIRED, null, false, false);

        // Only the read-only wrapper is kept, and the local map is never exposed, so no caller can
        // add or replace a type.
        SPECS = Collections.unmodifiableMap(specs);
    }

    private AgentMessageTypes() {
    }

    /**
     * Returns null for an unknown type; AgentMessageRouter.register relies on that null to reject
     * an unregistered type.
     */
    static Spec spec(String type) {
        return SPECS.get(type);
    }

    /** All known message types. */
    static Set<String> types() {
        // A read-only view backed by SPECS, in insertion order.
        return SPECS.keySet();
    }

    private static void add(Map<String, Spec> specs, String type, Direction direction,
                            ReplyTo replyTo, String capability, boolean ackFirst,
                            boolean reliable) {
        // A duplicate type name replaces the earlier Spec, so the last add for a name wins.
        specs.put(type, new Spec(direction, replyTo, capability, ackFirst, reliable));
    }
}
