package com.galritro.ultitools.manager;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The framework's module manager: loads and enables each module jar of
 * {@code plugins/UltiTools/plugins/} when UltiTools enables, and disables them when it disables.
 */
public final class PluginManager {

    private final File moduleFolder;
    private final File resourceFolder;
    private final Logger logger;
    /**
     * Holds only modules whose onEnable returned. Each one has a loader in loaders, which
     * disableAll closes.
     */
    private final List<UltiToolsPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<UltiToolsPlugin, URLClassLoader> loaders = new ConcurrentHashMap<>();
    private final List<Consumer<UltiToolsPlugin>> disableListeners = new CopyOnWriteArrayList<>();

    /**
     * @param dataFolder UltiTools' data folder: the jars are read from its {@code plugins/}, each
     *                   module's files live in its {@code pluginConfig/<name>/}
     */
    public PluginManager(File dataFolder, Logger logger) {
        this.moduleFolder = new File(dataFolder, "plugins");
        this.resourceFolder = new File(dataFolder, "pluginConfig");
        this.logger = logger;
    }

    /** True when a module of this API level needs a newer framework than frameworkLevel. */
    public static boolean requiresNewerFramework(int moduleLevel, int frameworkLevel) {
        return moduleLevel > frameworkLevel;
    }

    /** The enabled modules, in the order they were enabled. */
    public List<UltiToolsPlugin> getPluginList() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * Runs the listener with each module that is disabled (or fails to enable), after its own
     * onDisable, so whatever the module registered can go away with it.
     */
    public void addDisableListener(Consumer<UltiToolsPlugin> listener) {
        disableListeners.add(listener);
    }

    /** Loads and enables every jar in the module folder, in file name order; a failing jar is logged and skipped. */
    public void enableAll() {
        // listFiles gives null when the folder is missing or unreadable; then no module is loaded.
        File[] jars = moduleFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Sorting keeps the enable order, and so the reverse disable order, the same from run to
        // run.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                enable(jar);
            } catch (Exception | LinkageError failure) {
                logger.log(Level.SEVERE, "Could not enable the module " + jar.getName(), failure);
            }
        }
    }

    /** The module.yml of a module jar, or null when the jar has none. */
    public static Map<?, ?> descriptor(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            JarEntry entry = file.getJarEntry("module.yml");
            if (entry == null) {
                return null;
            }
            try (InputStream in = file.getInputStream(entry)) {
                // SafeConstructor builds only maps, lists and scalars from the file. An empty
                // module.yml loads as null and is reported as missing.
                return new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            }
        }
    }

    private void enable(File jar) throws Exception {
        Map<?, ?> descriptor = descriptor(jar);
        if (descriptor == null) {
            logger.warning(jar.getName() + " has no module.yml; it is not loaded");
            return;
        }
        String name = text(descriptor, "name");
        String main = text(descriptor, "main");
        Integer level = ModuleApiLevels.parse(text(descriptor, "api-level"));
        if (name == null || main == null || level == null) {
            logger.warning(jar.getName() + ": module.yml needs a name, a main and a numeric api-level; it is not loaded");
            return;
        }
        int frameworkLevel = ModuleApiLevels.frameworkLevel();
        // A module with the same level as the framework is loaded.
        if (requiresNewerFramework(level, frameworkLevel)) {
            logger.warning("Module " + name + " needs UltiTools API level " + level + " (this is "
                    + frameworkLevel + "); it is not loaded");
            return;
        }
        // Named after its jar, as Paper names plugin class loaders, so an error report can name the module.
        URLClassLoader loader = new URLClassLoader(jar.getName(), new URL[]{jar.toURI().toURL()},
                UltiTools.class.getClassLoader());
        // Stays null until construction succeeds, so a class that fails to load or construct runs
        // no disable listeners.
        UltiToolsPlugin module = null;
        try {
            // The class is initialized here, so a failing static initializer lands in the catch
            // below.
            module = Class.forName(main, true, loader).asSubclass(UltiToolsPlugin.class)
                    .getDeclaredConstructor().newInstance();
            module.init(name, text(descriptor, "version"), text(descriptor, "identifier"),
                    new File(resourceFolder, name).getPath());
            module.onEnable();
        } catch (Exception | LinkageError failure) {
            if (module != null) {
                // A module whose init or onEnable threw gets no onDisable call. Only the listeners
                // run, to drop what it registered so far.
                disabled(module);
            }
            // Closing releases the jar before the failure goes up to enableAll.
            loader.close();
            throw failure;
        }
        // Listed and given its loader only after onEnable returned.
        plugins.add(module);
        loaders.put(module, loader);
        logger.info("Module " + name + " v" + module.getVersion() + " enabled");
    }

    /** Disables the modules in the reverse order of enabling. */
    public void disableAll() {
        // A copy, because the loop removes from plugins as it goes.
        List<UltiToolsPlugin> enabled = new ArrayList<>(plugins);
        Collections.reverse(enabled);
        for (UltiToolsPlugin module : enabled) {
            // Removed before onDisable, so the module leaves the list even when onDisable throws.
            plugins.remove(module);
            try {
                module.onDisable();
            } catch (RuntimeException | LinkageError failure) {
                logger.log(Level.SEVERE, "Error while disabling the module " + module.getPluginName(), failure);
            }
            disabled(module);
            try {
                loaders.remove(module).close();
            } catch (IOException failure) {
                logger.log(Level.WARNING, "Could not close the jar of the module " + module.getPluginName(), failure);
            }
            logger.info("Module " + module.getPluginName() + " disabled");
        }
    }

    private void disabled(UltiToolsPlugin module) {
        for (Consumer<UltiToolsPlugin> listener : disableListeners) {
            try {
                listener.accept(module);
            } catch (RuntimeException failure) {
                logger.log(Level.SEVERE, "A disable listener failed for the module " + module.getPluginName(), failure);
            }
        }
    }

    private static String text(Map<?, ?> descriptor, String key) {
        // YAML numbers come back as numbers, so toString turns them into text. For example,
        // version: 1.10 parses as 1.1 and reads "1.1".
        Object value = descriptor == null ? null : descriptor.get(key);
        return value == null ? null : value.toString();
    }
}
