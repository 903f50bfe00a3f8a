package com.galritro.ultitools.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The server UUID of the earlier UltiCloud link, offered at device login so UltiCloud can carry
 * that server's history over.
 */
final class LegacyServerId {

    /** The hyphenated 8-4-4-4-12 hex form, in either case. */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private LegacyServerId() {
    }

    /** The lower-case canonical UUID text of {@code uuidOrNull}, or null when it is not a UUID. */
    static String canonical(String uuidOrNull) {
        // Locale.ROOT keeps the lower-casing the same under any default locale. The result has the
        // same lower-case form as ContractPrimitives.MC_UUID.
        return uuidOrNull != null && UUID_TEXT.matcher(uuidOrNull).matches()
                ? uuidOrNull.toLowerCase(Locale.ROOT) : null;
    }
}
