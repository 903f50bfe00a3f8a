package com.galritro.ultitools.manager;

import java.util.function.Supplier;
import java.util.logging.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Carries captured log lines from the capture site to the agent's line sink. While the sink takes
 * no lines, nothing is built for it.
 */
@ApiStatus.Internal
public final class UltiPanelLogTransmitter {

    /** Where transmitted lines go. */
    public interface AgentLineSink {

        /**
         * Takes one line.
         *
         * @param ts      capture time in milliseconds
         * @param level   the record's level ({@code null} reads as INFO)
         * @param message the line, already redacted
         */
        void offer(long ts, Level level, String message);

        /** Whether lines are wanted right now. */
        boolean accepting();
    }

    private final AgentLineSink sink;

    public UltiPanelLogTransmitter(AgentLineSink sink) {
        this.sink = sink;
    }

    /**
     * Hands one line to the sink; the message is only built while the sink is accepting.
     *
     * @param message builds the redacted line
     */
    public void transmit(long ts, Level level, Supplier<String> message) {
        // accepting() is checked before the supplier runs, so building and redacting the line
        // costs nothing while the sink is idle. Nothing holds the sink between the two calls, so
        // offer can still arrive just after it stops accepting.
        if (sink.accepting()) {
            sink.offer(ts, level, message.get());
        }
    }
}
