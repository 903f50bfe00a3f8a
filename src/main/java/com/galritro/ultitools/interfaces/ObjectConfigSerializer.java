/*
 * Declares a deprecated contract, marked for removal, that turns one T into a Bukkit
 * MemorySection.
 */
package com.galritro.ultitools.interfaces;

import org.bukkit.configuration.MemorySection;

@Deprecated(since = "6.3.0", forRemoval = true)
public interface ObjectConfigSerializer<T> {

    MemorySection serializeToMemorySection(T object);

}
