package com.galritro.examplemodule;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;

import java.io.IOException;

/** A small UltiTools module: its main class, named by module.yml. */
public final class ExampleModule extends UltiToolsPlugin {

    private ExampleConfig config;

    @Override
    public void onEnable() throws IOException {
        // Creates pluginConfig/ExampleModule/config.yml from the defaults, or loads it.
        config = new ExampleConfig(this);
        UltiTools.getInstance().getConfigManager().register(config);
    }

    public ExampleConfig getConfig() {
        return config;
    }
}
