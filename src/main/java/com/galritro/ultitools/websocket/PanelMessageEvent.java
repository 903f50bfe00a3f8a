package com.galritro.ultitools.websocket;

import com.google.gson.JsonObject;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired, off the main thread, for each panel request handed to a module's panel responder, so
 * other code can observe it; the responder answers it whatever a listener does.
 */
public final class PanelMessageEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so every instance of this event
     * shares this one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String messageType;
    private final JsonObject envelope;
    private final JsonObject data;

    public PanelMessageEvent(String messageType, JsonObject envelope, JsonObject data) {
        // True marks the event asynchronous; Bukkit refuses to fire an asynchronous event from the
        // main thread, so it must be fired from a worker.
        super(true);
        this.messageType = messageType;
        this.envelope = envelope;
        this.data = data;
    }

    /** The responder's message type, {@code <module identifier>:<action>}. */
    public String getMessageType() {
        return messageType;
    }

    /** The request frame: {@code v}, {@code id}, {@code type}, {@code ts} and {@code payload}. */
    public JsonObject getEnvelope() {
        return envelope;
    }

    /** What the responder got: the request's params plus {@code actor}. */
    public JsonObject getData() {
        return data;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
