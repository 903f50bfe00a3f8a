// Stand-in for UltiCloud's module catalogue (GET /v1/catalogue/...): it publishes the module jars of one folder.
// Each jar's module.yml gives the identifier, name, version and api-level, the file its sha256, size and dates;
// the listing is built once, when the stand-in starts, and the downloads serve the files as they are then.
// The framework release it names is the one it is given.
package standin.ulticloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;

import org.yaml.snakeyaml.Yaml;

final class Catalogue {

    static final String PATH = "/v1/catalogue";

    private static final String MODULES = PATH + "/modules/";

    /** The published versions by module identifier, oldest first. */
    private final Map<String, List<Release>> modules = new TreeMap<>();
    private final String frameworkVersion;

    /** Publishes every module jar of {@code folder}; {@code frameworkVersion} (may be null) is the newest UltiTools. */
    Catalogue(File folder, String frameworkVersion, UltiCloudStandIn cloud) throws IOException {
        this.frameworkVersion = frameworkVersion;
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            throw new IOException("No such folder: " + folder);
        }
        for (File jar : jars) {
            Release release = Release.read(jar);
            if (release == null) {
                cloud.print("catalogue: " + jar.getName() + " has no module.yml with an identifier, a name, a version"
                        + " and a numeric api-level; it is not published");
                continue;
            }
            modules.computeIfAbsent(release.identifier, id -> new ArrayList<>()).add(release);
            cloud.print("catalogue: " + release.identifier + " " + release.version + " (api-level " + release.apiLevel
                    + ", " + release.size + " bytes, sha256 " + release.sha256 + ")");
        }
        modules.values().forEach(versions -> versions.sort(Comparator.comparing(r -> r.version, Catalogue::compare)));
    }

    Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (path.equals(PATH + "/framework")) {
            if (frameworkVersion == null) {
                return UltiCloudStandIn.error(Status.NOT_FOUND, "not_found", "No UltiTools release is published.");
            }
            JsonObject release = new JsonObject();
            release.addProperty("version", frameworkVersion);
            return data(release);
        }
        if (path.equals(PATH + "/modules")) {
            return listing(session);
        }
        String[] parts = path.startsWith(MODULES) ? path.substring(MODULES.length()).split("/", -1) : new String[0];
        List<Release> versions = parts.length == 0 ? null : modules.get(parts[0]);
        if (versions == null) {
            return UltiCloudStandIn.error(Status.NOT_FOUND, "not_found", "No such module or endpoint: " + path);
        }
        if (parts.length == 1) {
            return data(card(versions));
        }
        if (parts.length == 2 && parts[1].equals("versions")) {
            int maxLevel = level(session, "apiLevel", Integer.MAX_VALUE);
            int minLevel = level(session, "minApiLevel", 0);
            JsonArray items = new JsonArray();
            for (Release release : versions) {
                if (release.apiLevel >= minLevel && release.apiLevel <= maxLevel) {
                    items.add(row(session, versions, release));
                }
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            return data(list);
        }
        Release release = parts.length >= 3 && parts[1].equals("versions") ? find(versions, parts[2]) : null;
        if (release != null && parts.length == 3) {
            return data(row(session, versions, release));
        }
        if (release != null && parts.length == 4 && parts[3].equals("download")) {
            return download(release);
        }
        return UltiCloudStandIn.error(Status.NOT_FOUND, "not_found", "No such version or endpoint: " + path);
    }

    /** One page of module cards: {@code page} from 1, {@code pageSize} up to 100. */
    private Response listing(IHTTPSession session) {
        int page = Math.max(1, level(session, "page", 1));
        int pageSize = Math.min(100, Math.max(1, level(session, "pageSize", 20)));
        List<List<Release>> all = new ArrayList<>(modules.values());
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(all.size(), page * pageSize); i++) {
            items.add(card(all.get(i)));
        }
        JsonObject list = new JsonObject();
        list.add("items", items);
        list.addProperty("page", page);
        list.addProperty("pageSize", pageSize);
        list.addProperty("total", all.size());
        return data(list);
    }

    /** The module card, named by its newest version, published when its first jar was written. */
    private static JsonObject card(List<Release> versions) {
        Release newest = versions.get(versions.size() - 1);
        JsonObject card = new JsonObject();
        card.addProperty("identifier", newest.identifier);
        card.addProperty("name", newest.name);
        card.addProperty("publishedAt", versions.stream().map(r -> r.modified).min(Comparator.naturalOrder())
                .orElseThrow().toString());
        card.addProperty("updatedAt", versions.stream().map(r -> r.modified).max(Comparator.naturalOrder())
                .orElseThrow().toString());
        return card;
    }

    /** One version row, its download under the base URL the request came to. */
    private static JsonObject row(IHTTPSession session, List<Release> versions, Release release) {
        JsonObject download = new JsonObject();
        download.addProperty("kind", "public");
        download.addProperty("url", "http://" + session.getHeaders().get("host") + MODULES + release.identifier
                + "/versions/" + URLEncoder.encode(release.version, StandardCharsets.UTF_8).replace("+", "%20")
                + "/download");
        JsonObject row = new JsonObject();
        row.addProperty("version", release.version);
        row.addProperty("isLatest", release == versions.get(versions.size() - 1));
        row.addProperty("sha256", release.sha256);
        row.addProperty("sizeBytes", release.size);
        row.addProperty("apiLevel", release.apiLevel);
        row.addProperty("publishedAt", release.modified.toString());
        row.add("download", download);
        return row;
    }

    /** The jar's bytes as the file holds them now. */
    private static Response download(Release release) {
        try {
            byte[] bytes = Files.readAllBytes(release.jar.toPath());
            return NanoWSD.newFixedLengthResponse(Status.OK, "application/java-archive",
                    new java.io.ByteArrayInputStream(bytes), bytes.length);
        } catch (IOException e) {
            return UltiCloudStandIn.error(Status.NOT_FOUND, "not_found", "The file is gone: " + release.jar);
        }
    }

    private static Release find(List<Release> versions, String version) {
        return versions.stream().filter(r -> r.version.equals(version)).findFirst().orElse(null);
    }

    private static Response data(JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return UltiCloudStandIn.json(Status.OK, body);
    }

    /** A whole-number query parameter, or {@code def} when it is missing or not one. */
    private static int level(IHTTPSession session, String name, int def) {
        List<String> values = session.getParameters().get(name);
        try {
            return values == null || values.isEmpty() ? def : Integer.parseInt(values.get(0));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Orders versions by their dotted numbers, then as text. */
    private static int compare(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int order = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /** One published jar. */
    private static final class Release {
        File jar;
        String identifier;
        String name;
        String version;
        int apiLevel;
        String sha256;
        long size;
        Instant modified;

        /** The jar's release, or null when its module.yml lacks what the catalogue needs. */
        static Release read(File jar) throws IOException {
            Map<?, ?> descriptor;
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("module.yml");
                if (entry == null) {
                    return null;
                }
                try (InputStream in = file.getInputStream(entry)) {
                    Object loaded = new Yaml().load(in);
                    descriptor = loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
                }
            }
            Release release = new Release();
            release.jar = jar;
            release.identifier = String.valueOf(descriptor.get("identifier")).trim().toLowerCase();
            release.name = String.valueOf(descriptor.get("name"));
            release.version = String.valueOf(descriptor.get("version"));
            String level = String.valueOf(descriptor.get("api-level")).trim();
            if (!descriptor.containsKey("identifier") || !descriptor.containsKey("name")
                    || !descriptor.containsKey("version") || !level.matches("\\d{1,5}")) {
                return null;
            }
            release.apiLevel = Integer.parseInt(level);
            byte[] bytes = Files.readAllBytes(jar.toPath());
            try {
                release.sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
            release.size = bytes.length;
            release.modified = Files.getLastModifiedTime(jar.toPath()).toInstant();
            return release;
        }
    }
}
