// Stand-in for Paper's plugin loading: finds each plugin.yml on the class path, builds its main class and enables or disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /** Loads every plugin named by a plugin.yml on the class path; their data folders lie in pluginsFolder. */
    public static List<JavaPlugin> loadFromClassPath(Server server, File pluginsFolder) {
        List<JavaPlugin> plugins = new ArrayList<>();
        try {
            Enumeration<URL> descriptors = JavaPluginLoader.class.getClassLoader().getResources("plugin.yml");
            while (descriptors.hasMoreElements()) {
                URL url = descriptors.nextElement();
                try (InputStream in = url.openStream()) {
                    plugins.add(load(server, new PluginDescriptionFile(in), pluginsFolder));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    server.getLogger().log(Level.SEVERE, "Could not load the plugin of " + url, ex);
                }
            }
        } catch (IOException ex) {
            server.getLogger().log(Level.SEVERE, "Could not list the plugins on the class path", ex);
        }
        return plugins;
    }

    /** Builds the main class a plugin.yml names; its data folder lies in pluginsFolder. */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, File pluginsFolder)
            throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        return plugin;
    }

    public static Map<String, PluginCommand> commands(JavaPlugin plugin) {
        return plugin.commands();
    }

    /** Enables or disables a plugin; a throwing plugin is logged and left disabled, as on Paper. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.getLogger().info((enabled ? "Enabling " : "Disabling ") + plugin.getName()
                + " v" + plugin.getDescription().getVersion());
        try {
            // On disable this neither cancels the plugin's tasks nor unregisters its listeners, as
            // Paper's loader does.
            plugin.setEnabled(enabled);
        } catch (Throwable ex) {
            plugin.getServer().getLogger().log(Level.SEVERE, "Error occurred while "
                    + (enabled ? "enabling " : "disabling ") + plugin.getName(), ex);
            if (enabled) {
                setEnabled(plugin, false);
            }
        }
    }
}
