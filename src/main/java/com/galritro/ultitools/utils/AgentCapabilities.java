package com.galritro.ultitools.utils;

import com.galritro.ultitools.entities.Capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Which contract capabilities this installation advertises, computed per use
 * so it always agrees with live dispatch.
 *
 * Switched capabilities mean the same thing everywhere: off advertises
 * nothing, and a request that arrives anyway is refused with a message
 * naming the setting that releases it.
 */
final class AgentCapabilities {

    /** The config path named in the error-report refusal. */
    static final String ERROR_REPORTING_KEY = "ultipanel.logging.error-reporting.enabled";

    /** Upper bound on advertised names; modules beyond it are dropped. */
    static final int MAX_NAMES = 64;

    private static final String ERRORS = "errors";
    private static final String POWER = "power";
    private static final String LINK = "link";
    private static final String MODULE_PREFIX = "modules:";
    private static final String UNAVAILABLE =
            "This capability is not available on this server.";

    /** Contract capability -> switched capability. Null maps to the error-reporting switch. */
    private static final Map<String, Capability> SWITCHES = new LinkedHashMap<>();

    static {
        // Insertion order here is the order switched names appear in hello. Keys that share one
        // Capability turn on and off together.
        SWITCHES.put("telemetry", Capability.MONITORING);
        SWITCHES.put("logs", Capability.LOGS);
        SWITCHES.put("events:players", Capability.PLAYER_EVENTS);
        SWITCHES.put("events:commands", Capability.PLAYER_EVENTS);
        // The null value marks errors. Its state comes from the errorReporting supplier, not from
        // switchOn.
        SWITCHES.put(ERRORS, null);
        SWITCHES.put("commands", Capability.COMMANDS);
        SWITCHES.put("players:actions", Capability.PLAYER_ACTIONS);
        SWITCHES.put("files:read", Capability.FILE_READ);
        SWITCHES.put("config:read", Capability.FILE_READ);
        SWITCHES.put("files:write", Capability.FILE_WRITE);
        SWITCHES.put("config:write", Capability.FILE_WRITE);
        SWITCHES.put("files:delete", Capability.FILE_DELETE);
        // Server properties have their own switch, separate from the file tiers.
        SWITCHES.put("properties:read", Capability.SERVER_PROPERTIES);
        SWITCHES.put("properties:write", Capability.SERVER_PROPERTIES);
    }

    private final Predicate<Capability> switchOn;
    private final BooleanSupplier errorReporting;
    private final Supplier<List<String>> moduleNames;
    private final Predicate<String> available;

    AgentCapabilities(Predicate<Capability> switchOn,
                      BooleanSupplier errorReporting,
                      Supplier<List<String>> moduleNames) {
        // Treats every component as present.
        this(switchOn, errorReporting, moduleNames, name -> true);
    }

    /**
     * {@code available} tells whether the component behind a contract
     * capability is present on the server; an unavailable one is neither
     * advertised nor described as a setting to release.
     */
    AgentCapabilities(Predicate<Capability> switchOn,
                      BooleanSupplier errorReporting,
                      Supplier<List<String>> moduleNames,
                      Predicate<String> available) {
        this.switchOn = Objects.requireNonNull(switchOn, "switchOn");
        this.errorReporting = Objects.requireNonNull(errorReporting, "errorReporting");
        this.moduleNames = Objects.requireNonNull(moduleNames, "moduleNames");
        this.available = Objects.requireNonNull(available, "available");
    }

    /**
     * Switched names come first, then power and link, then module names. MAX_NAMES caps the whole
     * list, but the fixed entries are added before the check, so only module names are dropped.
     * Example: 14 switched plus 2 fixed leaves room for 48 modules.
     */
    List<String> helloCapabilities() {
        List<String> names = new ArrayList<>();
        for (String name : SWITCHES.keySet()) {
            if (enabled(name)) {
                names.add(name);
            }
        }
        // power and link have no switch and are always advertised.
        names.add(POWER);
        names.add(LINK);
        List<String> modules = moduleNames.get();
        if (modules != null) {
            // The TreeSet sorts and removes duplicates, so module order is stable between calls. A
            // null element throws under natural ordering.
            for (String module : new TreeSet<>(modules)) {
                if (names.size() >= MAX_NAMES) {
                    break;
                }
                names.add(module);
            }
        }
        // The list is rebuilt on every call and cannot be changed by callers.
        return java.util.Collections.unmodifiableList(names);
    }

    /**
     * The switch behind a contract capability, or null when it is not
     * switched or is the error-reporting entry.
     */
    static Capability switchFor(String contractCapability) {
        // errors and unknown names both return null, so this method cannot tell them apart.
        return contractCapability == null ? null : SWITCHES.get(contractCapability);
    }

    /** Whether an advertised capability currently does anything. */
    boolean enabled(String contractCapability) {
        if (contractCapability == null) {
            return false;
        }
        // These names pass without consulting available or any switch: power, link, the
        // payload-gated module type and any modules: name.
        if (POWER.equals(contractCapability) || LINK.equals(contractCapability)
                || "fromPayload:module".equals(contractCapability)
                || contractCapability.startsWith(MODULE_PREFIX)) {
            return true;
        }
        // Unknown names, and components reported absent, count as off before any switch is read.
        if (!SWITCHES.containsKey(contractCapability)
                || !available.test(contractCapability)) {
            return false;
        }
        Capability capability = SWITCHES.get(contractCapability);
        // A null entry is errors and follows errorReporting.
        return capability == null ? errorReporting.getAsBoolean() : switchOn.test(capability);
    }

    /**
     * What to tell the operator when a request of this type arrives with the
     * switch off: the refusal naming the setting. An unavailable component
     * gets a neutral line instead.
     */
    String refusal(String contractCapability) {
        // power, link and module names are not in SWITCHES, so they get the neutral line here even
        // though enabled reports them on.
        if (contractCapability == null || !SWITCHES.containsKey(contractCapability)
                || !available.test(contractCapability)) {
            return UNAVAILABLE;
        }
        Capability capability = SWITCHES.get(contractCapability);
        if (capability == null) {
            // errors has no Capability, so its refusal is built from the config path.
            return Capability.configurableRefusal(ERROR_REPORTING_KEY);
        }
        return capability.refusalMessage();
    }
}
