/*
 * Wires a sample module into the framework. Enabling loads the config, opens a JSON table of
 * per-player counts, lets describe answer the panel's player requests, and tries to take the cloud
 * player links. On each join the module asks the link service for a link and messages the player
 * its URL; onDisable hands the links back. The links field is the state that enable, disable and
 * the join listener share.
 */
package com.galritro.examplemodule;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.interfaces.impl.data.json.SimpleJsonDataOperator;
import com.galritro.ultitools.services.EconomyProvider;
import com.galritro.ultitools.websocket.CloudPlayerLinks;
import com.galritro.ultitools.websocket.CloudPlayerLinks.GameAccountResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** A small UltiTools module: its main class, named by module.yml. */
public final class ExampleModule extends UltiToolsPlugin {

    private ExampleConfig config;

    private SimpleJsonDataOperator<PlayerQueries> queries;

    /**
     * Null while the module holds no link handler; volatile so the join listener sees a write made
     * by useLinks or onDisable.
     */
    private volatile CloudPlayerLinks links;

    @Override
    public void onEnable() throws IOException {
        // Creates pluginConfig/ExampleModule/config.yml from the defaults, or loads it.
        config = new ExampleConfig(this);
        UltiTools.getInstance().getConfigManager().register(config);
        queries = getDataOperator(PlayerQueries.class);
        // The panel's module.request {"module": "example-module", "action": "player", "params": {"player": <name>}}.
        UltiTools.getInstance().getPanelResponderRegistry().register(this, "player", this::describe);
        // Registered under UltiTools, not this module; it stays registered even without player
        // links, and onJoin then does nothing.
        Bukkit.getPluginManager().registerEvents(new LinkOnJoin(), UltiTools.getInstance());
        try {
            useLinks(UltiTools.getInstance().getCloudFeatures().playerLinks());
        } catch (IllegalStateException taken) {
            // One module owns the link handler; this one then runs without player links.
            Bukkit.getLogger().warning(getPluginName() + ": " + taken.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Cleared before the handler is removed, so a join arriving meanwhile finds null and
        // creates no link.
        CloudPlayerLinks current = links;
        links = null;
        if (current != null) {
            current.removeHandler(this);
        }
    }

    public ExampleConfig getConfig() {
        return config;
    }

    /** Takes the player links: each joining player is asked to link, and this module answers the completions. */
    public void useLinks(CloudPlayerLinks playerLinks) {
        // The handler is set before the field, so when setHandler throws the field stays null.
        playerLinks.setHandler(this, new LinkOnJoin());
        links = playerLinks;
    }

    /** The greeting for the player, how often the panel asked about them, and their balance while online. */
    private synchronized JsonElement describe(JsonObject params) {
        String name = params.get("player").getAsString();
        PlayerQueries asked = queries.getById(name);
        if (asked == null) {
            asked = new PlayerQueries();
            asked.setId(name);
        }
        asked.count++;
        queries.insert(asked);
        JsonObject answer = new JsonObject();
        answer.addProperty("greeting", config.getGreeting() + " " + name);
        answer.addProperty("asked", asked.count);
        EconomyProvider economy = UltiTools.getInstance().getEconomyProvider();
        Player player = Bukkit.getPlayerExact(name);
        // Without an available economy the answer carries the state's name instead of a balance;
        // an online player with an available economy gets a balance, and an offline one gets
        // neither key.
        if (economy.getState() != EconomyProvider.State.AVAILABLE) {
            answer.addProperty("economy", economy.getState().name());
        } else if (player != null) {
            answer.addProperty("balance", economy.getBalance(player));
        }
        return answer;
    }

    /**
     * Holds no state of its own and reads the outer links field, so the listener instance and the
     * handler instance act the same.
     */
    private final class LinkOnJoin implements Listener, CloudPlayerLinks.LinkEventHandler {

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            CloudPlayerLinks current = links;
            if (current == null) {
                return;
            }
            Player player = event.getPlayer();
            // The reply arrives later; a created link sends the player its URL, and any other
            // outcome only logs the service's message.
            current.create(ExampleModule.this, player.getUniqueId(), player.getName(), CloudPlayerLinks.GameAuth.none(),
                    EnumSet.of(CloudPlayerLinks.LinkProof.IN_GAME_SESSION)).thenAccept(creation -> {
                if (creation.isCreated()) {
                    player.sendMessage("Link your UltiCloud account: " + creation.url());
                } else {
                    Bukkit.getLogger().info("No UltiCloud link for " + player.getName() + ": " + creation.message());
                }
            });
        }

        /**
         * Completes at once without creating any account: CREATED when the completion asks for
         * provisioning, NOT_REQUESTED otherwise.
         */
        @Override
        public CompletableFuture<GameAccountResult> onCompleted(CloudPlayerLinks.LinkCompletion completion) {
            // A module with a login system would create the player's game account here.
            return CompletableFuture.completedFuture(completion.provisionGameAccount()
                    ? GameAccountResult.CREATED : GameAccountResult.NOT_REQUESTED);
        }

        @Override
        public void onExpired(CloudPlayerLinks.LinkExpiry expiry) {
            Bukkit.getLogger().info("The UltiCloud link of " + expiry.playerName() + " ended: " + expiry.reason());
        }
    }
}
