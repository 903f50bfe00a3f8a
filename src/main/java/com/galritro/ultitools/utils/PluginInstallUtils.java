package com.galritro.ultitools.utils;

import com.galritro.ultitools.manager.ModuleApiLevels;
import com.galritro.ultitools.manager.PluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;

/**
 * The module installer behind {@code /upm install}: picks a catalogue version this framework can
 * take, downloads it only when its bytes match the catalogue row, and puts it into
 * {@code plugins/UltiTools/plugins/} in place of the module's older jar. The module loads on the
 * next server start.
 */
@ApiStatus.Internal
public final class PluginInstallUtils {

    /** The answer to every /upm subcommand while no catalogue is set. */
    static final String NOT_CONFIGURED = "The module catalogue is not configured: set ulticloud.api-url in"
            + " plugins/UltiTools/config.yml.";

    private PluginInstallUtils() {
    }

    /** The catalogue's base URL: the UltiCloud API URL of config.yml; null or blank when none is set. */
    public static String getBaseUrl() {
        return HttpRequestUtils.getBaseUrl();
    }

    /**
     * Installs {@code version} of the module, or its newest version this framework can take when
     * {@code version} is null, into {@code moduleFolder}, and returns the answer for the sender.
     * Blocks on the network, so it must not run on the server thread.
     */
    static String install(File moduleFolder, String identifier, String version) {
        // This is checked first, so no network call is made while no catalogue is set.
        if (CatalogueHttp.baseUrl() == null) {
            return NOT_CONFIGURED;
        }
        String ref = CatalogueClient.moduleRef(identifier);
        if (ref == null) {
            return "\"" + identifier + "\" is not a module identifier.";
        }
        int frameworkLevel = ModuleApiLevels.frameworkLevel();
        if (version == null) {
            VersionLookup latest = CatalogueClient.latestVersion(ref, frameworkLevel);
            if (latest.isFailed()) {
                return "Could not look up the versions of " + ref + ": " + latest.getFailure() + ".";
            }
            if (latest.getOutcome() == VersionLookup.Outcome.NONE) {
                return "The catalogue has no version of " + ref + " for this UltiTools (API level "
                        + frameworkLevel + ").";
            }
            // A resolved latest version is looked up again below, so it passes the same API-level
            // and download checks as a version named by the sender.
            version = latest.getVersion();
        }
        CatalogueClient.Version row = CatalogueClient.version(ref, version);
        if (row == null) {
            return "Version " + version + " of " + ref + " is not in the catalogue, or the catalogue could not"
                    + " be read.";
        }
        String name = ref + " " + row.version();
        Integer apiLevel = row.apiLevel();
        // A row with no API level is refused rather than assumed to fit.
        if (apiLevel == null || !ModuleApiLevels.isInstallable(apiLevel,
                ModuleApiLevels.MIN_INSTALLABLE_API_LEVEL, frameworkLevel)) {
            return "Refused to install " + name + ": it needs UltiTools API level "
                    + (apiLevel == null ? "(not stated)" : apiLevel) + ", this UltiTools takes "
                    + ModuleApiLevels.MIN_INSTALLABLE_API_LEVEL + " to " + frameworkLevel + ".";
        }
        // Only rows marked downloadable, whose URL absoluteDownloadUrl accepts, get a URL;
        // anything else is refused below.
        String url = row.downloadable() ? CatalogueClient.absoluteDownloadUrl(row.downloadUrl()) : null;
        if (url == null) {
            return "Refused to install " + name + ": the catalogue offers no download of it under "
                    + CatalogueHttp.baseUrl() + ".";
        }
        Path temp = null;
        try {
            Files.createDirectories(moduleFolder.toPath());
            // Not a .jar while it downloads, so a server start never loads a partial file.
            temp = Files.createTempFile(moduleFolder.toPath(), ".upm-", ".part");
            VerifiedDownload.Result download = VerifiedDownload.fetch(url, row.sha256(), row.sizeBytes(), temp);
            if (download.kind() != VerifiedDownload.Kind.OK) {
                return "Refused to install " + name + ": " + refusal(download.kind()) + "; nothing was installed.";
            }
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore. For example, version 1.2.0+build/7 gives 1.2.0_build_7, so the version
            // cannot add a path segment.
            String fileName = ref + "-" + row.version().replaceAll("[^A-Za-z0-9._-]", "_") + ".jar";
            // REPLACE_EXISTING lets reinstalling the same version overwrite its jar.
            Files.move(temp, moduleFolder.toPath().resolve(fileName), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return "Installed " + name + " (sha256 " + VerifiedDownload.shortHash(row.sha256()) + ") as plugins/"
                    + fileName + "; it loads on the next server start." + removeOlderJars(moduleFolder, ref, fileName);
        } catch (IOException e) {
            return "Could not install " + name + ": " + e + ".";
        } finally {
            // After a successful move the temp file is gone, so this deletes only what a refused
            // or failed download left.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    // Left behind as a .part file, which is never loaded.
                }
            }
        }
    }

    /** Deletes the module's other jars, so only the new one loads; names any that could not be deleted. */
    private static String removeOlderJars(File moduleFolder, String ref, String keep) {
        StringBuilder left = new StringBuilder();
        // listFiles returns null when the folder cannot be listed; the loop below then treats it
        // as empty.
        File[] jars = moduleFolder.listFiles((folder, fileName) -> fileName.endsWith(".jar") && !fileName.equals(keep));
        for (File jar : jars == null ? new File[0] : jars) {
            Object identifier;
            try {
                Map<?, ?> descriptor = PluginManager.descriptor(jar);
                identifier = descriptor == null ? null : descriptor.get("identifier");
            } catch (IOException | RuntimeException unreadable) {
                continue;
            }
            // Older jars are matched by their descriptor's identifier, not by file name. A jar
            // that cannot be deleted is named in the answer instead.
            if (identifier != null && ref.equals(ModuleIds.of(identifier.toString())) && !jar.delete()) {
                left.append(" Delete the older plugins/").append(jar.getName()).append(" by hand.");
            }
        }
        return left.toString();
    }

    /** Why a download was refused. */
    private static String refusal(VerifiedDownload.Kind kind) {
        switch (kind) {
            case SIZE_MISMATCH:
                return "the download's size does not match the catalogue";
            case HASH_MISMATCH:
                return "the download's SHA-256 does not match the catalogue";
            case HEADER_MISMATCH:
                return "the server's SHA-256 header does not match the catalogue";
            case MISSING_METADATA:
                return "the catalogue gives no valid SHA-256 and size for it";
            case NOT_AVAILABLE:
                return "the download is not available";
            default:
                return "the download failed";
        }
    }
}
