package com.galritro.ultitools.services;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.ApiStatus;

/**
 * The economy as seen by modules: a narrow, provider-agnostic view of the
 * server's economy service.
 *
 * {@code getState()} tells whether an economy is available. Money values are
 * plain doubles, formatted through {@code format} rather than printed raw.
 */
@ApiStatus.Internal
public interface EconomyProvider {

    /**
     * Two unavailable states separate a missing Vault from Vault with no economy registered. Only
     * AVAILABLE means an economy can be used, so callers check getState() before any money call.
     */
    enum State {
        VAULT_NOT_INSTALLED,
        NO_PROVIDER_REGISTERED,
        AVAILABLE
    }

    /** Which precondition currently fails, or {@link State#AVAILABLE}. */
    State getState();

    /** The name of the active economy provider. */
    String getProviderName();

    /** The player's balance. */
    double getBalance(OfflinePlayer player);

    /** Whether the player holds at least the given amount. */
    boolean has(OfflinePlayer player, double amount);

    /** Add money to the player. */
    boolean deposit(OfflinePlayer player, double amount);

    /** Take money from the player. */
    boolean withdraw(OfflinePlayer player, double amount);

    /** The amount rendered by the provider. */
    String format(double amount);

    /** The singular currency name. */
    String getCurrencyNameSingular();

    /** The plural currency name. */
    String getCurrencyNamePlural();
}
