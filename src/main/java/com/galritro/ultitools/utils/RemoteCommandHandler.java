package com.galritro.ultitools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galritro.ultitools.manager.CommandExecutionManager;
import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Carries out a {@code command} request by routing it into
 * {@link CommandExecutionManager#execute} behind the dedupe ledger's
 * acknowledgement gate.
 *
 * <p>The manager answers through a sink with exactly one of: a
 * {@code command_blocked} error carrying a bounded {@code details.matched}
 * entry, a completed result with the output trimmed to the channel's byte
 * limit, or a {@code command_failed} error. Work the manager hands back is run
 * on the main thread.</p>
 *
 * <p>Both the initial execution and every main-thread action check the
 * {@code disabling} flag first; while the plugin is disabling the request is
 * answered with {@code internal_error} instead of being run.</p>
 */
final class RemoteCommandHandler implements CloudRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(RemoteCommandHandler.class.getName());
    /** 1..1000 characters with no CR or LF. */
    private static final Pattern COMMAND = Pattern.compile("^[^\\r\\n]{1,1000}$");
    /** The longest {@code details.matched} value, in code points. */
    private static final int MAX_DETAIL_CHARS = 500;
    /** Compact and HTML-escaping off: the measure matches the bytes framed. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final CommandExecutionManager manager;
    private final DedupeLedger ledger;
    private final Executor mainThread;
    private final BooleanSupplier disabling;

    RemoteCommandHandler(CommandExecutionManager manager, DedupeLedger ledger,
                         Executor mainThread, BooleanSupplier disabling) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.ledger = Objects.requireNonNull(ledger, "ledger");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.disabling = Objects.requireNonNull(disabling, "disabling");
    }

    @Override
    public void handle(CloudRequest request, CloudChannel channel) {
        PayloadReader payload = new PayloadReader(request.id(), request.payload())
                .keys(new String[]{"command"});
        // The pattern repeats the 1..1000 length rule and also forbids CR and LF, so a single
        // command cannot carry a second line.
        String command = payload.string("command", 1, 1000, COMMAND);

        CommandExecutionManager.CommandResultSink sink = new CommandExecutionManager.CommandResultSink() {
            @Override
            public void blocked(String matched, String message) {
                JsonObject details = new JsonObject();
                // The matched text can be any length; cutting it keeps the error frame small
                // without splitting a surrogate pair.
                details.addProperty("matched", cut(matched, MAX_DETAIL_CHARS));
                channel.replyError(request.id(), "command.result",
                        "command_blocked", message, details);
            }

            @Override
            public void completed(List<String> lines, boolean truncated, long executionMs) {
                // The manager's own truncated flag and the byte trim are ORed, so truncation from
                // either source is reported.
                BoundedOutput output = fitOutput(lines, channel.limits().commandOutputMaxBytes());
                JsonObject data = new JsonObject();
                data.add("output", output.lines);
                data.addProperty("truncated", truncated || output.truncated);
                data.addProperty("executionMs", executionMs);
                channel.replyOk(request.id(), "command.result", data);
            }

            @Override
            public void failed(String message) {
                channel.replyError(request.id(), "command.result",
                        "command_failed", message, null);
            }
        };

        try {
            // The disabling check runs twice: once when the gate releases the work, and again for
            // each action the manager hands to the main thread, because shutdown may begin in
            // between.
            AckFirstGate.handle(request, channel, ledger,
                    () -> runUnlessDisabling(
                    () -> manager.execute(
                            command,
                            "panel",
                            action -> mainThread.execute(() -> runUnlessDisabling(action, request, channel)),
                            sink),
                    request, channel));
        } catch (RuntimeException ex) {
            internalError(request, channel, ex);
        }
    }

    /**
     * The largest prefix of {@code lines} whose JSON array form fits
     * {@code maxBytes}. Sizes are summed once and then subtracted line by line
     * from the end, so trimming costs O(lines).
     */
    private static BoundedOutput fitOutput(List<String> lines, int maxBytes) {
        int[] sizes = new int[lines.size()];
        long total = 2; // the surrounding brackets
        for (int i = 0; i < lines.size(); i++) {
            // Each line is sized as its escaped, quoted JSON string in UTF-8, the same form GSON
            // writes into the array.
            sizes[i] = GSON.toJson(lines.get(i)).getBytes(StandardCharsets.UTF_8).length;
            total += sizes[i] + (i > 0 ? 1 : 0); // plus the joining comma
        }
        int keep = lines.size();
        // If even the empty array "[]" exceeds the limit, every line is dropped and the output is
        // marked truncated.
        while (keep > 0 && total > maxBytes) {
            // Removing the last line also removes the comma in front of it. The first line has no
            // comma, so with one line left only its size is subtracted.
            total -= sizes[keep - 1] + (keep > 1 ? 1 : 0);
            keep--;
        }
        JsonArray output = new JsonArray();
        for (int i = 0; i < keep; i++) {
            output.add(lines.get(i));
        }
        return new BoundedOutput(output, keep < lines.size());
    }

    /** The leading code points of {@code text}, without splitting a pair. */
    private static String cut(String text, int maxChars) {
        if (text == null) {
            return null;
        }
        // The limit counts code points. For example, a 501-code-point text keeps its first 500,
        // even when the cut point falls after a surrogate pair.
        return text.codePointCount(0, text.length()) <= maxChars
                ? text
                : text.substring(0, text.offsetByCodePoints(0, maxChars));
    }

    private void runUnlessDisabling(Runnable action, CloudRequest request, CloudChannel channel) {
        try {
            // The check is made at run time, because this may run long after the request arrived.
            if (disabling.getAsBoolean()) {
                // Answer the request instead of running it while the plugin
                // is disabling.
                LOGGER.fine("UltiCloud: refused a remote command while the plugin is disabling.");
                channel.replyError(request.id(), "command.result", "internal_error",
                        "The server is shutting down; this request was not carried out.", null);
                return;
            }
            action.run();
        } catch (RuntimeException ex) {
            internalError(request, channel, ex);
        }
    }

    private static void internalError(CloudRequest request, CloudChannel channel, RuntimeException failure) {
        // Only the exception class is logged, not its message.
        LOGGER.warning("UltiCloud: remote command framework failure; exception="
                + failure.getClass().getName());
        // The reply carries a fixed message, so exception text never reaches the panel.
        channel.replyError(request.id(), "command.result", "internal_error",
                "The command could not be processed.", null);
    }

    /** A command output array already trimmed to the byte limit. */
    private static final class BoundedOutput {
        private final JsonArray lines;
        private final boolean truncated;

        private BoundedOutput(JsonArray lines, boolean truncated) {
            this.lines = lines;
            this.truncated = truncated;
        }
    }
}
