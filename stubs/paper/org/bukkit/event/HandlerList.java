// Stand-in for Paper's org.bukkit.event.HandlerList: each event type declares one; the stand-in plugin manager finds listeners by reflection.
package org.bukkit.event;

/**
 * Empty here; Paper's HandlerList holds the registered listeners.
 */
public class HandlerList {
}
