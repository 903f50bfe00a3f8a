package com.galritro.ultitools.utils;

import com.galritro.ultitools.manager.AgentOutboundFeeds;
import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.ApiStatus;

/**
 * Turns players' joins, quits and commands into UltiCloud events: joins and quits go into the
 * session's reliable buffer, commands to the live connection only.
 */
@ApiStatus.Internal
public final class CloudPlayerListener implements Listener {

    /**
     * Joins and quits are reported whether or not a listener cancelled them.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        offer("player.join", event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        offer("player.leave", event.getPlayer());
    }

    /** A command another plugin cancelled is not run, so it is not reported. */
    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // A null here means the command is reported nowhere, not even buffered.
        CloudFeatures features = CloudFeatures.installed();
        if (features != null) {
            features.sendPlayerCommand(event.getMessage());
        }
    }

    private static void offer(String type, Player player) {
        // UUID.toString gives the lower-case hyphenated form that ContractPrimitives.MC_UUID
        // expects.
        JsonObject record = AgentOutboundFeeds.playerRefPayload(player.getUniqueId().toString(), player.getName());
        // Null for a name the contract cannot carry; that player is not reported.
        if (record != null) {
            // This goes through the session's reliable buffer, so it is kept until the gateway
            // acks it.
            CloudSession.current().offerReliableEvent(type, record);
        }
    }
}
