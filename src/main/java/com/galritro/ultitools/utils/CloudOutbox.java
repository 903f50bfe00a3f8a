package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * The reliable buffer of the local UltiCloud connection: player.join and player.leave events
 * kept until the gateway acks them. Over capacity the oldest entries are dropped and counted, so
 * the next welcome can report the loss in an {@code outbox.overflow} frame.
 *
 * <p>The CloudSession monitor, the AgentProtocol lock and CloudStateStore's write lock all reach
 * it, so every method synchronizes on the buffer itself, as {@link CommandDedupeSet} does.
 */
final class CloudOutbox {

    /**
     * Read once per enqueue to stamp the new entry's ts; entries that are restored keep the ts
     * they were saved with.
     */
    private final LongSupplier clock;
    /** Insertion order is enqueue order: the iterator's first entry is always the oldest. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Always at least 1: the constructor and setCapacity both reject anything lower.
     */
    private int capacity;
    /** Overflow drops not yet reported to the gateway. */
    private long dropped;
    /**
     * Set by every change to entries or dropped, so the state file is known to need a write.
     */
    private boolean dirty;
    /**
     * Only ever increases, even on a restore, so an equal count means nothing changed in between.
     */
    private long modCount;

    CloudOutbox(int capacity, LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
        checkCapacity(capacity);
        this.capacity = capacity;
    }

    private static void checkCapacity(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be at least 1, was " + capacity);
        }
    }

    /**
     * Buffers a new event under a fresh ULID and the clock's time. The new entry is newest, so a
     * full buffer drops older entries, never this one.
     */
    synchronized Entry enqueue(String type, JsonObject record) {
        // The time is taken under the lock, so entries in enqueue order never have falling times
        // unless the clock itself goes back.
        Entry entry = new Entry(Ulid.next(), type, clock.getAsLong(), record);
        entries.put(entry.id(), entry);
        evictToCapacity();
        touch();
        return entry;
    }

    /** The entries not yet acked, oldest first, as a copy that may be iterated while sending. */
    synchronized List<Entry> unacked() {
        return new ArrayList<>(entries.values());
    }

    /** Removes the acked entries; ids that are not buffered are ignored. */
    synchronized void ack(List<String> ids) {
        boolean removed = false;
        for (String id : ids) {
            // The remove runs for every id even once removed is true, so a list with one hit still
            // removes all its ids.
            removed |= entries.remove(id) != null;
        }
        if (removed) {
            touch();
        }
    }

    /** Applies the negotiated capacity, dropping the oldest entries over it at once. */
    synchronized void setCapacity(int max) {
        checkCapacity(max);
        this.capacity = max;
        if (evictToCapacity()) {
            touch();
        }
    }

    synchronized long droppedSinceLastReport() {
        return dropped;
    }

    /** Subtracts what was reported; drops counted after the report was built stay counted. */
    synchronized void markOverflowReported(long reported) {
        if (reported > 0) {
            // Clamped at 0 in case a restore lowered the count after the report was taken. For
            // example, dropped 5 and reported 3 leaves 2, while reported 7 leaves 0 rather than
            // -2.
            dropped = Math.max(0L, dropped - reported);
            touch();
        }
    }

    /** The buffered entries, oldest first, with the drop count and the modCount they were taken at. */
    synchronized Snapshot snapshot() {
        return new Snapshot(new ArrayList<>(entries.values()), dropped, modCount);
    }

    /** Replaces the buffer with persisted entries at or under the current capacity. */
    synchronized void restore(List<Entry> events, long droppedCount) {
        entries.clear();
        for (Entry entry : events) {
            // A duplicate id keeps its first entry, at the first entry's position.
            entries.putIfAbsent(entry.id(), entry);
        }
        dropped = droppedCount;
        if (evictToCapacity()) {
            touch();
        } else {
            // The loaded state matches the file, so it is not dirty; an empty restore therefore
            // does not force a write of an empty file. The count still advances, so a modCount
            // read before the restore never matches afterwards.
            dirty = false;
            modCount += 1;
        }
    }

    /** Forgets every entry and the drop count, and marks the buffer dirty so the file is rewritten. */
    synchronized void clear() {
        entries.clear();
        dropped = 0L;
        touch();
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    /** Clears the dirty flag only when no change happened since {@code expectedModCount} was read. */
    synchronized void clearDirtyIfUnchanged(long expectedModCount) {
        // For example, a snapshot taken at modCount 7 and an enqueue during the write make this 8.
        // The flag then stays set, so the next save writes again.
        if (modCount == expectedModCount) {
            dirty = false;
        }
    }

    private boolean evictToCapacity() {
        boolean removed = false;
        Iterator<String> it = entries.keySet().iterator();
        // Stops as soon as the size is within capacity. For example, 5 entries over a capacity of
        // 3 removes the two oldest and adds 2 to dropped.
        while (entries.size() > capacity && it.hasNext()) {
            it.next();
            it.remove(); // the oldest entry goes first
            dropped++;
            removed = true;
        }
        return removed;
    }

    private void touch() {
        dirty = true;
        modCount++;
    }

    /** One buffered event: its frame id, type, time and payload. */
    static final class Entry {
        private final String id;
        private final String type;
        private final long ts;
        private final JsonObject payload;

        Entry(String id, String type, long ts, JsonObject payload) {
            this.id = Objects.requireNonNull(id, "id");
            this.type = Objects.requireNonNull(type, "type");
            this.ts = ts;
            this.payload = Objects.requireNonNull(payload, "payload");
        }

        String id() {
            return id;
        }

        String type() {
            return type;
        }

        long ts() {
            return ts;
        }

        JsonObject payload() {
            return payload;
        }
    }

    /** The buffer's contents at one modCount. */
    static final class Snapshot {
        private final List<Entry> entries;
        private final long dropped;
        private final long modCount;

        private Snapshot(List<Entry> entries, long dropped, long modCount) {
            this.entries = entries;
            this.dropped = dropped;
            this.modCount = modCount;
        }

        List<Entry> entries() {
            return entries;
        }

        long dropped() {
            return dropped;
        }

        long modCount() {
            return modCount;
        }
    }
}
