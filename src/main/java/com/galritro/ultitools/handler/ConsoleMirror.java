package com.galritro.ultitools.handler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.ApiStatus;

/**
 * Routes what is printed to System.out and System.err into java.util.logging, one record a line
 * (logger {@code STDOUT} at INFO, {@code STDERR} at WARNING), as Paper does; the server's console
 * handler prints it from there, and the log handlers see it too.
 */
@ApiStatus.Internal
public final class ConsoleMirror {

    private ConsoleMirror() {
    }

    /** Installs the mirror on both streams; a stream already mirrored is left as it is. */
    public static synchronized void install() {
        // A stream that is already a Mirror is not wrapped again, so a second install changes
        // nothing.
        if (!(System.out instanceof Mirror)) {
            System.setOut(new Mirror(System.out, Logger.getLogger("STDOUT"), Level.INFO));
        }
        if (!(System.err instanceof Mirror)) {
            System.setErr(new Mirror(System.err, Logger.getLogger("STDERR"), Level.WARNING));
        }
    }

    private static final class Mirror extends PrintStream {

        private Mirror(PrintStream original, Logger logger, Level level) {
            // Autoflush is on, and the encoding matches the one LineLogger decodes with, so
            // characters round-trip.
            super(new LineLogger(original, logger, level), true, Charset.defaultCharset());
        }
    }

    /** Collects bytes up to each line end and logs the line. */
    private static final class LineLogger extends OutputStream {

        /** Set while this thread logs a mirrored line, so a handler that prints does not loop. */
        private static final ThreadLocal<Boolean> LOGGING = ThreadLocal.withInitial(() -> false);

        private final PrintStream original;

        private final Logger logger;

        private final Level level;

        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        private LineLogger(PrintStream original, Logger logger, Level level) {
            this.original = original;
            this.logger = logger;
            this.level = level;
        }

        @Override
        public void write(int b) {
            // While this thread is logging a mirrored line, anything a handler prints goes to the
            // original stream; sending it back into the logger would recurse without end.
            if (LOGGING.get()) {
                original.write(b);
                return;
            }
            // Bytes gather until '\n', so text printed without a line end stays buffered until the
            // next newline arrives.
            if (b != '\n') {
                line.write(b);
                return;
            }
            // The whole line is decoded at once, so a multi-byte character split across write
            // calls is rejoined first.
            String text = line.toString(Charset.defaultCharset());
            line.reset();
            LOGGING.set(true);
            try {
                // A trailing '\r' is dropped so CRLF and LF lines log alike: "done\r" becomes
                // "done".
                logger.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
            } finally {
                LOGGING.set(false);
            }
        }

        @Override
        public void flush() {
            // Outside logging nothing is forwarded; a partial line stays buffered rather than
            // being printed half-done.
            if (LOGGING.get()) {
                original.flush();
            }
        }
    }
}
