/*
 * Builds the capability names this plugin declares to the panel, one
 * `modules:<id>@<major.minor.patch>` entry per module that owns responders in the registry.
 * `names` asks the registry for each owner's protocol identifier and uses `version` to turn the
 * owner's plugin version into three numeric parts. A module is skipped with a warning when it has
 * no identifier, when its name is too long, or when the name fails the contract checks. The result
 * is sorted by identifier, has one entry per identifier, holds at most `MAX_NAMES` names and
 * cannot be modified.
 */
package com.galritro.ultitools.utils;

import com.galritro.ultitools.websocket.PanelResponderRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
final class ModuleCapabilities {

    /** Most module capability names declared in one hello. */
    static final int MAX_NAMES = 64;

    /** Longest capability name the protocol accepts. */
    static final int MAX_CAPABILITY_LENGTH = 96;

    private static final String NAME_PREFIX = "modules:";

    /**
     * Each run of ASCII digits in a plugin version is taken as one version component, so
     * separators and suffixes are ignored.
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    private static final Logger LOGGER = Logger.getLogger(ModuleCapabilities.class.getName());

    private ModuleCapabilities() {
    }

    /**
     * Both arguments must be non-null; the version function is called once for each owner that has
     * an identifier, and it may return null, which `version` turns into 0.0.0.
     */
    static List<String> names(PanelResponderRegistry registry,
                              Function<String, String> moduleVersionByName) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(moduleVersionByName, "moduleVersionByName");
        // Keyed by identifier in a TreeMap, so the returned names come out in identifier order
        // rather than registry order, and the `MAX_NAMES` cap keeps the alphabetically first ones.
        Map<String, String> namesById = new TreeMap<>();
        for (String owner : registry.ownerModules()) {
            String id = registry.moduleIdentifierOf(owner);
            if (id == null) {
                LOGGER.warning("UltiCloud: module '" + owner + "' cannot form a protocol module "
                        + "identifier; its responders are not declared to the panel.");
                continue;
            }
            String name = NAME_PREFIX + id + "@" + version(moduleVersionByName.apply(owner));
            // The length limit is checked before the pattern, so an overlong name gets its own
            // warning.
            if (name.length() > MAX_CAPABILITY_LENGTH) {
                LOGGER.warning("UltiCloud: capability name for module '" + owner + "' exceeds the "
                        + "protocol's " + MAX_CAPABILITY_LENGTH
                        + "-character limit; its responders are not declared to the panel.");
                continue;
            }
            if (!ContractPrimitives.CAPABILITY.matcher(name).matches()
                    || !ContractPrimitives.isModuleCapability(name)) {
                LOGGER.warning("UltiCloud: capability name for module '" + owner + "' is not "
                        + "contract-valid and was not declared.");
                continue;
            }
            // When two owners resolve to the same identifier, the first one seen keeps the slot
            // and later ones are dropped without a warning.
            if (!namesById.containsKey(id)) {
                namesById.put(id, name);
            }
        }

        List<String> names = new ArrayList<>();
        for (String name : namesById.values()) {
            // Stops at the 65th name and logs once; every name after it is left out.
            if (names.size() >= MAX_NAMES) {
                LOGGER.warning("UltiCloud: only the first " + MAX_NAMES + " module capability names "
                        + "are declared; the protocol accepts no more in one hello.");
                break;
            }
            names.add(name);
        }
        return Collections.unmodifiableList(names);
    }

    static String version(String pluginVersion) {
        String[] parts = new String[3];
        if (pluginVersion != null) {
            Matcher matcher = DIGITS.matcher(pluginVersion);
            for (int count = 0; count < parts.length && matcher.find(); count++) {
                parts[count] = withoutLeadingZeros(matcher.group());
            }
        }
        StringBuilder version = new StringBuilder();
        for (int index = 0; index < parts.length; index++) {
            if (index > 0) {
                version.append('.');
            }
            version.append(parts[index] == null ? "0" : parts[index]);
        }
        return version.toString();
    }

    /**
     * Strips leading zeros but always keeps the last digit, so "007" becomes "7" and "000" becomes
     * "0".
     */
    private static String withoutLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}
