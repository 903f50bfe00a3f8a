/*
 * Builds server telemetry from the monitor's current state snapshot and pushes it over a cloud
 * channel as four message types: a status record plus player, plugin and world snapshots. Every
 * value is clamped, trimmed or cut to a fixed bound before it is sent, and entries that cannot be
 * represented are dropped. onWelcome sends all four at once, tick resends status on a timer and
 * each snapshot only when its serialized form has changed, and handle answers explicit requests by
 * forcing the named targets and replying with the list actually sent. The four Tracked records
 * hold the last sent payload and time per type, and onClose clears them so the next connection
 * starts fresh.
 */
package com.galritro.ultitools.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.utils.ContractPrimitives;
import com.galritro.ultitools.utils.PayloadReader;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Acts as the cloud request handler for snapshot requests and also as the periodic sender driven
 * by tick.
 */
final class AgentTelemetry implements CloudRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(AgentTelemetry.class.getName());

    /**
     * tick resends status once now minus statusTrack.lastAt reaches this many clock milliseconds,
     * whether or not the status changed.
     */
    static final long STATUS_INTERVAL_MS = 10_000;

    /**
     * Minimum gap between two change-driven sends of the same snapshot type; within this window
     * sendChanged does not even build the payload.
     */
    static final long SNAPSHOT_MIN_INTERVAL_MS = 10_000;

    private static final int MAX_PLAYERS_COUNT = 100_000;

    private static final long MAX_MEMORY_MB = 10_000_000L;

    private static final long MAX_UPTIME_SECONDS = 10_000_000_000L;

    private static final int MAX_WORLD_COUNT = 1000;

    private static final int MAX_PLAYER_ENTRIES = 1000;

    private static final int MAX_PLUGIN_ENTRIES = 1000;

    private static final int MAX_WORLD_ENTRIES = 200;

    private static final int MAX_LOADED_CHUNKS = 10_000_000;

    /**
     * All the CODE_POINTS limits are counted in Unicode code points rather than chars, so a
     * surrogate pair counts once and is never split by cutCodePoints.
     */
    private static final int MAX_SOFTWARE_CODE_POINTS = 128;

    private static final int MAX_VERSION_CODE_POINTS = 64;

    private static final int MAX_PLUGIN_NAME_CODE_POINTS = 128;

    private static final int MAX_DESCRIPTION_CODE_POINTS = 500;

    private static final int MAX_WORLD_NAME_CODE_POINTS = 128;

    private static final double MAX_HEALTH = 10000.0;

    private static final int MAX_WORLD_COORDINATE = 30_000_000;

    private static final String STATUS = "status";

    private static final String PLAYERS_SNAPSHOT = "players.snapshot";

    private static final String PLUGINS_SNAPSHOT = "plugins.snapshot";

    private static final String WORLDS_SNAPSHOT = "worlds.snapshot";

    /**
     * Accepted request targets; "status" maps to the status message type and each other entry gets
     * ".snapshot" appended. The array length of four also caps how many entries a request may
     * list.
     */
    static final String[] TARGETS =
            {STATUS, "players", "plugins", "worlds"};

    private static final String SNAPSHOT_REQUEST_RESULT = "snapshot.request.result";

    /**
     * An environment outside this list is reported as "custom".
     */
    private static final String[] ENVIRONMENTS = {"normal", "nether", "the_end"};

    /**
     * A difficulty outside this list is reported as "normal".
     */
    private static final String[] DIFFICULTIES = {"peaceful", "easy", "normal", "hard"};

    /**
     * Unlike environment and difficulty, a game mode outside this list drops the whole player
     * entry.
     */
    private static final String[] GAME_MODES = {"survival", "creative", "adventure", "spectator"};

    /**
     * Finds a major.minor.patch version with an optional pre-release suffix anywhere in a longer
     * string, so "v2.4.1 build" yields "2.4.1".
     */
    private static final Pattern EMBEDDED_SEMVER = Pattern.compile(
            "(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(-[0-9A-Za-z.-]+)?");

    private static final String UNKNOWN_VERSION = "0.0.0";

    private static final String UNKNOWN_SOFTWARE = "Unknown";

    private static final String UNKNOWN_PLUGIN_VERSION = "unknown";

    private final ServerMonitorManager monitor;

    private final BooleanSupplier telemetryEnabled;

    /**
     * Millisecond clock used both for interval checks and for the lastAt values stored in the
     * Tracked records.
     */
    private final LongSupplier clock;

    /**
     * Welcome, close and request work is handed to this executor, so that work touches the Tracked
     * records and the monitor from that executor only.
     */
    private final Executor mainThread;

    private final Tracked statusTrack = new Tracked();

    private final Tracked playerTrack = new Tracked();

    private final Tracked pluginTrack = new Tracked();

    private final Tracked worldTrack = new Tracked();

    /**
     * Send state for one message type; sendForced and sendChanged update it only after a send
     * succeeds, so a failed send is retried on a later tick.
     */
    private static final class Tracked {

        /**
         * Zero means nothing sent since construction or the last clear, so with a wall-clock time
         * now minus lastAt passes both interval checks at once.
         */
        private long lastAt;

        /**
         * Serialized JSON of the last successful send; null makes the first change comparison
         * always unequal.
         */
        private String lastPayload;

        private void remember(String payload, long now) {
            this.lastPayload = payload;
            this.lastAt = now;
        }

        private void clear() {
            this.lastAt = 0;
            this.lastPayload = null;
        }
    }

    AgentTelemetry(ServerMonitorManager monitor, BooleanSupplier telemetryEnabled,
                   LongSupplier clock, Executor mainThread) {
        this.monitor = monitor;
        this.telemetryEnabled = telemetryEnabled;
        this.clock = clock;
        this.mainThread = mainThread;
    }

    /**
     * Sends the full initial set once the connection is welcomed, deferred to mainThread.
     */
    void onWelcome(CloudChannel channel) {
        mainThread.execute(() -> sendWelcome(channel));
    }

    /**
     * Sends all four types unconditionally, ignoring both intervals and change detection. Each
     * send is independent, so one failure does not stop the rest; the failed type keeps its old
     * track and is picked up by tick.
     */
    private void sendWelcome(CloudChannel channel) {
        if (!enabled(channel)) {
            return;
        }
        long now = clock.getAsLong();
        sendForced(channel, STATUS, this::statusPayload, statusTrack, now);
        sendForced(channel, PLAYERS_SNAPSHOT, this::playersPayload, playerTrack, now);
        sendForced(channel, PLUGINS_SNAPSHOT, this::pluginsPayload, pluginTrack, now);
        sendForced(channel, WORLDS_SNAPSHOT, this::worldsPayload, worldTrack, now);
    }

    /**
     * Clearing the tracks on close makes the next tick or welcome treat every type as never sent.
     */
    void onClose() {
        mainThread.execute(this::forgetSentState);
    }

    private void forgetSentState() {
        statusTrack.clear();
        playerTrack.clear();
        pluginTrack.clear();
        worldTrack.clear();
    }

    /**
     * Status is purely time-driven and snapshots are change-driven. Example: with status last sent
     * at 20_000, a tick at 29_999 skips it and a tick at 30_000 sends it.
     */
    void tick(CloudChannel channel) {
        if (!enabled(channel)) {
            return;
        }
        long now = clock.getAsLong();
        if (now - statusTrack.lastAt >= STATUS_INTERVAL_MS) {
            sendForced(channel, STATUS, this::statusPayload, statusTrack, now);
        }
        sendChanged(channel, PLAYERS_SNAPSHOT, this::playersPayload, playerTrack, now);
        sendChanged(channel, PLUGINS_SNAPSHOT, this::pluginsPayload, pluginTrack, now);
        sendChanged(channel, WORLDS_SNAPSHOT, this::worldsPayload, worldTrack, now);
    }

    /**
     * Builds the payload, sends it and records it only if the send succeeded; the return value
     * tells sendRequested whether to list the target as sent.
     */
    private static boolean sendForced(CloudChannel channel, String type,
                                      Supplier<JsonObject> payload, Tracked track, long now) {
        JsonObject body = payload.get();
        if (!send(channel, type, body)) {
            return false;
        }
        track.remember(body.toString(), now);
        return true;
    }

    /**
     * Targets are parsed and validated on the calling thread before the send work is handed to
     * mainThread; the request id is captured so the reply can be matched to it.
     */
    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        List<String> targets = requestedTargets(request);
        String replyTo = request.id();
        mainThread.execute(() -> sendRequested(replyTo, targets, channel));
    }

    private static List<String> requestedTargets(CloudRequest request) {
        // Accepts 1 to 4 entries. Duplicates are dropped below, so a request for "plugins" twice
        // sends it once.
        JsonArray asked = new PayloadReader(request.id(), request.payload())
                .keys("targets").array("targets", 1, TARGETS.length);
        // Keeps first-seen order, so the reply lists targets in the order the request named them.
        List<String> targets = new ArrayList<>();
        for (com.google.gson.JsonElement entry : asked) {
            String target = snapshotTarget(request.id(), entry);
            if (!targets.contains(target)) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Wraps the bare array element in a {"target": entry} object so the same PayloadReader enum
     * check used for object fields can validate each entry against TARGETS.
     */
    private static String snapshotTarget(String id, com.google.gson.JsonElement entry) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("target", entry);
        return new PayloadReader(id, wrapper).keys("target").enumValue("target", TARGETS);
    }

    /**
     * Refreshes the monitor's state before building anything, so forced snapshots reflect the
     * moment of the request rather than the last sample. The reply is always ok; "sent" holds only
     * the targets whose send succeeded and may be empty if the channel closed.
     */
    private void sendRequested(String replyTo, List<String> targets, CloudChannel channel) {
        monitor.sampleAndPublishState();
        long now = clock.getAsLong();
        JsonArray sent = new JsonArray();
        for (String target : targets) {
            // Example: target "players" becomes message type "players.snapshot", while "status"
            // stays "status".
            String type = STATUS.equals(target) ? STATUS : target + ".snapshot";
            if (sendForced(channel, type, payloadSupplier(type), track(type), now)) {
                sent.add(target);
            }
        }
        JsonObject data = new JsonObject();
        data.add("sent", sent);
        channel.replyOk(replyTo, SNAPSHOT_REQUEST_RESULT, data);
    }

    /**
     * Maps one of the four message types to its payload builder; any other type throws.
     */
    private Supplier<JsonObject> payloadSupplier(String type) {
        switch (type) {
            case STATUS: return this::statusPayload;
            case PLAYERS_SNAPSHOT: return this::playersPayload;
            case PLUGINS_SNAPSHOT: return this::pluginsPayload;
            case WORLDS_SNAPSHOT: return this::worldsPayload;
            default: throw new IllegalArgumentException("Unknown snapshot type: " + type);
        }
    }

    /**
     * Maps one of the four message types to its Tracked record; any other type throws.
     */
    private Tracked track(String type) {
        switch (type) {
            case STATUS: return statusTrack;
            case PLAYERS_SNAPSHOT: return playerTrack;
            case PLUGINS_SNAPSHOT: return pluginTrack;
            case WORLDS_SNAPSHOT: return worldTrack;
            default: throw new IllegalArgumentException("Unknown snapshot type: " + type);
        }
    }

    /**
     * The interval check runs first, so the payload is not built inside the window. Because lastAt
     * only moves on a successful send, an unchanged snapshot is rebuilt and compared on every tick
     * once the window has passed.
     */
    private static void sendChanged(CloudChannel channel, String type,
                                    Supplier<JsonObject> payload, Tracked track, long now) {
        if (now - track.lastAt < SNAPSHOT_MIN_INTERVAL_MS) {
            return;
        }
        JsonObject body = payload.get();
        String serialized = body.toString();
        // Equality is on the serialized string, so any change in field order or value counts as a
        // change.
        if (serialized.equals(track.lastPayload)) {
            return;
        }
        if (send(channel, type, body)) {
            track.remember(serialized, now);
        }
    }

    /**
     * Both the open channel and the telemetry setting are checked on every welcome and tick, so
     * turning telemetry off stops sends without closing the channel.
     */
    private boolean enabled(CloudChannel channel) {
        return channel.isOpen() && telemetryEnabled.getAsBoolean();
    }

    /**
     * Rechecks the channel per message because it can close between the several sends of one
     * welcome, tick or request.
     */
    private static boolean send(CloudChannel channel, String type, JsonObject payload) {
        return channel.isOpen() && channel.send(type, payload);
    }

    private JsonObject statusPayload() {
        ServerMonitorManager.ServerStateSnapshot state = monitor.currentStateSnapshot();
        Runtime runtime = Runtime.getRuntime();
        // Used memory is total minus free heap in whole megabytes; integer division truncates,
        // e.g. 3.5 GiB used gives 3584.
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMb = runtime.maxMemory() / (1024 * 1024);
        // JVM uptime is reported in whole seconds, truncating the milliseconds.
        long uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;

        JsonObject payload = new JsonObject();
        payload.addProperty("playerCount",
                clampInt(state.playerCount, 0, MAX_PLAYERS_COUNT));
        payload.addProperty("maxPlayers",
                clampInt(state.maxPlayers, 0, MAX_PLAYERS_COUNT));
        // TPS is bounded to 0..100 and rounded to two decimals; a NaN or infinite value becomes
        // 0.0 through clamp.
        payload.addProperty("tps", round(clamp(monitor.getCurrentTPS(), 0.0, 100.0), 2));
        payload.addProperty("cpuPercent",
                round(clamp(monitor.sampledCpuPercent(), 0.0, 10000.0), 2));
        payload.addProperty("memUsedMb", clampLong(usedMb, 0, MAX_MEMORY_MB));
        payload.addProperty("memMaxMb", clampLong(maxMb, 0, MAX_MEMORY_MB));
        payload.addProperty("software", software(state.serverVersion));
        payload.addProperty("ultitoolsVersion", ultitoolsVersion());
        payload.addProperty("uptimeSeconds", clampLong(uptimeSeconds, 0, MAX_UPTIME_SECONDS));
        payload.addProperty("worldCount", clampInt(state.worldCount, 0, MAX_WORLD_COUNT));
        return payload;
    }

    /**
     * The cap counts only accepted entries, so rejected players do not use up the 1000 slots.
     */
    private JsonObject playersPayload() {
        JsonArray array = new JsonArray();
        for (com.google.gson.JsonElement element : monitor.currentStateSnapshot().onlinePlayers) {
            if (array.size() >= MAX_PLAYER_ENTRIES) {
                break;
            }
            JsonObject player = playerEntry(element);
            if (player != null) {
                array.add(player);
            }
        }
        JsonObject payload = new JsonObject();
        payload.add("players", array);
        return payload;
    }

    /**
     * Every rejection goes through omitEntity, which logs at FINE and returns null, so
     * playersPayload just skips the entry. The uuid and name must match the shared contract
     * patterns, the name being cut to 32 code points before the check.
     */
    private static JsonObject playerEntry(com.google.gson.JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return omitEntity("a player entry is not an object");
        }
        JsonObject source = element.getAsJsonObject();
        String uuid = text(source, "uuid");
        if (uuid == null || !ContractPrimitives.MC_UUID.matcher(uuid).matches()) {
            return omitEntity("a player has no representable uuid");
        }
        String name = cutCodePoints(text(source, "name"), 32);
        if (name == null || !ContractPrimitives.MC_NAME.matcher(name).matches()) {
            return omitEntity("a player has no representable name");
        }
        String world = nonEmpty(cutCodePoints(text(source, "world"),
                MAX_WORLD_NAME_CODE_POINTS));
        if (world == null) {
            return omitEntity("a player has no representable world name");
        }
        String gameMode = lowerCase(text(source, "gameMode"));
        if (!contains(GAME_MODES, gameMode)) {
            return omitEntity("a player has no representable game mode");
        }
        JsonObject player = new JsonObject();
        player.addProperty("uuid", uuid);
        player.addProperty("name", name);
        player.addProperty("world", world);
        // Missing or non-numeric health becomes 0.0, and values above MAX_HEALTH are capped before
        // rounding.
        player.addProperty("health",
                round(clamp(number(source, "health"), 0.0, MAX_HEALTH), 2));
        player.addProperty("maxHealth",
                round(clamp(number(source, "maxHealth"), 0.0, MAX_HEALTH), 2));
        player.addProperty("gameMode", gameMode);
        player.addProperty("op", bool(source, "op"));
        return player;
    }

    /**
     * Entries without an object shape or a non-blank name are skipped silently without logging; a
     * blank version becomes "unknown", and the description is sent as an explicit JSON null when
     * it is absent or blank.
     */
    private JsonObject pluginsPayload() {
        JsonArray array = new JsonArray();
        for (com.google.gson.JsonElement element : monitor.currentStateSnapshot().plugins) {
            if (array.size() >= MAX_PLUGIN_ENTRIES) {
                break;
            }
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject source = element.getAsJsonObject();
            String name = nonEmpty(cutCodePoints(text(source, "name"),
                    MAX_PLUGIN_NAME_CODE_POINTS));
            if (name == null) {
                continue;
            }
            String version = nonEmpty(cutCodePoints(text(source, "version"),
                    MAX_VERSION_CODE_POINTS));
            JsonObject plugin = new JsonObject();
            plugin.addProperty("name", name);
            plugin.addProperty("version", version == null ? UNKNOWN_PLUGIN_VERSION : version);
            com.google.gson.JsonElement rawDescription = source.get("description");
            // Both an absent key and a JSON null map to a null description here.
            String description = rawDescription == null || rawDescription.isJsonNull()
                    ? null : rawDescription.getAsString();
            description = nonEmpty(cutCodePoints(description,
                    MAX_DESCRIPTION_CODE_POINTS));
            if (description == null) {
                plugin.add("description", com.google.gson.JsonNull.INSTANCE);
            } else {
                plugin.addProperty("description", description);
            }
            plugin.addProperty("enabled", bool(source, "enabled"));
            array.add(plugin);
        }
        JsonObject payload = new JsonObject();
        payload.add("plugins", array);
        return payload;
    }

    /**
     * Like playersPayload, the cap counts only accepted worlds.
     */
    private JsonObject worldsPayload() {
        JsonArray array = new JsonArray();
        for (com.google.gson.JsonElement element : monitor.currentStateSnapshot().worlds) {
            if (array.size() >= MAX_WORLD_ENTRIES) {
                break;
            }
            JsonObject world = worldEntry(element);
            if (world != null) {
                array.add(world);
            }
        }
        JsonObject payload = new JsonObject();
        payload.add("worlds", array);
        return payload;
    }

    /**
     * Only a non-blank name is required; every other field falls back to a default instead of
     * dropping the world.
     */
    private static JsonObject worldEntry(com.google.gson.JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject source = element.getAsJsonObject();
        String name = nonEmpty(cutCodePoints(text(source, "name"),
                MAX_WORLD_NAME_CODE_POINTS));
        if (name == null) {
            return null;
        }
        String environment = lowerCase(text(source, "environment"));
        String difficulty = lowerCase(text(source, "difficulty"));

        JsonObject world = new JsonObject();
        world.addProperty("name", name);
        world.addProperty("environment",
                contains(ENVIRONMENTS, environment) ? environment : "custom");
        world.addProperty("difficulty",
                contains(DIFFICULTIES, difficulty) ? difficulty : "normal");
        world.addProperty("playerCount",
                clampInt(integer(source, "playerCount"), 0, MAX_PLAYERS_COUNT));
        world.addProperty("loadedChunks",
                clampInt(integer(source, "loadedChunks"), 0,
                        MAX_LOADED_CHUNKS));
        world.addProperty("pvp", bool(source, "pvpEnabled"));

        // A missing or non-object spawn location yields 0, 0, 0, and each axis is bounded to plus
        // or minus 30,000,000.
        com.google.gson.JsonElement spawn = source.get("spawnLocation");
        JsonObject point = new JsonObject();
        point.addProperty("x", clampInt(spawnCoordinate(spawn, "x"),
                -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE));
        point.addProperty("y", clampInt(spawnCoordinate(spawn, "y"),
                -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE));
        point.addProperty("z", clampInt(spawnCoordinate(spawn, "z"),
                -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE));
        world.add("spawn", point);
        return world;
    }

    /**
     * Returns null so callers can reject an entry and return in one statement.
     */
    private static JsonObject omitEntity(String reason) {
        LOGGER.log(Level.FINE,
                "UltiCloud: omitted an entry from a telemetry snapshot ({0}).", reason);
        return null;
    }

    /**
     * Joins brand and version with a space when both are non-blank, uses whichever one exists
     * otherwise, and falls back to "Unknown" when neither does; the result is then cut to 128 code
     * points.
     */
    private static String software(String serverVersion) {
        String brand = Bukkit.getName();
        String version = nonEmpty(serverVersion);
        String software;
        if (nonEmpty(brand) == null) {
            software = version == null ? UNKNOWN_SOFTWARE : version;
        } else {
            software = version == null ? brand : brand + " " + version;
        }
        return cutCodePoints(software, MAX_SOFTWARE_CODE_POINTS);
    }

    /**
     * Tries the plugin descriptor version first, then the "version" value from the environment,
     * and finally "0.0.0"; a runtime exception from the environment lookup also yields "0.0.0".
     */
    private static String ultitoolsVersion() {
        UltiTools plugin = UltiTools.getInstance();
        String fromDescription = null;
        if (plugin != null && plugin.getDescription() != null) {
            fromDescription = plugin.getDescription().getVersion();
        }
        String parsed = semver(fromDescription);
        if (parsed != null) {
            return parsed;
        }
        try {
            return orDefault(semver(UltiTools.getEnv().getString("version")), UNKNOWN_VERSION);
        } catch (RuntimeException ignored) {
            return UNKNOWN_VERSION;
        }
    }

    /**
     * A trimmed value that fully matches the contract version pattern and fits in 64 code points
     * is returned as is; otherwise the first embedded version is taken, and null means none was
     * found.
     */
    private static String semver(String raw) {
        String trimmed = nonEmpty(raw);
        if (trimmed == null) {
            return null;
        }
        if (ContractPrimitives.SEMVER.matcher(trimmed).matches()
                && codePoints(trimmed) <= MAX_VERSION_CODE_POINTS) {
            return trimmed;
        }
        Matcher embedded = EMBEDDED_SEMVER.matcher(trimmed);
        return embedded.find() ? embedded.group() : null;
    }

    private static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Only JSON strings are accepted, so a numeric or boolean value yields null instead of being
     * coerced to text.
     */
    private static String text(JsonObject object, String key) {
        com.google.gson.JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString() ? element.getAsString() : null;
    }

    /**
     * Missing, null or non-boolean values all read as false.
     */
    private static boolean bool(JsonObject object, String key) {
        com.google.gson.JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    /**
     * Missing or non-numeric values read as 0.0.
     */
    private static double number(JsonObject object, String key) {
        com.google.gson.JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isNumber() ? element.getAsDouble() : 0.0;
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    private static int integer(JsonObject object, String key) {
        com.google.gson.JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isNumber() ? element.getAsInt() : 0;
    }

    private static int spawnCoordinate(com.google.gson.JsonElement spawnLocation, String axis) {
        return spawnLocation != null && spawnLocation.isJsonObject()
                ? integer(spawnLocation.getAsJsonObject(), axis) : 0;
    }

    /**
     * Uses Locale.ROOT so the match against the lowercase lists does not depend on the default
     * locale.
     */
    private static String lowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] values, String value) {
        if (value == null) {
            return false;
        }
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the trimmed text, or null when nothing but whitespace remains; callers cut first and
     * then call this, so a cut that ends in spaces is still trimmed.
     */
    private static String nonEmpty(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static int codePoints(String value) {
        return value.codePointCount(0, value.length());
    }

    /**
     * offsetByCodePoints finds the char index after the last kept code point, so a surrogate pair
     * is never split. Example: a 130 code point name with limit 128 keeps its first 128.
     */
    private static String cutCodePoints(String value, int maxCodePoints) {
        if (value == null) {
            return null;
        }
        if (codePoints(value) <= maxCodePoints) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, maxCodePoints));
    }

    /**
     * A non-finite value returns the lower bound instead of passing NaN into the payload.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Example: 19.996 with two decimals becomes round(1999.6) / 100, which is 20.0.
     */
    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }
}
