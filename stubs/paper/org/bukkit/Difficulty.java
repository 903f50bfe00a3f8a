// Stand-in for Paper's org.bukkit.Difficulty.
package org.bukkit;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
