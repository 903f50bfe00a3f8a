package com.galritro.ultitools.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Download from a catalogue URL and prove the bytes are exactly what the manifest
 * promised, before a caller may touch them.
 *
 * <p>The whole-response SHA-256 and size must equal the catalogue row's fields, and,
 * when the origin sets it, the sha256 response header must also match.
 *
 * <p>Any mismatch deletes the temp file: nothing unverified survives. The download
 * blocks, so this must not run on the server thread.
 */
final class VerifiedDownload {

    private static final int SHA256_HEX_LENGTH = 64;

    private VerifiedDownload() {
    }

    enum Kind {
        /** Bytes match the manifest and no header disagrees: callers may continue. */
        OK,
        /** The body had a different length; never compare prefixes. */
        SIZE_MISMATCH,
        /** The whole-body SHA-256 differs from the manifest row. */
        HASH_MISMATCH,
        /** The sha256 response header differs from the manifest row. */
        HEADER_MISMATCH,
        /** The row has no verifiable sha256/size. */
        MISSING_METADATA,
        /** No URL, or the URL answered 403/404 - the caller may refresh and retry. */
        NOT_AVAILABLE,
        /** Network failure, an unexpected status, or a local I/O error. */
        IO_ERROR,
    }

    static final class Result {
        private final Kind kind;
        private final Path path;

        private Result(Kind kind, Path path) {
            this.kind = kind;
            this.path = path;
        }

        Kind kind() {
            return kind;
        }

        /** Non-null only for {@link Kind#OK}. */
        Path path() {
            return path;
        }
    }

    /**
     * Download {@code url} into {@code tempFile} and verify it against the manifest
     * {@code sha256} and {@code size} of the same version. Metadata is validated before
     * any download starts; the body is capped before local verification reads it.
     */
    static Result fetch(String url, String expectedSha256, long expectedSize, Path tempFile) {
        // Metadata is checked before the URL, so a bad row never triggers a network request.
        if (!isSha256Hex(expectedSha256) || expectedSize <= 0) {
            return new Result(Kind.MISSING_METADATA, null);
        }
        if (url == null || url.trim().isEmpty()) {
            return new Result(Kind.NOT_AVAILABLE, null);
        }
        // Cap one byte beyond the row size so an oversized body stays distinguishable
        // from an exact one, without overflowing at Long.MAX_VALUE.
        long ceiling = expectedSize == Long.MAX_VALUE ? expectedSize : expectedSize + 1L;
        CatalogueHttp.Download download = CatalogueHttp.download(url, tempFile, ceiling);
        Kind verdict = verdictOf(download, expectedSha256, expectedSize);
        if (verdict != Kind.OK) {
            // Every non-OK verdict deletes the file, so only OK results return a path.
            deleteQuietly(tempFile);
            return new Result(verdict, null);
        }
        return new Result(Kind.OK, tempFile);
    }

    private static Kind verdictOf(CatalogueHttp.Download download, String expectedSha256, long expectedSize) {
        switch (download.kind()) {
            case NOT_CONFIGURED:
            case IO_ERROR:
            case REDIRECT: // no auto-redirect: a 3xx means the bytes were not verified
                return Kind.IO_ERROR;
            case OVERSIZE:
                return Kind.SIZE_MISMATCH;
            default:
                return verdictOfCompleted(download, expectedSha256, expectedSize);
        }
    }

    private static Kind verdictOfCompleted(CatalogueHttp.Download download, String expectedSha256, long expectedSize) {
        int status = download.status();
        // 403 and 404 are checked before the 2xx range, so they map to NOT_AVAILABLE, which the
        // caller can retry after a refresh.
        if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_NOT_FOUND) {
            return Kind.NOT_AVAILABLE;
        }
        if (status < 200 || status > 299) {
            return Kind.IO_ERROR;
        }
        // Size is compared before any hash, so a length difference is always reported as
        // SIZE_MISMATCH.
        if (download.bytes() != expectedSize) {
            return Kind.SIZE_MISMATCH;
        }
        String header = download.headerSha256();
        // The header is optional, but when it is present it must agree with the row, ignoring case
        // and surrounding spaces.
        if (header != null && !header.trim().equalsIgnoreCase(expectedSha256.trim())) {
            return Kind.HEADER_MISMATCH;
        }
        // The digest computed over the whole body is the final check and is compared
        // case-insensitively.
        if (!expectedSha256.trim().equalsIgnoreCase(download.sha256Hex())) {
            return Kind.HASH_MISMATCH;
        }
        return Kind.OK;
    }

    /** A well-formed SHA-256 hex digest, case-insensitively. */
    static boolean isSha256Hex(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (trimmed.length() != SHA256_HEX_LENGTH) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = Character.toLowerCase(trimmed.charAt(i));
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }

    /** First 12 hex chars for human-facing messages; never for security decisions. */
    static String shortHash(String hash) {
        if (hash == null) {
            return "-";
        }
        String trimmed = hash.trim().toLowerCase(Locale.ROOT);
        // Hashes of 12 characters or fewer are returned whole.
        return trimmed.length() <= 12 ? trimmed : trimmed.substring(0, 12);
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException | SecurityException ignored) {
            // Best effort: the attempt already failed.
        }
    }
}
