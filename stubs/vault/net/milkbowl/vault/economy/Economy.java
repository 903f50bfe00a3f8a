// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service a plugin registers with the server.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Covers few of Vault's methods.
 */
public interface Economy {

    String getName();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
