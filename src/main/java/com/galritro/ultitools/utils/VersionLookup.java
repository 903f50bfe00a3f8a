package com.galritro.ultitools.utils;

import org.jetbrains.annotations.ApiStatus;

/**
 * Result of a latest-version lookup against the platform.
 *
 * <p>Three outcomes the caller must be able to tell apart: a confirmed version, a
 * conclusive "no update available", and a failed lookup.
 */
@ApiStatus.Internal
public final class VersionLookup {

    /** Body prefix marking a request that never reached the server. */
    private static final String NOT_SENT_PREFIX = "Error: ";

    /** Failure text for a response body that could not be read. */
    static final String UNREADABLE = "unreadable response";

    /** Failure text for a response body over the size limit; kept distinct from {@link #UNREADABLE}. */
    static final String TOO_LARGE = "response too large";

    public enum Outcome {
        /** The platform reported a version. */
        FOUND,
        /** The platform has no update to offer. */
        NONE,
        /** The lookup never produced a response, or the response was malformed/unexpected. */
        FAILED
    }

    /**
     * NONE carries no data, so one shared instance serves every call.
     */
    private static final VersionLookup NONE_OFFERED = new VersionLookup(Outcome.NONE, null, null);

    private final Outcome outcome;
    private final String version;
    private final String failure;

    private VersionLookup(final Outcome outcome, final String version, final String failure) {
        this.outcome = outcome;
        this.version = version;
        this.failure = failure;
    }

    /**
     * The version is stored as given, with no check for null or for its format.
     */
    public static VersionLookup found(final String version) {
        return new VersionLookup(Outcome.FOUND, version, null);
    }

    public static VersionLookup none() {
        return NONE_OFFERED;
    }

    public static VersionLookup failed(final String failure) {
        return new VersionLookup(Outcome.FAILED, null, failure);
    }

    /**
     * Render one lookup attempt for a report: the wrapped reason when the request never
     * reached the server, otherwise the HTTP status.
     */
    static String describe(final int status, final String body) {
        // For example, a body of "Error: timeout" renders as "not reached (timeout)"; a body with
        // any other text renders as the status.
        if (body != null && body.startsWith(NOT_SENT_PREFIX)) {
            return "not reached (" + body.substring(NOT_SENT_PREFIX.length()) + ")";
        }
        return "HTTP " + status;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    /** The confirmed version, or {@code null} unless {@link #getOutcome()} is {@link Outcome#FOUND}. */
    public String getVersion() {
        return version;
    }

    /** Why the lookup failed, or {@code null} unless {@link #getOutcome()} is {@link Outcome#FAILED}. */
    public String getFailure() {
        return failure;
    }

    public boolean isFailed() {
        return outcome == Outcome.FAILED;
    }

    @Override
    public String toString() {
        // NONE prints as "NONE(null)" because it carries no version.
        return outcome == Outcome.FAILED ? "FAILED(" + failure + ")" : outcome + "(" + version + ")";
    }
}
