package com.galritro.ultitools.abstracts;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.data.BaseDataEntity;
import com.galritro.ultitools.interfaces.impl.data.json.SimpleJsonDataOperator;

import org.jetbrains.annotations.ApiStatus;

/**
 * The base class of a module: the {@code main} class named by the {@code module.yml} of a jar in
 * {@code plugins/UltiTools/plugins/}. It needs a public no-argument constructor.
 */
public abstract class UltiToolsPlugin {

    /**
     * All null until init runs.
     */
    private String pluginName;
    private String version;
    private String identifyString;
    private String resourceFolderPath;

    /** Called by the PluginManager once, before {@link #onEnable()}, with the module.yml values. */
    @ApiStatus.Internal
    public final void init(String pluginName, String version, String identifyString, String resourceFolderPath) {
        this.pluginName = pluginName;
        this.version = version;
        this.identifyString = identifyString;
        this.resourceFolderPath = resourceFolderPath;
    }

    /** Called when UltiTools enables the module; a throw leaves the module unloaded. */
    public abstract void onEnable() throws Exception;

    /** Called when UltiTools disables the module. */
    public void onDisable() {
    }

    /**
     * The module's JSON table of {@code type}, in {@code plugins/UltiTools/data/<name>/<simple class name>/};
     * its calls join a transaction begun on UltiTools' {@code getJsonTransactionManager()}.
     */
    public <T extends BaseDataEntity<String>> SimpleJsonDataOperator<T> getDataOperator(Class<T> type) {
        // The table is named by module name and simple class name, e.g.
        // ExampleModule/PlayerQueries. Two entity classes with the same simple name therefore
        // share one table.
        return SimpleJsonDataOperator.open(UltiTools.getInstance().getJsonTransactionManager(),
                pluginName + "/" + type.getSimpleName(), type);
    }

    /** The module.yml {@code name}. */
    public String getPluginName() {
        return pluginName;
    }

    /** The module.yml {@code version}. */
    public String getVersion() {
        return version;
    }

    /** The module.yml {@code identifier}: the module's catalogue id. */
    public String getIdentifyString() {
        return identifyString;
    }

    /** The module's own folder, {@code plugins/UltiTools/pluginConfig/<name>}; its config files live here. */
    public String getResourceFolderPath() {
        // Null until init; config entities built before that resolve against the working
        // directory.
        return resourceFolderPath;
    }
}
