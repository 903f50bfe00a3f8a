/*
 * Checks UltiTools' EconomyProvider on a StandInServer whose Vault setup is picked by the
 * standin.vault system property, one of none, plugin or economy. Each run gets its own directory
 * under the temporary root and is stopped before the next starts. The money case follows a balance
 * through deposits and withdrawals and compares the provider's name, formatting and currency names
 * with the Economy registered in Bukkit's services manager.
 */
package com.galritro.ultitools.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.services.EconomyProvider.State;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

class VaultEconomyProviderTest {

    /** Runs job against the economy getter on a stand-in server started with the given standin.vault. */
    private static void withServer(Path root, String vault, EconomyJob job) throws Exception {
        // Set before start so the server sees it while starting, and cleared in finally so it
        // cannot carry over into the next run.
        System.setProperty("standin.vault", vault);
        // Resolving by the vault value gives each run its own server directory, since the state
        // case starts three servers on one temporary root.
        StandInServer server = StandInServer.start(root.resolve(vault).toFile());
        try {
            job.run(server, UltiTools.getInstance().getEconomyProvider());
        } finally {
            System.clearProperty("standin.vault");
            server.console("stop");
            assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
        }
    }

    private interface EconomyJob {
        void run(StandInServer server, EconomyProvider economy) throws Exception;
    }

    @Test
    void stateTellsMissingVaultFromMissingProvider(@TempDir Path root) throws Exception {
        // One state per property value: no Vault, Vault with no economy registered, and Vault with
        // one.
        withServer(root, "none", (server, economy) -> assertEquals(State.VAULT_NOT_INSTALLED, economy.getState()));
        withServer(root, "plugin", (server, economy) -> assertEquals(State.NO_PROVIDER_REGISTERED, economy.getState()));
        withServer(root, "economy", (server, economy) -> assertEquals(State.AVAILABLE, economy.getState()));
    }

    @Test
    void moneyCallsGoToTheRegisteredEconomy(@TempDir Path root) throws Exception {
        withServer(root, "economy", (server, economy) -> {
            server.console("join Alex").get(10, TimeUnit.SECONDS);
            OfflinePlayer alex = Bukkit.getPlayerExact("Alex");
            // Depositing 25 and withdrawing 10 leaves 15; withdrawing 20 then fails and has(20) is
            // false, so the balance stays 15.
            assertTrue(economy.deposit(alex, 25));
            assertTrue(economy.withdraw(alex, 10));
            assertEquals(15, economy.getBalance(alex));
            assertFalse(economy.withdraw(alex, 20));
            assertFalse(economy.has(alex, 20));
            assertEquals(15, economy.getBalance(alex));

            Economy registered = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            assertEquals(registered.getName(), economy.getProviderName());
            assertEquals(registered.format(1234.5), economy.format(1234.5));
            assertEquals(registered.currencyNameSingular(), economy.getCurrencyNameSingular());
            assertEquals(registered.currencyNamePlural(), economy.getCurrencyNamePlural());
        });
    }
}
