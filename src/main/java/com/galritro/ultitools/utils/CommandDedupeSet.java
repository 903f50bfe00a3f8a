package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Recently-seen command ids of the local UltiCloud connection. An id is
 * dropped by whichever comes first, {@code maxEntries} entries or the TTL;
 * eviction removes the oldest first-seen entries.
 *
 * <p>A receipt is the module's completion result for an id, capped on write
 * at {@value #MAX_RECEIPT_BYTES} serialized bytes.
 */
final class CommandDedupeSet {

    static final int DEFAULT_DEDUPE_MAX = 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    static final long DEFAULT_DEDUPE_TTL_MS = 24L * 60 * 60 * 1000;
    /** Per-id cap on a receipt's serialized size, measured at write time. */
    static final int MAX_RECEIPT_BYTES = 4096;

    private final LongSupplier clock;
    /**
     * Insertion order is first-seen order: an existing id is never re-put, so the iterator's first
     * entry is always the oldest.
     */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    // A receipt is kept exactly while its id is; every removal from `seen`
    // removes the receipt with it.
    private final Map<String, JsonObject> receipts = new HashMap<>();

    private int maxEntries;
    private long ttlMillis;
    private boolean dirty;
    private long modCount;

    CommandDedupeSet(int maxEntries, long ttlMillis, LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
        checkLimits(maxEntries, ttlMillis);
        this.maxEntries = maxEntries;
        this.ttlMillis = ttlMillis;
    }

    private static void checkLimits(int maxEntries, long ttlMillis) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be at least 1, was " + maxEntries);
        }
        if (ttlMillis < 1) {
            throw new IllegalArgumentException("ttlMillis must be at least 1, was " + ttlMillis);
        }
    }

    /**
     * Records {@code id} if it is new and reports whether it was. Expired ids are
     * swept first, so an id whose TTL lapsed counts as new again.
     */
    synchronized boolean firstSeen(String id) {
        Objects.requireNonNull(id, "id");
        long now = clock.getAsLong();
        boolean changed = expire(now);
        // An id already present keeps its original time; seeing it again never extends its TTL.
        boolean first = !seen.containsKey(id);
        if (first) {
            seen.put(id, now);
            // maxEntries is at least 1 and the new id is newest, so eviction never removes the id
            // just added.
            evictToMax();
            changed = true;
        }
        if (changed) {
            touch();
        }
        return first;
    }

    /** Applies new caps, swept and evicted to under them immediately. */
    synchronized void setLimits(int newMaxEntries, long newTtlMillis) {
        checkLimits(newMaxEntries, newTtlMillis);
        this.maxEntries = newMaxEntries;
        this.ttlMillis = newTtlMillis;
        boolean expired = expire(clock.getAsLong());
        if (evictToMax() || expired) {
            touch();
        }
    }

    /** The live entries, oldest first, receipts included. */
    synchronized List<Seen> snapshot() {
        List<Seen> out = new ArrayList<>(seen.size());
        for (Map.Entry<String, Long> e : seen.entrySet()) {
            out.add(new Seen(e.getKey(), e.getValue(), receipts.get(e.getKey())));
        }
        return out;
    }

    /** Replaces the set with persisted entries at or under the current caps. */
    synchronized void restore(List<Seen> loaded) {
        seen.clear();
        receipts.clear();
        for (Seen s : loaded) {
            // The first occurrence of a repeated id wins, with its time and receipt.
            if (!seen.containsKey(s.id())) {
                seen.put(s.id(), s.seenAt());
                if (s.receipt() != null) {
                    receipts.put(s.id(), s.receipt());
                }
            }
        }

        // Loads re-validate against the current caps rather than trusting the
        // file.
        boolean expired = expire(clock.getAsLong());
        if (evictToMax() || expired) {
            touch();
        } else {
            // Nothing was dropped while loading, so the loaded state matches
            // the file and is not dirty.
            dirty = false;
            // The count still advances, so a modCount read before the restore never matches
            // afterwards.
            modCount += 1;
        }
    }

    /**
     * Forgets everything and marks the store dirty so the emptied shape
     * replaces the file at the next write.
     */
    synchronized void clear() {
        seen.clear();
        receipts.clear();
        touch();
    }

    /**
     * Attaches {@code receipt} to {@code id}, recording the id first if it is
     * not tracked, and reports whether it was stored. A receipt over
     * {@link #MAX_RECEIPT_BYTES} is not stored and reports false.
     */
    synchronized boolean recordReceipt(String id, JsonObject receipt) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(receipt, "receipt");
        if (!fitsReceipt(receipt)) {
            return false;
        }
        long now = clock.getAsLong();
        // Expiring first means an id whose TTL lapsed is re-recorded with the current time, not
        // revived with its old one.
        expire(now);
        if (!seen.containsKey(id)) {
            seen.put(id, now);
        }
        // A replace never refreshes seenAt: the TTL clock started when the id
        // was first seen.
        receipts.put(id, receipt);
        evictToMax();
        touch();
        return true;
    }

    /** The remembered receipt for {@code id}, or {@code null} when absent or when the id is gone. */
    synchronized JsonObject receiptFor(String id) {
        if (expire(clock.getAsLong())) {
            touch();
        }
        return receipts.get(id);
    }

    static boolean fitsReceipt(JsonObject receipt) {
        // Measures the compact UTF-8 form: a character needing three bytes counts three toward the
        // 4096.
        return receipt.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_RECEIPT_BYTES;
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    /** Called after the file holding this state was written. */
    synchronized void clearDirty() {
        dirty = false;
    }

    synchronized long modCount() {
        return modCount;
    }

    /**
     * Clears the dirty flag only when no change happened since {@code expectedModCount}
     * was read; see {@link CloudOutbox#clearDirtyIfUnchanged}.
     */
    synchronized void clearDirtyIfUnchanged(long expectedModCount) {
        if (modCount == expectedModCount) {
            dirty = false;
        }
    }

    private boolean expire(long now) {
        boolean removed = false;
        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // Strictly greater: an id exactly ttlMillis old is kept. If the clock goes back, the
            // difference is negative and nothing expires.
            if (now - entry.getValue() > ttlMillis) {
                receipts.remove(entry.getKey());
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private boolean evictToMax() {
        boolean removed = false;
        Iterator<String> it = seen.keySet().iterator();
        while (seen.size() > maxEntries && it.hasNext()) {
            receipts.remove(it.next());
            // Removing from the key-set iterator also removes the map entry.
            it.remove(); // the oldest entry loses its id and receipt together
            removed = true;
        }
        return removed;
    }

    private void touch() {
        dirty = true;
        // Every change raises modCount, which lets a finished write tell whether state moved on
        // under it.
        modCount++;
    }

    /** One remembered id, its first-seen time, and its receipt, if any. */
    static final class Seen {
        private final String id;
        private final long seenAt;
        private final JsonObject receipt;

        Seen(String id, long seenAt) {
            this(id, seenAt, null);
        }

        Seen(String id, long seenAt, JsonObject receipt) {
            this.id = Objects.requireNonNull(id, "id");
            this.seenAt = seenAt;
            this.receipt = receipt;
        }

        String id() {
            return id;
        }

        long seenAt() {
            return seenAt;
        }

        JsonObject receipt() {
            return receipt;
        }
    }
}
