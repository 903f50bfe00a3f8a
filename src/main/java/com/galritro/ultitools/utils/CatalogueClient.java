package com.galritro.ultitools.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galritro.ultitools.entities.PluginEntity;
import com.galritro.ultitools.manager.ModuleApiLevels;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The catalogue's read side: mapping the JSON answers onto the entities the
 * market views render. The transport is {@link CatalogueHttp}'s; this class
 * owns only what it needs to know about the payload shapes.
 *
 * <p>Everything is best-effort in the failure-swallowing sense: an unreachable
 * API, a malformed field or a body over the fetch ceiling maps to
 * {@code null}, an empty list or a failed {@link VersionLookup} — never to an
 * exception.
 */
final class CatalogueClient {

    /** The module listing path. */
    static final String MODULES = "/v1/catalogue/modules";

    /** The newest UltiTools release, under the same base. */
    static final String FRAMEWORK = "/v1/catalogue/framework";

    /** The contract version this client was written against. */
    static final String CONTRACT_VERSION = "1.0.0";

    /** A lower-case hex SHA-256 checksum. */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");

    /** An https URL with a non-empty authority and no spaces or control characters. */
    private static final Pattern HTTPS_URL =
            Pattern.compile(
                    "^https://[^\\x00-\\x20\\x7F-\\x9F/?#]+([/?#][^\\x00-\\x20\\x7F-\\x9F]*)?$");

    /** The longest accepted URL; a longer URL is a malformed answer. */
    private static final int MAX_URL_LENGTH = 2048;

    /** The largest integer every JSON implementation round-trips exactly. */
    private static final long MAX_SIZE_BYTES = 9007199254740991L;

    /** An api-level's accepted {@code [1, 99999]} range. */
    private static final int MIN_API_LEVEL = 1;

    private static final int MAX_API_LEVEL = 99999;

    private CatalogueClient() {}

    /** One published version as the catalogue describes it. */
    static final class Version {

        private final String version;
        private final boolean latest;
        private final String sha256;
        private final long sizeBytes;
        private final Integer apiLevel;
        private final String downloadKind;
        private final String downloadUrl;

        private Version(String version, boolean latest, String sha256, long sizeBytes,
                        Integer apiLevel, String downloadKind, String downloadUrl) {
            this.version = version;
            this.latest = latest;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.apiLevel = apiLevel;
            this.downloadKind = downloadKind;
            this.downloadUrl = downloadUrl;
        }

        String version() {
            return version;
        }

        boolean latest() {
            return latest;
        }

        String sha256() {
            return sha256;
        }

        long sizeBytes() {
            return sizeBytes;
        }

        Integer apiLevel() {
            return apiLevel;
        }

        String downloadKind() {
            return downloadKind;
        }

        /** The download URL, or null unless the download kind is {@code public}. */
        String downloadUrl() {
            return downloadUrl;
        }

        /** Whether this version can be fetched at all (public downloads only). */
        boolean downloadable() {
            return "public".equals(downloadKind) && downloadUrl != null
                    && !downloadUrl.trim().isEmpty();
        }
    }

    /** A catalogue identifier reduced to its module ref; null when invalid. */
    static String moduleRef(String identifyString) {
        return ModuleIds.of(identifyString);
    }

    /**
     * The module's marketplace information, or null when the identifier is
     * invalid or the API did not answer with a module card (a 404 included).
     */
    static PluginEntity module(String identifyString) {
        String ref = moduleRef(identifyString);
        if (ref == null) {
            return null;
        }
        CatalogueHttp.Json result = CatalogueHttp.getJson(MODULES + "/" + ref);
        JsonObject data = dataObject(result);
        return data == null ? null : toEntity(data);
    }

    /** One page of the module listing; empty on any failure. */
    static List<PluginEntity> list(int page, int pageSize) {
        List<PluginEntity> result = new ArrayList<>();
        CatalogueHttp.Json reply = CatalogueHttp.getJson(
                MODULES + "?page=" + page + "&pageSize=" + pageSize);
        JsonArray items = itemsOf(reply);
        if (items == null) {
            return result;
        }
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                result.add(toEntity(element.getAsJsonObject()));
            }
        }
        return result;
    }

    /**
     * The module's versions filtered to the running {@code apiLevel}, or null
     * when the call did not succeed. An absent module is a 404 and maps to the
     * empty list.
     */
    static List<Version> versions(String identifyString, int apiLevel) {
        String ref = moduleRef(identifyString);
        if (ref == null) {
            return null;
        }
        List<Version> result = new ArrayList<>();
        VersionLookup lookup = lookUpVersions(ref, apiLevel, result);
        if (lookup.isFailed()) {
            return null;
        }
        return result;
    }

    /**
     * The module's versions filtered to the running {@code apiLevel}, keeping
     * the failure cause: appends the parsed versions to {@code into} and
     * returns {@link VersionLookup#none()} on a 404,
     * {@link VersionLookup#found} on a parsed 2xx, or a failed result whose
     * description explains what went wrong.
     */
    static VersionLookup lookUpVersions(String identifyString, int apiLevel,
                                        List<Version> into) {
        String ref = moduleRef(identifyString);
        if (ref == null) {
            return VersionLookup.failed("invalid module identifier");
        }
        CatalogueHttp.Json result = CatalogueHttp.getJson(
                MODULES + "/" + ref + "/versions" + levelQuery(apiLevel));
        if (result.kind() == CatalogueHttp.Kind.OVERSIZE) {
            return VersionLookup.failed("response too large");
        }
        if (result.kind() != CatalogueHttp.Kind.OK) {
            return VersionLookup.failed("not reached");
        }
        // A 404 means the module has no versions and is not an error; nothing is added to the
        // list.
        if (result.status() == 404) {
            return VersionLookup.none();
        }
        if (result.status() < 200 || result.status() > 299) {
            return VersionLookup.failed(VersionLookup.describe(result.status(), result.body()));
        }
        List<Version> parsed = parseVersions(result);
        if (parsed == null) {
            return VersionLookup.failed("unreadable response");
        }
        // Rows are appended only after every row has parsed, so the list is left unchanged on any
        // failure.
        into.addAll(parsed);
        return VersionLookup.found(ref);
    }

    /** One version row by its exact string, straight from the catalogue. */
    static Version version(String identifyString, String versionString) {
        String ref = moduleRef(identifyString);
        if (ref == null || versionString == null || versionString.trim().isEmpty()) {
            return null;
        }
        String path = MODULES + "/" + ref + "/versions/"
                + encodeSegment(versionString.trim());
        JsonObject data = dataObject(CatalogueHttp.getJson(path));
        return data == null ? null : toVersion(data);
    }

    /**
     * Whether the module is still published. Only a 404 is the negative
     * answer; a non-2xx reply or an unreachable API is a failure, not "gone".
     */
    static VersionLookup moduleKnown(String identifyString) {
        String ref = moduleRef(identifyString);
        if (ref == null) {
            // An identifier that cannot be reduced to a ref is answered as absent, not as failed.
            return VersionLookup.none();
        }
        CatalogueHttp.Json result = CatalogueHttp.getJson(MODULES + "/" + ref);
        if (result.kind() == CatalogueHttp.Kind.OVERSIZE) {
            return VersionLookup.failed("response too large");
        }
        if (result.kind() != CatalogueHttp.Kind.OK) {
            // Unconfigured, redirected or unreachable: not entitled to an
            // absence, so it must not read as "the module is gone".
            return VersionLookup.failed("not reached");
        }
        if (result.status() == 404) {
            return VersionLookup.none();
        }
        if (result.status() < 200 || result.status() > 299) {
            // Any other non-2xx status is a failure, not a known module either.
            return VersionLookup.failed(
                    VersionLookup.describe(result.status(), result.body()));
        }
        JsonObject data = dataObject(result);
        if (data == null) {
            return VersionLookup.failed("unreadable response");
        }
        String identifier = string(data, "identifier");
        // The catalogue's own identifier is preferred; the ref is the fallback when the card has
        // none.
        return VersionLookup.found(identifier == null ? ref : identifier);
    }

    /**
     * The newest version string fetchable at {@code apiLevel}, or a failure
     * carrying the cause ({@code NONE} means nothing is fetchable, not that the
     * call failed).
     */
    static VersionLookup latestVersion(String identifyString, int apiLevel) {
        String ref = moduleRef(identifyString);
        if (ref == null) {
            return VersionLookup.none();
        }
        CatalogueHttp.Json result = CatalogueHttp.getJson(
                MODULES + "/" + ref + "/versions" + levelQuery(apiLevel));
        if (result.kind() == CatalogueHttp.Kind.OVERSIZE) {
            return VersionLookup.failed("response too large");
        }
        if (result.kind() != CatalogueHttp.Kind.OK) {
            return VersionLookup.failed("not reached");
        }
        if (result.status() == 404) {
            return VersionLookup.none();
        }
        if (result.status() < 200 || result.status() > 299) {
            return VersionLookup.failed(VersionLookup.describe(result.status(), result.body()));
        }
        List<Version> versions = parseVersions(result);
        if (versions == null) {
            return VersionLookup.failed("unreadable response");
        }
        Version newest = newest(versions);
        return newest == null ? VersionLookup.none() : VersionLookup.found(newest.version());
    }

    /**
     * The catalogue's newest UltiTools release, or a failure when it cannot be
     * read — "not configured", an API error and an unreadable payload are
     * deliberately one case here.
     */
    static VersionLookup frameworkNewest() {
        CatalogueHttp.Json result = CatalogueHttp.getJson(FRAMEWORK);
        if (result.kind() == CatalogueHttp.Kind.OVERSIZE) {
            return VersionLookup.failed("response too large");
        }
        if (result.kind() != CatalogueHttp.Kind.OK) {
            return VersionLookup.failed("not reached");
        }
        // Unlike the module calls, a 404 here is a failure, since the framework release always
        // exists when the catalogue does.
        if (result.status() < 200 || result.status() > 299) {
            return VersionLookup.failed(VersionLookup.describe(result.status(), result.body()));
        }
        JsonObject data = dataObject(result);
        if (data == null) {
            return VersionLookup.failed("unreadable response");
        }
        String version = string(data, "version");
        if (version == null) {
            return VersionLookup.failed("unreadable response");
        }
        // A version made only of whitespace is treated as unreadable, not as a found empty
        // version.
        String trimmed = version.trim();
        return trimmed.isEmpty()
                ? VersionLookup.failed("unreadable response") : VersionLookup.found(trimmed);
    }

    /**
     * The download URL the catalogue issued, trimmed, when it is no longer than
     * {@link #MAX_URL_LENGTH} and lies under the configured base URL; null
     * otherwise.
     */
    static String absoluteDownloadUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String base = CatalogueHttp.baseUrl();
        if (base == null) {
            return null;
        }
        String candidate = url.trim();
        if (candidate.length() > MAX_URL_LENGTH) {
            return null;
        }
        return candidate.startsWith(base + "/") ? candidate : null;
    }

    /**
     * The query string for a versions call at one api-level, with the lowest
     * supported api-level as the minimum.
     */
    static String levelQuery(int apiLevel) {
        // The minimum api-level is fixed at 630 whatever the running level is, so a call at 640
        // asks for versions between 630 and 640.
        return "?apiLevel=" + apiLevel + "&minApiLevel="
                + ModuleApiLevels.MIN_INSTALLABLE_API_LEVEL;
    }

    /** The newest of a response's versions: the flagged latest, else the highest. */
    static Version newest(List<Version> versions) {
        Version result = null;
        for (Version candidate : versions) {
            // The first version flagged latest wins at once, even when a later row has a higher
            // version string.
            if (candidate.latest()) {
                return candidate;
            }
            // With no flagged row, the highest version by VersionComparatorUtil wins; an empty
            // list gives null.
            if (result == null
                    || VersionComparatorUtil.compare(candidate.version(), result.version()) > 0) {
                result = candidate;
            }
        }
        return result;
    }

    /** Parse every version object of a result's {@code items}, null on any break. */
    private static List<Version> parseVersions(CatalogueHttp.Json result) {
        JsonArray items = itemsOf(result);
        if (items == null) {
            return null;
        }
        List<Version> versions = new ArrayList<>();
        for (JsonElement element : items) {
            // A single malformed row fails the whole list, so a partial list is never taken as the
            // full set of versions.
            Version version = element.isJsonObject() ? toVersion(element.getAsJsonObject()) : null;
            if (version == null) {
                return null;
            }
            versions.add(version);
        }
        return versions;
    }

    /**
     * The {@code data} object of a 2xx payload, or null when the call did not
     * succeed or the payload does not hold one.
     */
    private static JsonObject dataObject(CatalogueHttp.Json result) {
        boolean success = result.kind() == CatalogueHttp.Kind.OK
                && result.status() >= 200
                && result.status() <= 299;
        return success ? data(result.body()) : null;
    }

    /**
     * The {@code items} array of a list response, or null when the call did not
     * succeed or the payload carries none.
     */
    private static JsonArray itemsOf(CatalogueHttp.Json result) {
        JsonObject data = dataObject(result);
        if (data == null) {
            return null;
        }
        JsonElement items = data.get("items");
        return items != null && items.isJsonArray() ? items.getAsJsonArray() : null;
    }

    /** The {@code data} object of a response body, or null when malformed. */
    private static JsonObject data(String body) {
        if (body == null) {
            return null;
        }
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonElement data = root.get("data");
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * One version object. Every required field must be present and well-formed
     * (a lower-case hex checksum, a positive size, an api-level key and a
     * download object). Null for anything malformed.
     */
    private static Version toVersion(JsonObject object) {
        String versionValue = string(object, "version");
        JsonElement latestValue = object.get("isLatest");
        String sha256Value = string(object, "sha256");
        BigDecimal sizeValue = integer(object.get("sizeBytes"));
        // Each rule rejects the whole row. isLatest must be a real JSON boolean, not "true". The
        // size must lie in [1, 2^53-1]. The apiLevel key must be present even when its value is
        // null.
        boolean invalid = versionValue == null
                || versionValue.trim().isEmpty()
                || latestValue == null
                || !latestValue.isJsonPrimitive()
                || !latestValue.getAsJsonPrimitive().isBoolean()
                || sha256Value == null
                || !SHA256.matcher(sha256Value).matches()
                || sizeValue == null
                || sizeValue.signum() <= 0
                || sizeValue.compareTo(BigDecimal.valueOf(MAX_SIZE_BYTES)) > 0
                || !object.has("apiLevel");
        if (invalid) {
            return null;
        }
        Integer apiLevel = null;
        JsonElement apiLevelValue = object.get("apiLevel");
        // An explicit null api-level is kept as null; any other value must be an integer from 1 to
        // 99999, so 0 or 1.5 rejects the row.
        if (!apiLevelValue.isJsonNull()) {
            BigDecimal level = integer(apiLevelValue);
            if (level == null
                    || level.compareTo(BigDecimal.valueOf(MIN_API_LEVEL)) < 0
                    || level.compareTo(BigDecimal.valueOf(MAX_API_LEVEL)) > 0) {
                return null;
            }
            apiLevel = level.intValue();
        }
        JsonElement download = object.get("download");
        if (download == null || !download.isJsonObject()) {
            return null;
        }
        JsonObject downloadObject = download.getAsJsonObject();
        String downloadKind = string(downloadObject, "kind");
        String downloadUrl = string(downloadObject, "url");
        // A public download needs a URL. Other kinds may have none, and any URL they carry is
        // dropped below.
        if (downloadKind == null
                || ("public".equals(downloadKind) && downloadUrl == null)) {
            return null;
        }
        return new Version(versionValue, latestValue.getAsBoolean(), sha256Value,
                sizeValue.longValue(), apiLevel, downloadKind,
                "public".equals(downloadKind) ? downloadUrl : null);
    }

    /**
     * An integer from a JSON number. {@code BigDecimal} avoids the double
     * grammar's rounding and exponent semantics, so the accepted value is the
     * exact integer the caller will use. Integral float spellings such as
     * {@code 1.0} and {@code 1e3} are accepted; fractional values are
     * {@code null}.
     */
    private static BigDecimal integer(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        try {
            BigDecimal number = value.getAsBigDecimal();
            // Zero is tested apart from the scale check: 0.0 is accepted, while 1.5 gives scale 1
            // and is rejected. 1e3 strips to scale -3 and is accepted.
            return number.signum() == 0 || number.stripTrailingZeros().scale() <= 0
                    ? number : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /** Map one catalogue module card onto the entity the views render. */
    private static PluginEntity toEntity(JsonObject module) {
        PluginEntity entity = new PluginEntity();
        entity.setIdentifyString(string(module, "identifier"));
        entity.setName(string(module, "name"));
        entity.setDescription(string(module, "description"));
        entity.setShortDescription(string(module, "shortDescription"));
        // Only a well-formed https URL is kept as the icon; anything else becomes null.
        entity.setIcon(httpsUrl(string(module, "iconUrl")));
        entity.setDate(instant(string(module, "publishedAt")));
        entity.setModifiedTime(instant(string(module, "updatedAt")));
        return entity;
    }

    /** An absolute https URL of acceptable length, or null. */
    private static String httpsUrl(String raw) {
        if (raw == null || raw.length() > MAX_URL_LENGTH
                || !HTTPS_URL.matcher(raw).matches()) {
            return null;
        }
        return raw;
    }

    /**
     * A string value, or null when absent or holding anything other than a JSON
     * string.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    /** An ISO-8601 timestamp as a {@code Date}, or null when malformed. */
    private static Date instant(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            return Date.from(Instant.parse(raw.trim()));
        } catch (DateTimeParseException notATimestamp) {
            return null;
        }
    }

    /** Percent-encode one path segment, spaces as {@code %20}. */
    private static String encodeSegment(String value) {
        try {
            // URLEncoder encodes for forms, where a space becomes "+", so "+" is turned into %20
            // to fit a path segment; a literal plus was already encoded as %2B.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException("UTF-8 is required by the Java runtime", impossible);
        }
    }
}
