package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galritro.ultitools.abstracts.AbstractConfigEntity;
import com.galritro.ultitools.annotations.ConfigEntry;
import com.galritro.ultitools.annotations.config.Range;
import com.galritro.ultitools.config.document.ConfigDocument;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The remote config panel's catalog of a plugin config file.
 *
 * <p>A pure utility: it turns an {@link AbstractConfigEntity} and its loaded
 * {@link ConfigDocument} into a list of editable entries, and it validates a
 * value against its entry's type and constraints.</p>
 *
 * <ul>
 *   <li>an <em>entry</em> is every {@link ConfigEntry} field returned by
 *       {@link ReflectionUtil#getFields} whose Java type maps onto a wire kind
 *       (or a {@code List<String>});</li>
 *   <li>the <em>key</em> is the dotted {@code path} ({@code @ConfigEntry(path=...)}),
 *       else the field name;</li>
 *   <li>the <em>comment</em> is looked up in
 *       {@code AbstractConfigEntity.getComments()} by key;</li>
 *   <li>the <em>value</em> is the live value read from the document.</li>
 * </ul>
 *
 * <p>An entry whose value cannot be expressed (a non-string {@link List}, an
 * int beyond the lossless-double range, a NaN/Infinity, a text longer than the
 * 8 KiB value cap, ...) is left out; the rest of the file is still
 * cataloged.</p>
 */
final class RemoteConfigEntries {

    /** Wire kind tags. */
    static final String TYPE_STRING = "string";
    static final String TYPE_INTEGER = "integer";
    static final String TYPE_NUMBER = "number";
    static final String TYPE_BOOLEAN = "boolean";
    static final String TYPE_STRING_LIST = "string_list";
    static final String TYPE_ENUM = "enum";

    /**
     * 2^53 − 1 is the largest integer a JSON double holds exactly. Any INTEGER value or bound
     * outside ±SAFE_INTEGER is dropped from the catalog or refused on write, so the panel never
     * rounds a long it displays.
     */
    private static final long SAFE_INTEGER = 9_007_199_254_740_991L; // 2^53 - 1
    private static final int KEY_MAX = 256;
    private static final int LABEL_MAX = 256;
    private static final int COMMENT_MAX = 2000;
    private static final int VALUE_TEXT_MAX = 8 * 1024;
    private static final int LIST_MAX = 500;
    private static final int LIST_ITEM_MAX = 1024;
    /** Most constants an enum may have to be offered as a choice. */
    private static final int OPTIONS_MAX = 200;
    private static final int OPTIONS_ITEM_MAX = 256;
    /** Cap on entries per file. */
    static final int ENTRIES_MAX = 2000;

    private RemoteConfigEntries() {
    }

    /**
     * One editable entry: everything needed to render it and to write it,
     * carried together.
     */
    static final class Entry {
        private final String key;
        private final String label;
        private final Kind kind;
        private final String comment;
        private final JsonElement value;
        private final JsonObject constraints;
        private final List<String> options;
        /** The field's Java type, whose width an INTEGER value must fit. */
        private final Class<?> type;

        private Entry(String key, String label, Kind kind, String comment, JsonElement value,
                      JsonObject constraints, List<String> options, Class<?> type) {
            this.key = key;
            this.label = label;
            this.kind = kind;
            this.comment = comment;
            this.value = value;
            this.constraints = constraints;
            this.options = options;
            this.type = type;
        }

        /** The dotted path (the wire key). */
        String key() { return this.key; }

        /** The declared wire kind. */
        Kind kind() { return this.kind; }

        /** The dotted key split into yaml path segments. */
        List<String> path() { return Arrays.asList(this.key.split("\\.", -1)); }

        /**
         * The entry in wire form: {@code key}, {@code label}, {@code comment}
         * (null when absent), {@code type}, {@code value}, optional
         * {@code constraints} (for an enum these carry the options).
         */
        JsonObject toWire() {
            JsonObject o = new JsonObject();
            o.addProperty("key", this.key);
            o.addProperty("label", this.label);
            if (this.comment == null) {
                o.add("comment", JsonNull.INSTANCE);
            } else {
                o.addProperty("comment", this.comment);
            }
            o.addProperty("type", this.kind.wireName());
            o.add("value", this.value);
            if (this.constraints != null) {
                o.add("constraints", this.constraints);
            }
            return o;
        }
    }

    /**
     * The wire type a field should edit as, or {@code null} when the field is
     * structurally inexpressible and must be skipped.
     */
    static Kind kindOf(Field field) {
        Class<?> t = field.getType();
        if (t == String.class) return Kind.STRING;
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
            return Kind.INTEGER;
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return Kind.NUMBER;
        }
        if (t == boolean.class || t == Boolean.class) return Kind.BOOLEAN;
        // Only a field declared exactly as List<String> qualifies. A raw List, a List<?>, or an
        // ArrayList field is skipped.
        if (t == List.class && stringList(field)) return Kind.STRING_LIST;
        if (t.isEnum()) return Kind.ENUM;
        return null; // Map, List<nonString>, byte[], nested entity, char, ... -> skip
    }

    private static boolean stringList(Field field) {
        Type g = field.getGenericType();
        if (!(g instanceof ParameterizedType)) {
            return false;
        }
        Type[] args = ((ParameterizedType) g).getActualTypeArguments();
        // A wildcard or type-variable argument is not String.class, so it fails this check.
        return args.length == 1 && args[0] == String.class;
    }

    /**
     * The entry key: the annotation's dotted {@code path}, else the field
     * name.
     */
    static String keyOf(Field field) {
        ConfigEntry ce = field.getAnnotation(ConfigEntry.class);
        String path = ce == null ? "" : ce.path();
        return path.isEmpty() ? field.getName() : path;
    }

    /**
     * Whether a key is safe to use as a yaml path: non-blank, within the key
     * cap, no empty segment, no control character.
     */
    static boolean usableKey(String key) {
        if (key == null || key.isEmpty() || key.length() > KEY_MAX) {
            return false;
        }
        // The -1 limit keeps trailing empty segments. This way "a." and "a..b" are rejected, not
        // silently shortened to "a" or given an empty segment.
        for (String seg : key.split("\\.", -1)) {
            if (seg.isEmpty()) {
                return false;
            }
            for (int i = 0; i < seg.length(); i++) {
                // Chars 0x00–0x1f are control characters and are never allowed in any path
                // segment.
                if (seg.charAt(i) <= 0x1f) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Build the entry catalog from a live entity instance and its loaded
     * document, by reflection only.
     */
    static List<Entry> describe(AbstractConfigEntity instance, ConfigDocument doc) {
        JsonObject comments = instance.getComments();
        List<Entry> out = new ArrayList<Entry>();
        for (Field field : ReflectionUtil.getFields(instance.getClass())) {
            if (field.getAnnotation(ConfigEntry.class) == null) {
                continue;
            }
            Kind kind = kindOf(field);
            if (kind == null) {
                continue;
            }
            String key = keyOf(field);
            if (!usableKey(key)) {
                continue;
            }
            // An enum is only usable when it has a bounded, usable constant set.
            List<String> options = kind == Kind.ENUM ? options(field) : Collections.<String>emptyList();
            if (kind == Kind.ENUM && options.isEmpty()) {
                continue;
            }
            // A missing document value (null) is still cataloged, as a JSON null. Only a value of
            // the wrong shape drops the entry.
            JsonElement value = valueOf(doc.get(Arrays.asList(key.split("\\.", -1))), kind, options);
            if (value == null) {
                continue; // declared type but the value cannot be expressed
            }
            String comment = commentOf(comments, key);
            String label = label(key);
            out.add(new Entry(key, label, kind, comment, value,
                    constraints(field, kind, options), options, field.getType()));
            // Once 2000 entries are collected, scanning stops early. Any later fields in getFields
            // order are not cataloged.
            if (out.size() >= ENTRIES_MAX) {
                return out;
            }
        }
        return out;
    }

    private static String label(String key) {
        int dot = key.lastIndexOf('.');
        String seg = dot < 0 ? key : key.substring(dot + 1);
        // The label is truncated to LABEL_MAX chars, while the key itself stays whole.
        if (seg.length() > LABEL_MAX) {
            seg = seg.substring(0, LABEL_MAX);
        }
        // This falls back to the full key only when the last segment is empty, which usableKey
        // already excludes.
        return seg.isEmpty() ? key : seg;
    }

    private static String commentOf(JsonObject comments, String key) {
        if (comments == null || !comments.has(key)) {
            return null;
        }
        JsonElement c = comments.get(key);
        // Only a primitive counts as a comment. An object or array under the key is ignored.
        if (c == null || c.isJsonNull() || !c.isJsonPrimitive()) {
            return null;
        }
        String s = c.getAsString();
        if (s.isEmpty()) {
            return null;
        }
        // Counts code points, not UTF-16 units. A comment longer than COMMENT_MAX is dropped
        // entirely, never cut short, and the entry keeps a null comment.
        return s.codePointCount(0, s.length()) > COMMENT_MAX ? null : s;
    }

    /**
     * An enum's constants as a bounded, usable choice set - each non-empty
     * and within a sane width. An unbounded or degenerate set yields an empty
     * list (the caller drops the entry).
     */
    private static List<String> options(Field field) {
        List<String> out = new ArrayList<String>();
        Object[] constants = field.getType().getEnumConstants();
        // getEnumConstants returns null for a non-enum type. In that case the list comes back
        // empty.
        if (constants == null) {
            return out;
        }
        for (Object c : constants) {
            String name = ((Enum<?>) c).name();
            // One empty or overlong constant name discards the whole enum, not just that name, so
            // the offered set never differs from the declared one.
            if (name.isEmpty() || name.codePointCount(0, name.length()) > OPTIONS_ITEM_MAX) {
                return Collections.emptyList();
            }
            out.add(name);
        }
        // An enum with more than 200 constants yields an empty list, and describe then skips the
        // entry.
        return out.size() > OPTIONS_MAX ? Collections.<String>emptyList() : out;
    }

    /** Map a document value to a wire JSON value, or {@code null} when inexpressible. */
    private static JsonElement valueOf(Object raw, Kind kind, List<String> options) {
        if (raw == null) {
            return JsonNull.INSTANCE;
        }
        switch (kind) {
            case STRING: {
                if (!(raw instanceof String)) {
                    return null;
                }
                String s = (String) raw;
                // A string longer than 8 KiB code points drops the entry rather than being
                // truncated, so the panel never shows a shortened value it would then write back.
                return s.codePointCount(0, s.length()) > VALUE_TEXT_MAX ? null : new JsonPrimitive(s);
            }
            case INTEGER: {
                Long v = integral(raw);
                return v == null ? null : new JsonPrimitive(v);
            }
            case NUMBER: {
                Double d = number(raw);
                return d == null ? null : new JsonPrimitive(d);
            }
            case BOOLEAN:
                return raw instanceof Boolean ? new JsonPrimitive((Boolean) raw) : null;
            case STRING_LIST:
                return list(raw);
            case ENUM:
                // A live value that is not one of the declared constants drops the entry.
                return raw instanceof String && options.contains(raw) ? new JsonPrimitive((String) raw) : null;
            default:
                return null;
        }
    }

    /** A whole number within the lossless-double range, or {@code null}. */
    private static Long integral(Object raw) {
        if (!(raw instanceof Number)) {
            return null;
        }
        boolean integral = raw instanceof Integer || raw instanceof Long
                || raw instanceof Short || raw instanceof Byte || raw instanceof BigInteger;
        if (!integral) {
            // A Float or Double is refused even if it holds a whole value like 5.0.
            return null; // a Float/Double held where an int was declared is not exact
        }
        BigInteger b = raw instanceof BigInteger ? (BigInteger) raw : BigInteger.valueOf(((Number) raw).longValue());
        // Values of 2^62 and up are dropped before the long conversion. That band is already far
        // outside ±(2^53 − 1), so the range check below would reject them anyway, and a huge
        // BigInteger never wraps through longValue().
        if (b.bitLength() > 62) { // too large for the narrow long band below anyway
            return null;
        }
        long v = b.longValue();
        return v < -SAFE_INTEGER || v > SAFE_INTEGER ? null : Long.valueOf(v);
    }

    /** A finite double, or {@code null} for NaN/Infinity. */
    private static Double number(Object raw) {
        if (!(raw instanceof Number)) {
            return null;
        }
        // Any Number is accepted here, including an Integer or a BigDecimal held where a double
        // was declared. The only refusals are NaN and Infinity.
        double d = ((Number) raw).doubleValue();
        return Double.isNaN(d) || Double.isInfinite(d) ? null : Double.valueOf(d);
    }

    /** A bounded {@code List<String>} value, or {@code null} (not a String list / too big). */
    private static JsonElement list(Object raw) {
        if (!(raw instanceof List)) {
            return null;
        }
        List<?> in = (List<?>) raw;
        // The size is checked before iterating. A single non-string item or overlong item rejects
        // the whole list.
        if (in.size() > LIST_MAX) {
            return null;
        }
        JsonArray a = new JsonArray();
        for (Object o : in) {
            if (!(o instanceof String)) {
                return null;
            }
            String s = (String) o;
            if (s.codePointCount(0, s.length()) > LIST_ITEM_MAX) {
                return null;
            }
            a.add(s);
        }
        return a;
    }

    /**
     * The constraints of an entry: the option list of an enum, or the
     * numeric bounds a NUMBER/INTEGER field carries via {@link Range};
     * {@code null} when the field has none. {@link #check} enforces these
     * bounds.
     */
    private static JsonObject constraints(Field field, Kind kind, List<String> options) {
        if (kind == Kind.ENUM) {
            JsonArray o = new JsonArray();
            for (String opt : options) {
                o.add(opt);
            }
            JsonObject c = new JsonObject();
            c.add("options", o);
            return c;
        }
        Range range = field.getAnnotation(Range.class);
        if (range == null || (kind != Kind.INTEGER && kind != Kind.NUMBER)) {
            return null;
        }
        JsonObject c = new JsonObject();
        if (kind == Kind.INTEGER) {
            Long min = bound(range.min(), true);
            Long max = bound(range.max(), false);
            if (min != null) c.addProperty("min", min);
            if (max != null) c.addProperty("max", max);
        } else {
            // The double bounds are kept as given. MAX_VALUE sentinels and non-finite values are
            // skipped, so a lone min of 0.5 yields only "min": 0.5.
            if (usableNumberBound(range.min())) c.addProperty("min", Double.valueOf(range.min()));
            if (usableNumberBound(range.max())) c.addProperty("max", Double.valueOf(range.max()));
        }
        // A Range that only carries sentinels produces an empty object, and that is reported as no
        // constraints. toWire then omits the key entirely.
        return c.size() == 0 ? null : c;
    }

    /**
     * Whether an {@code @Range} number bound is an actual constraint: finite
     * and not one of the {@code -Double.MAX_VALUE} / {@code Double.MAX_VALUE}
     * sentinels.
     */
    private static boolean usableNumberBound(double bound) {
        return Double.isFinite(bound)
                && bound != -Double.MAX_VALUE
                && bound != Double.MAX_VALUE;
    }

    /** A finite INTEGER bound as a whole-number long, or {@code null} when open. */
    private static Long bound(double raw, boolean lowerEdge) {
        // A -Double.MAX_VALUE lower edge or a Double.MAX_VALUE upper edge is treated as open. A
        // MAX_VALUE used as a lower edge falls through to the band check below and is also
        // dropped.
        if (lowerEdge ? raw == -Double.MAX_VALUE : raw == Double.MAX_VALUE) {
            return null; // sentinel = unbounded
        }
        // A bound of 2.5 on an integer field, or 1e20, gives no constraint at all rather than a
        // rounded one. Writes are then limited only by the ±SAFE_INTEGER band.
        if (!Double.isFinite(raw) || raw != Math.rint(raw)
                || raw < -SAFE_INTEGER || raw > SAFE_INTEGER) {
            return null; // fractional or out-of-band INTEGER bound - not a usable bound
        }
        return Long.valueOf((long) raw);
    }

    /**
     * Validate a wire value against an entry. Returns a reason on rejection,
     * {@code null} on success. Never writes.
     */
    static String check(JsonElement value, Entry entry) {
        if (entry == null) {
            // A null entry means the key was not found among the cataloged entries.
            return "not an editable setting of this file";
        }
        switch (entry.kind) {
            case STRING:
                // This assumes value is non-null. A JSON null is not a string primitive and is
                // therefore rejected.
                return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                        ? null : "expected a text value";
            case INTEGER:
                return checkInteger(value, entry);
            case NUMBER:
                return checkNumber(value, entry);
            case BOOLEAN:
                return value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                        ? null : "expected true or false";
            case STRING_LIST:
                return checkList(value);
            case ENUM:
                return checkEnum(value, entry);
            default:
                return "not an editable setting";
        }
    }

    private static String checkInteger(JsonElement value, Entry entry) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return "expected a whole number";
        }
        BigDecimal d;
        try {
            d = value.getAsBigDecimal();
        } catch (NumberFormatException e) {
            return "expected a whole number";
        }
        long v;
        try {
            // longValueExact throws for 1.5 and for anything beyond long. An input like 3.0 has no
            // fractional part and is accepted as 3.
            v = d.longValueExact(); // rejects any fractional part
        } catch (ArithmeticException e) {
            return "expected a whole number";
        }
        // This rejects values that fit a long but lie past 2^53 − 1, such as 9007199254740992.
        // These are the same values valueOf would have dropped when reading.
        if (v < -SAFE_INTEGER || v > SAFE_INTEGER) {
            return "the number is too large to edit from the panel";
        }
        // An int, short or byte field holds only its own width, with or without a Range.
        long width = entry.type == int.class || entry.type == Integer.class ? Integer.MAX_VALUE
                : entry.type == short.class || entry.type == Short.class ? Short.MAX_VALUE
                : entry.type == byte.class || entry.type == Byte.class ? Byte.MAX_VALUE : SAFE_INTEGER;
        if (v < -width - 1 || v > width) {
            return "must be between " + (-width - 1) + " and " + width;
        }
        // The INTEGER min/max were stored only when they were whole numbers within ±SAFE_INTEGER,
        // so comparing them as doubles is exact.
        return withinRange(entry.constraints, v) ? null : rangeMessage(entry.constraints);
    }

    private static String checkNumber(JsonElement value, Entry entry) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return "expected a number";
        }
        // Any numeric primitive, including an integer literal, is accepted and widened to double.
        double v = value.getAsDouble();
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "expected a finite number";
        }
        return withinRange(entry.constraints, v) ? null : rangeMessage(entry.constraints);
    }

    private static boolean withinRange(JsonObject c, double v) {
        if (c == null) {
            return true;
        }
        if (c.has("min") && v < c.get("min").getAsDouble()) return false;
        return !c.has("max") || v <= c.get("max").getAsDouble();
    }

    private static String rangeMessage(JsonObject c) {
        if (c == null) return "out of range";
        String min = c.has("min") ? c.get("min").getAsString() : null;
        String max = c.has("max") ? c.get("max").getAsString() : null;
        if (min != null && max != null) return "must be between " + min + " and " + max;
        // At least one of min/max exists whenever constraints are non-null for a number kind,
        // because empty objects were turned into null.
        return min != null ? "must be at least " + min : "must be at most " + max;
    }

    private static String checkList(JsonElement value) {
        if (!value.isJsonArray()) {
            return "expected a list of texts";
        }
        JsonArray a = value.getAsJsonArray();
        if (a.size() > LIST_MAX) {
            return "the list may hold at most " + LIST_MAX + " items";
        }
        for (JsonElement e : a) {
            // Each item must be a JSON string. Numbers and booleans are refused even though they
            // have a text form.
            if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                return "expected a list of texts";
            }
            String s = e.getAsString();
            if (s.codePointCount(0, s.length()) > LIST_ITEM_MAX) {
                return "a list item may hold at most " + LIST_ITEM_MAX + " characters";
            }
        }
        return null;
    }

    /**
     * Validate an enum write: the value must be a string drawn from the
     * entry's declared constants.
     */
    private static String checkEnum(JsonElement value, Entry entry) {
        // The message lists every allowed constant. Its length is bounded by OPTIONS_MAX ×
        // OPTIONS_ITEM_MAX.
        String choices = "expected one of: " + String.join(", ", entry.options);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return choices;
        }
        return entry.options.contains(value.getAsString()) ? null : choices;
    }

    /**
     * Convert an already-validated wire value into the plain value written
     * into the yaml tree.
     */
    static Object plain(JsonElement value, Kind kind) {
        switch (kind) {
            case BOOLEAN:
                return value.getAsBoolean();
            case ENUM:
                return value.getAsString();
            case INTEGER:
                // Fractional input was refused by check, so getAsLong does not truncate here.
                return value.getAsLong();
            case NUMBER:
                return value.getAsDouble();
            case STRING_LIST: {
                List<String> out = new ArrayList<String>();
                for (JsonElement e : value.getAsJsonArray()) {
                    out.add(e.getAsString());
                }
                return out;
            }
            case STRING:
            default:
                return value.getAsString();
        }
    }

    /** The entry with this exact key, or {@code null}. */
    static Entry find(List<Entry> entries, String key) {
        // This is a linear scan with an exact, case-sensitive match. The first match wins if keys
        // repeat.
        for (Entry e : entries) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** The entry types, declared in the wire tag's terms. */
    enum Kind {
        STRING(TYPE_STRING),
        INTEGER(TYPE_INTEGER),
        NUMBER(TYPE_NUMBER),
        BOOLEAN(TYPE_BOOLEAN),
        STRING_LIST(TYPE_STRING_LIST),
        ENUM(TYPE_ENUM);

        private final String wireName;

        Kind(String wireName) {
            this.wireName = wireName;
        }

        String wireName() {
            return this.wireName;
        }
    }
}
