// Stand-in for the Vault plugin itself: a plugin named Vault that the stand-in server loads when asked to.
package standin.vault;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Empty, unlike Vault.
 */
public final class VaultPlugin extends JavaPlugin {

    /** The plugin.yml the stand-in server loads this plugin from. */
    public static final String DESCRIPTION = "name: Vault\nversion: 1.7.3\nmain: " + VaultPlugin.class.getName();
}
