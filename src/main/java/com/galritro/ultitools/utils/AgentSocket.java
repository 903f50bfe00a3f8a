package com.galritro.ultitools.utils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * {@link WebSocketClient} adapted to the abstract {@link AgentConnection.Handle}.
 * Callbacks are forwarded to {@link AgentConnection.SocketEvents}; the connection
 * decides what to do with them. No reconnect logic, no frame meaning.
 */
final class AgentSocket extends WebSocketClient implements AgentConnection.Handle {

    private static final int MAX_ERROR_TEXT = 200;

    private final AtomicReference<UpgradeRejection> sink;
    private final AgentConnection.SocketEvents events;
    private final BiConsumer<java.util.logging.Level, String> log;
    private volatile boolean abandoned;

    AgentSocket(URI uri, Map<String, String> headers, int connectTimeoutMs,
                AgentConnection.SocketEvents events,
                BiConsumer<java.util.logging.Level, String> log) {
        this(uri, headers, connectTimeoutMs, events, log, new AtomicReference<>());
    }

    private AgentSocket(URI uri, Map<String, String> headers, int connectTimeoutMs,
                        AgentConnection.SocketEvents events,
                        BiConsumer<java.util.logging.Level, String> log,
                        AtomicReference<UpgradeRejection> sink) {
        // The draft writes the upgrade response into the shared sink, so onClose can tell a
        // refused upgrade from a normal close.
        super(uri, new StatusCapturingDraft(sink), headers, connectTimeoutMs);
        this.sink = sink;
        this.events = events;
        this.log = log;
        // Disables the library's lost-connection checks.
        setConnectionLostTimeout(0);
        // A daemon thread does not keep the JVM alive at shutdown.
        setDaemon(true);
    }

    UpgradeRejection lastResponse() {
        return sink.get();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        if (abandoned) {
            // The attempt was abandoned while still connecting; never speak on it.
            close(AgentConnection.CLOSE_NORMAL, "abandoned attempt");
            return;
        }
        events.onOpen();
    }

    @Override
    public void onMessage(String message) {
        events.onText(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // A captured upgrade status other than 101 means the upgrade was refused;
        // report that instead of the close.
        UpgradeRejection rejection = sink.get();
        // Status 0 means no response was captured. Both 0 and 101 fall through to a normal close
        // report.
        if (rejection != null && rejection.status() != 0
                && rejection.status() != StatusCapturingDraft.SWITCHING_PROTOCOLS) {
            events.onUpgradeRefused(rejection.status(), rejection);
            return;
        }
        events.onClosed(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        // Only a truncated message with control characters replaced is logged.
        log.accept(java.util.logging.Level.WARNING,
                "UltiCloud: connection error: " + describe(ex));
    }

    @Override
    public boolean sendText(String text) {
        // Checked first, so a closed socket returns false without throwing. The catch covers a
        // close that races in after this check.
        if (!isOpen()) {
            return false;
        }
        try {
            send(text);
            return true;
        } catch (WebsocketNotConnectedException e) {
            return false;
        }
    }

    @Override
    public void closeAttempt(int code, String reason) {
        // Set before closing, so an onOpen that arrives later closes the socket instead of
        // notifying events.
        abandoned = true;
        if (isOpen()) {
            close(code, reason);
        } else {
            // Still connecting (or refused): this aborts the connect attempt.
            closeConnection(code, reason);
        }
    }

    private static String describe(Exception ex) {
        String raw = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        StringBuilder safe = new StringBuilder();
        // Caps the text at 200 characters and turns control characters such as CR and LF into
        // spaces, so one error stays on one log line.
        for (int i = 0; i < raw.length() && safe.length() < MAX_ERROR_TEXT; i++) {
            char c = raw.charAt(i);
            safe.append(Character.isISOControl(c) ? ' ' : c);
        }
        return safe.toString();
    }
}
