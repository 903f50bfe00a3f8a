package com.galritro.ultitools.utils;

import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;

/**
 * The value grammars of the UltiCloud agent contract (protocol 2), shared by every reader and
 * writer of frames.
 */
@ApiStatus.Internal
public final class ContractPrimitives {

    /** A ULID: 26 Crockford base32 characters, the first at most 7, either case as Ulid.isValid. */
    public static final Pattern ULID = Pattern.compile("^[0-7][0-9A-HJKMNP-TV-Z]{25}$", Pattern.CASE_INSENSITIVE);

    /** A message type: dot-separated lower-case words, e.g. player.link.completed.result. */
    public static final Pattern TYPE_NAME = Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*$");

    /** A module's protocol identifier. */
    public static final Pattern MODULE_IDENTIFIER = Pattern.compile("^[a-z0-9][a-z0-9._-]{0,63}$");

    private static final Pattern MODULE_CAPABILITY = Pattern.compile(
            "^modules:[a-z0-9][a-z0-9._-]{0,63}@(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$");

    /** A capability name: a word, optionally scoped, e.g. telemetry, files:read, modules:shop@1.2.0. */
    public static final Pattern CAPABILITY = Pattern.compile(
            "^[a-z][a-z0-9_-]*(:[a-z0-9][a-z0-9._-]*(@[0-9]+\\.[0-9]+\\.[0-9]+)?)?$");

    /** A Minecraft UUID in the lower-case hyphenated form. */
    public static final Pattern MC_UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /** A player name: letters, digits, underscores and the dot some proxies prefix. */
    public static final Pattern MC_NAME = Pattern.compile("^[A-Za-z0-9_.]{1,32}$");

    /** A whole semantic version. */
    public static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(-[0-9A-Za-z.-]+)?(\\+[0-9A-Za-z.-]+)?$");

    /** A SHA-256 digest as 64 lower-case hex characters: file versions and base versions. */
    public static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * A path relative to the server root with {@code /} separators: no leading slash, no empty,
     * {@code .} or {@code ..} segment, no backslash, colon or control character.
     */
    public static final Pattern SERVER_PATH = Pattern.compile(
            "^(?!\\.\\.?(/|$))[^/\\\\:\\p{Cntrl}]+(/(?!\\.\\.?(/|$))[^/\\\\:\\p{Cntrl}]+)*$");

    /** A server credential secret: {@code ucs_} and 43 base64url characters. */
    public static final Pattern SERVER_CREDENTIAL = Pattern.compile("^ucs_[A-Za-z0-9_-]{43}$");

    /**
     * This class holds only constants and a static check, so it has no instances.
     */
    private ContractPrimitives() {
    }

    /** True for {@code modules:<moduleId>@<major>.<minor>.<patch>}. */
    public static boolean isModuleCapability(String name) {
        // Null gives false rather than an exception from the matcher.
        return name != null && MODULE_CAPABILITY.matcher(name).matches();
    }
}
