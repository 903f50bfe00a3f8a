/*
 * Maps the module's config.yml onto fields. When the file is absent, the base class writes each
 * annotated field under its key; otherwise it overwrites only the fields whose keys the file
 * holds.
 */
package com.galritro.examplemodule;

import com.galritro.ultitools.abstracts.AbstractConfigEntity;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.annotations.ConfigEntry;
import com.galritro.ultitools.annotations.config.Range;

import java.util.List;

/** The module's config.yml; the field values are the defaults. */
public final class ExampleConfig extends AbstractConfigEntity {

    public enum Mode { QUIET, NORMAL, VERBOSE }

    @ConfigEntry(path = "greeting", comment = "The message a joining player gets.")
    private String greeting = "Welcome!";

    @Range(min = 1, max = 100)
    @ConfigEntry(path = "max-homes", comment = "How many homes a player may set.")
    private int maxHomes = 3;

    /**
     * The dot splits the key into a section, so the file holds enabled under pvp.
     */
    @ConfigEntry(path = "pvp.enabled", comment = "Whether players may fight each other.")
    private boolean pvp = true;

    /**
     * Reloading turns each list item into text, so a 5 in the file becomes "5".
     */
    @ConfigEntry(path = "worlds", comment = "The worlds the module works in.")
    private List<String> worlds = List.of("world", "world_nether");

    /**
     * Stored as the constant's name, such as NORMAL; a file value matching no name fails the
     * reload.
     */
    @ConfigEntry(path = "mode", comment = "How much the module tells players.")
    private Mode mode = Mode.NORMAL;

    ExampleConfig(UltiToolsPlugin plugin) {
        super(plugin, "config.yml");
    }

    public String getGreeting() {
        return greeting;
    }

    public int getMaxHomes() {
        return maxHomes;
    }

    public boolean isPvp() {
        return pvp;
    }

    public List<String> getWorlds() {
        return worlds;
    }

    public Mode getMode() {
        return mode;
    }
}
