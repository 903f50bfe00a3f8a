package com.galritro.ultitools.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.jetbrains.annotations.ApiStatus;

/**
 * Resolves a code source location to a {@link File}.
 *
 * <p>A location that converts to a valid file URI is resolved through it; any
 * other location falls back to the URL's raw path.
 */
@ApiStatus.Internal
public final class CodeSourceLocations {

    private CodeSourceLocations() {
    }

    /**
     * Resolves {@code location} to a {@link File}.
     *
     * @param location the code source location
     * @return the file named by the location's URI, or by its raw path when the
     *         URI is not a usable file URI
     */
    public static File toFile(URL location) {
        try {
            // toURI fails on characters a URI cannot hold unescaped, and new File(URI) rejects
            // URIs that are not hierarchical file URIs.
            return new File(location.toURI());
        } catch (URISyntaxException | IllegalArgumentException notAFileUri) {
            String rawPath = location.getPath();
            // Not a valid file URI: fall back to the raw path of the URL.
            return new File(rawPath);
        }
    }
}
