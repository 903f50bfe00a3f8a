package com.galritro.ultitools.services;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.ApiStatus;

/**
 * The economy view over Vault: whatever Economy is registered with the server's services manager
 * right now. Nothing is cached, so an economy plugin that registers late is still seen.
 */
@ApiStatus.Internal
public final class VaultEconomyProvider implements EconomyProvider {

    /** Vault is looked up first: without the plugin its Economy class may not be loadable at all. */
    @Override
    public State getState() {
        // Vault is checked before Economy.class is used, so a server without Vault never has to
        // load that class.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return State.VAULT_NOT_INSTALLED;
        }
        if (Bukkit.getServicesManager().getRegistration(Economy.class) == null) {
            return State.NO_PROVIDER_REGISTERED;
        }
        return State.AVAILABLE;
    }

    @Override
    public String getProviderName() {
        // Every delegate goes through economy(). Each one therefore throws IllegalStateException
        // unless getState() is AVAILABLE, so callers should check the state first.
        return economy().getName();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return economy().getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy().has(player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        // Only the success flag of the EconomyResponse is passed on; its error message is dropped.
        return economy().depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy().withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        return economy().format(amount);
    }

    @Override
    public String getCurrencyNameSingular() {
        return economy().currencyNameSingular();
    }

    @Override
    public String getCurrencyNamePlural() {
        return economy().currencyNamePlural();
    }

    /** The registered Economy; an IllegalStateException naming the state when none can be used. */
    private Economy economy() {
        State state = getState();
        if (state != State.AVAILABLE) {
            throw new IllegalStateException("No economy is available: " + state);
        }
        // The provider is looked up again on each call, so a newly registered economy is used at
        // once.
        return Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
    }
}
