package com.galritro.ultitools.handler;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.manager.UltiPanelLogTransmitter;
import com.galritro.ultitools.websocket.PanelConnectionLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;

/**
 * The root-logger handler that streams the server's log to the UltiCloud panel: each record at or
 * above the configured level becomes one line, with UltiCloud credentials redacted.
 */
@ApiStatus.Internal
public final class SystemLogHandler extends Handler {

    /** Config key of the least severe level streamed. */
    private static final String LEVEL_KEY = "ultipanel.logging.level";

    /** A server credential secret, also when cut short. */
    private static final Pattern SECRET = Pattern.compile("ucs_[A-Za-z0-9_-]+");

    /**
     * The prefix is kept so a reader sees a secret was there: "ucs_ab-9" becomes "ucs_***".
     */
    private static final String REDACTED = "ucs_***";

    private final Formatter formatter = new SimpleFormatter();

    private final UltiPanelLogTransmitter transmitter;

    /**
     * Records the replay handler delivered. Such a record can also reach this handler live, when
     * it was logged while the handler went live; it is then not sent twice.
     */
    private final Set<LogRecord> replayed = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Call loadConfiguration before records arrive; until then the Handler default level applies.
     */
    public SystemLogHandler(UltiPanelLogTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    /** Reads the level from {@code ultipanel.logging.level}: INFO when unset or not a level. */
    public void loadConfiguration() {
        UltiTools plugin = UltiTools.getInstance();
        // An absent key gives "INFO"; only a missing plugin leaves it null and keeps INFO.
        String configured = plugin == null ? null : plugin.getConfig().getString(LEVEL_KEY, "INFO");
        Level level = Level.INFO;
        if (configured != null) {
            try {
                // Trimmed and upper-cased so " warning " parses as WARNING; Level.parse also takes
                // a number such as "900".
                level = Level.parse(configured.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException notALevel) {
                PanelConnectionLog.log(Level.WARNING, "UltiCloud: " + LEVEL_KEY + " '" + configured
                        + "' is not a log level; INFO is used.");
            }
        }
        // Reached on a bad value too, so the level is never left at an earlier setting; isLoggable
        // compares against it.
        setLevel(level);
    }

    /** The handler early-captured records are replayed through, before this one goes live. */
    public Handler replayHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Marked before delivery, so a live publish of the same record, however soon,
                // finds it and skips it. The set holds records weakly, so ones never seen live do
                // not pile up.
                replayed.add(record);
                deliver(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void publish(LogRecord record) {
        // remove is true only once per replayed record, so each record is sent at most once.
        if (!replayed.remove(record)) {
            deliver(record);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /** The text with every {@code ucs_} secret replaced; null stays null. */
    public static String redact(String text) {
        return text == null ? null : SECRET.matcher(text).replaceAll(REDACTED);
    }

    private void deliver(LogRecord record) {
        // isLoggable applies both the level and any filter set on this handler.
        if (isLoggable(record)) {
            // The line is built and redacted only when the transmitter calls the supplier, never
            // before.
            transmitter.transmit(record.getMillis(), record.getLevel(), () -> redact(line(record)));
        }
    }

    /** The formatted message, followed by the stack trace when the record carries one. */
    private String line(LogRecord record) {
        // formatMessage fills in the parameters only, without SimpleFormatter's date and level
        // header.
        String message = formatter.formatMessage(record);
        if (record.getThrown() == null) {
            return message;
        }
        StringWriter trace = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(trace));
        // The trace's closing line break is stripped; secrets inside the trace are redacted along
        // with the message.
        return message + "\n" + trace.toString().stripTrailing();
    }
}
