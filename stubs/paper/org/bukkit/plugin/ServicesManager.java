// Stand-in for Paper's org.bukkit.plugin.ServicesManager: the services plugins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {

    /** The registration of a service, or null when no plugin provides it. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
