/*
 * Turns a module identify string, or a plugin's identify string, into the protocol module
 * identifier by trimming it and lowercasing it. It returns null when the input is null or empty,
 * longer than `MAX_LENGTH`, or does not match the contract pattern.
 */
package com.galritro.ultitools.utils;

import com.galritro.ultitools.abstracts.UltiToolsPlugin;

import java.util.Locale;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class ModuleIds {

    /** Longest accepted module identifier. */
    public static final int MAX_LENGTH = 64;

    private ModuleIds() {
    }

    public static String of(String identifyString) {
        if (identifyString == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String normalized = identifyString.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > MAX_LENGTH) {
            return null;
        }
        if (!ContractPrimitives.MODULE_IDENTIFIER.matcher(normalized).matches()) {
            return null;
        }
        return normalized;
    }

    public static String of(UltiToolsPlugin module) {
        return module == null ? null : of(module.getIdentifyString());
    }
}
