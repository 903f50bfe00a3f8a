/*
 * Works out the framework API level that module installs are checked against and parses the levels
 * modules declare. frameworkLevel never returns less than MIN_INSTALLABLE_API_LEVEL, and
 * isInstallable combines a caller-given floor with the framework comparison in PluginManager.
 */
package com.galritro.ultitools.manager;

import com.galritro.ultitools.UltiTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class ModuleApiLevels {

    /**
     * Lowest level used for the framework when its own level cannot be read or reads lower.
     */
    public static final int MIN_INSTALLABLE_API_LEVEL = 630;

    private static final Logger LOGGER = Logger.getLogger(ModuleApiLevels.class.getName());

    private ModuleApiLevels() {}

    /**
     * Any runtime failure reading the version, or a value below 630, logs a warning and returns
     * 630, so callers always get at least that level.
     */
    public static int frameworkLevel() {
        int level;
        try {
            level = UltiTools.getPluginVersion();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "[UltiTools-API] Could not read this UltiTools-API's API level ("
                    + e.getMessage() + "); /upm uses " + MIN_INSTALLABLE_API_LEVEL + " instead");
            return MIN_INSTALLABLE_API_LEVEL;
        }
        if (level < MIN_INSTALLABLE_API_LEVEL) {
            LOGGER.log(Level.WARNING, "[UltiTools-API] This UltiTools-API's API level read as " + level
                    + ", below " + MIN_INSTALLABLE_API_LEVEL + "; /upm uses "
                    + MIN_INSTALLABLE_API_LEVEL + " instead");
            return MIN_INSTALLABLE_API_LEVEL;
        }
        return level;
    }

    /**
     * Requires the module level to reach the given floor and the framework to be new enough for
     * it, as decided by PluginManager.requiresNewerFramework.
     */
    public static boolean isInstallable(int moduleLevel, int floor, int frameworkLevel) {
        return moduleLevel >= floor && !PluginManager.requiresNewerFramework(moduleLevel, frameworkLevel);
    }

    /**
     * Trims before parsing, so " 640 " gives 640, while null, blank or non-integer text such as
     * "6.4" gives null.
     */
    public static Integer parse(String declared) {
        if (declared == null) {
            return null;
        }
        try {
            return Integer.valueOf(declared.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
