// Stand-in for Paper's org.bukkit.event.Event: something a plugin manager hands to listeners.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread, a synchronous one on it. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
