package com.galritro.ultitools.manager;

import com.galritro.ultitools.websocket.SensitiveCommandRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Runs console command lines for the UltiCloud panel: refuses a line that the
 * {@code ultipanel.commands.blocked} list in config.yml names, dispatches the rest on the main
 * thread through the server's command map, and captures what the command says back.
 */
public final class CommandExecutionManager {

    /** The config list of blocked command lines. */
    public static final String BLOCKED_KEY = "ultipanel.commands.blocked";
    /** The most output lines captured from one command; later lines only set truncated. */
    static final int MAX_LINES = 1000;

    private static final Logger LOGGER = Logger.getLogger(CommandExecutionManager.class.getName());

    private final Plugin plugin;

    public CommandExecutionManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs {@code command} for {@code actor} and answers {@code sink} exactly once. The block
     * list is checked on the calling thread; the dispatch is handed to {@code mainThread}.
     */
    public void execute(String command, String actor, Executor mainThread, CommandResultSink sink) {
        // Example: "/Minecraft:OP   Alex" normalises to "op alex", so the block list matches
        // however the panel spells the line.
        String line = normalise(command);
        // Read on every call, like the capability switches, so an edit applies without a restart.
        for (String entry : plugin.getConfig().getStringList(BLOCKED_KEY)) {
            String blocked = normalise(entry);
            // An entry blocks the line it equals and every line that continues it with arguments,
            // so "op" blocks "op Alex" but not "ops".
            if (!blocked.isEmpty() && (line.equals(blocked) || line.startsWith(blocked + " "))) {
                sink.blocked(entry, "This command is blocked on this server by '" + BLOCKED_KEY
                        + "' in config.yml.");
                return;
            }
        }
        // Only the block check runs on the calling thread. The dispatch, like any Bukkit command,
        // belongs on the server's main thread.
        mainThread.execute(() -> dispatch(command, actor, sink));
    }

    private void dispatch(String command, String actor, CommandResultSink sink) {
        String name = SensitiveCommandRegistry.commandName(command);
        LOGGER.info("UltiCloud: " + actor + " issued server command: /" + name);
        CapturingSender sender = new CapturingSender(actor);
        long started = System.nanoTime();
        boolean known;
        try {
            // One leading slash is dropped because dispatchCommand takes the line without it.
            known = Bukkit.dispatchCommand(sender, command.startsWith("/") ? command.substring(1) : command);
        } catch (RuntimeException ex) {
            // The exception text stays in the server log; the panel gets a fixed message.
            LOGGER.log(Level.WARNING, "UltiCloud: the panel's command /" + name + " failed.", ex);
            sink.failed("The command '" + name + "' failed with an internal error.");
            return;
        }
        if (!known) {
            sink.failed("Unknown command '" + name + "'.");
            return;
        }
        // close() is evaluated before truncated is read, so no later message can add lines or set
        // truncated after the copy is taken. The time covers the dispatch only, not the wait for
        // the main thread.
        sink.completed(sender.close(), sender.truncated,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
    }

    /** Lower case, without a leading slash, a {@code namespace:} prefix or repeated spaces. */
    private static String normalise(String line) {
        String text = line.strip().toLowerCase(Locale.ROOT);
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        String[] words = text.split("\\s+", 2);
        // The name is what follows the last colon, so "minecraft:op" and "op" are blocked alike.
        // Arguments keep their colons.
        String name = words[0].substring(words[0].lastIndexOf(':') + 1);
        // Arguments are rejoined with single spaces. An empty or blank line normalises to "",
        // which no entry matches.
        return words.length == 1 ? name : name + " " + String.join(" ", words[1].split("\\s+"));
    }

    /** The answer to one {@link #execute} call; exactly one method is called. */
    public interface CommandResultSink {

        /** The line matches {@code matched}, an entry of the block list. */
        void blocked(String matched, String message);

        /** The command ran and said {@code lines}; {@code truncated} when lines were dropped. */
        void completed(List<String> lines, boolean truncated, long executionMs);

        /** The server knows no such command, or the command threw. */
        void failed(String message);
    }

    /** A command sender named after the actor that keeps every message it is sent as lines. */
    private static final class CapturingSender implements CommandSender {

        private final String name;
        private final List<String> lines = new ArrayList<>();
        private boolean truncated;
        private boolean closed;

        CapturingSender(String name) {
            this.name = name;
        }

        @Override
        public synchronized void sendMessage(String message) {
            // A message sent after the result went out is not part of it.
            if (closed) {
                return;
            }
            // The -1 limit keeps trailing empty lines, so "a\n" gives "a" and "". A null message
            // is kept as the line "null".
            for (String line : String.valueOf(message).split("\n", -1)) {
                // From the 1001st line on, lines are dropped and only truncated is set.
                if (lines.size() < MAX_LINES) {
                    lines.add(line);
                } else {
                    truncated = true;
                }
            }
        }

        @Override
        public String getName() {
            return name;
        }

        synchronized List<String> close() {
            // From here on sendMessage ignores messages. The returned copy is unmodifiable.
            closed = true;
            return List.copyOf(lines);
        }
    }
}
