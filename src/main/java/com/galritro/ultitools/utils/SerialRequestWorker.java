package com.galritro.ultitools.utils;

import com.galritro.ultitools.websocket.CloudChannel;
import com.galritro.ultitools.websocket.CloudRequest;
import com.galritro.ultitools.websocket.CloudRequestHandler;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Runs file-management operations one at a time, off the connection thread, so a slow request never stalls the
 * agent's message intake.
 *
 * <p>Work waiting beyond the queue capacity is refused rather than queued, and the refusal is
 * answered with {@code rate_limited} rather than dropped.
 *
 * <p>On a plugin reload the worker must be closed, which shuts the thread down and drops
 * everything queued.
 */
final class SerialRequestWorker {

    /** Name of the worker thread. */
    static final String THREAD_NAME = "UltiTools-CloudFiles";

    /**
     * Most tasks that may wait behind the one running operation; past this, submissions are
     * refused with rate_limited.
     */
    static final int DEFAULT_CAPACITY = 64;
    /** Worker threads exist only while there is work to do: the executor lets core threads time out. */
    private static final long IDLE_SECONDS = 30;
    private static final Logger LOGGER = Logger.getLogger(SerialRequestWorker.class.getName());

    private final BlockingQueue<Runnable> queue;
    private final ThreadPoolExecutor executor;
    private final ShutdownGate shutdown;

    SerialRequestWorker(int capacity) {
        this(capacity, new ShutdownGate(ShutdownGate.Signal.OPEN, null));
    }

    /**
     * @param shutdown the admission gate every covered request passes through: such a request is
     *                 refused, not started, once the server is stopping. Uncovered types are not
     *                 gated.
     */
    SerialRequestWorker(int capacity, ShutdownGate shutdown) {
        this.shutdown = Objects.requireNonNull(shutdown, "shutdown");
        // A capacity of zero or less still yields a queue of one, since ArrayBlockingQueue rejects
        // a capacity below one.
        this.queue = new ArrayBlockingQueue<>(Math.max(1, capacity));
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, THREAD_NAME);
            // Daemon, so a worker that is still busy never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        };
        // One thread only: the operations must not run two at a time. AbortPolicy so an
        // over-full queue reports back instead of silently discarding a request.
        this.executor = new ThreadPoolExecutor(1, 1, IDLE_SECONDS, TimeUnit.SECONDS, queue, factory,
                new ThreadPoolExecutor.AbortPolicy());
        // With core time-out on, the single thread ends after 30 idle seconds and a new one is
        // made on the next submit.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /** The handler to register: it runs its operations here, so the connection thread never does. */
    CloudRequestHandler wrap(CloudRequestHandler handler) {
        return new CloudRequestHandler() {
            @Override
            public void handle(CloudRequest request, CloudChannel channel) {
                submit(handler, request, channel);
            }
        };
    }

    /** Stops the worker and drops anything still waiting. */
    void close() {
        // Shutdown first so no new task is accepted, then the clear drops what was waiting; a task
        // already running still finishes.
        executor.shutdown();
        queue.clear();
    }

    private void submit(CloudRequestHandler handler, CloudRequest request, CloudChannel channel) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleUnlessShuttingDown(handler, request, channel);
                }
            });
        } catch (RejectedExecutionException refused) {
            // After close a refusal is expected and is not a rate limit, so no reply is sent and
            // nothing is logged.
            if (executor.isShutdown()) {
                return;
            }
            LOGGER.warning("UltiCloud: too many file requests are waiting; " + request.type()
                    + " was refused.");
            channel.replyError(request.id(), "error", "rate_limited",
                    "Too many file requests are waiting on this server; try again shortly.", null);
        }
    }

    /**
     * Runs on the worker thread, so the gate is checked when the operation starts, not when it was
     * queued.
     */
    private void handleUnlessShuttingDown(CloudRequestHandler handler, CloudRequest request,
            CloudChannel channel) {
        // Only the covered types are gated; everything else runs as usual.
        if (!ShutdownGate.covers(request.type())) {
            handle(handler, request, channel);
            return;
        }
        // A false enter must not be followed by exit; only an admitted operation is balanced by
        // the finally below.
        if (!shutdown.enter()) {
            shutdown.refuse(request, channel);
            return;
        }
        try {
            handle(handler, request, channel);
        } finally {
            shutdown.exit();
        }
    }

    /**
     * Every failure the handler throws ends in a reply, so the panel is never left waiting on a
     * request id.
     */
    private static void handle(CloudRequestHandler handler, CloudRequest request, CloudChannel channel) {
        try {
            handler.handle(request, channel);
        } catch (InvalidFrameException invalid) {
            // Checked before RuntimeException so a schema mismatch keeps its own error code rather
            // than internal_error.
            channel.replyError(request.id(), "error", invalid.code(),
                    "Payload does not match the message schema.", null);
        } catch (RuntimeException failure) {
            // Nothing escapes a request unreported: the panel gets an internal_error reply.
            LOGGER.warning("UltiCloud: agent request rejected (internal_error); type="
                    + request.type() + ", exception=" + failure.getClass().getName() + ".");
            channel.replyError(request.id(), "error", "internal_error",
                    "The request could not be processed.", null);
        }
    }
}
