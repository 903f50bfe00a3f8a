package com.galritro.ultitools.utils;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

/**
 * Carries the operator settings the agent reports to the cloud: currently
 * whether power actions are enabled.
 */
final class AgentSettings {

    private final BooleanSupplier powerEnabled;
    /**
     * The deep copy of the last reported settings. It is null until the first markReported, so the
     * first check always reports.
     */
    private volatile JsonObject reported;

    AgentSettings(BooleanSupplier powerEnabled) {
        this.powerEnabled = powerEnabled;
    }

    /** A fresh copy for embedding in the hello this connection declares. */
    JsonObject helloSettings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("powerActionsEnabled", powerEnabled.getAsBoolean());
        return settings;
    }

    /**
     * The current settings if they differ from what the last report carried, else
     * {@code null}.
     */
    JsonObject changedSinceLastReport() {
        JsonObject current = helloSettings();
        // JsonObject equality compares content, so an unchanged value returns null.
        return current.equals(reported) ? null : current;
    }

    /** Records {@code settings} as what the cloud now knows. */
    void markReported(JsonObject settings) {
        // A copy is kept so later edits to the caller's object do not change what counts as
        // reported.
        reported = settings == null ? null : settings.deepCopy();
    }
}
