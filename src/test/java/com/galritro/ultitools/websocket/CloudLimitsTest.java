/*
 * Checks that CloudLimits.fromWelcome copies the welcome's limit fields into accessors, and that
 * it throws IllegalArgumentException when a field is missing or its value is zero or negative.
 */
package com.galritro.ultitools.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class CloudLimitsTest {

    /**
     * Each call parses a new object, so one case's removals and overrides cannot leak into
     * another.
     */
    private static JsonObject limits() {
        return JsonParser.parseString("{\"maxFrameBytes\":2048,\"outboxMax\":10,\"commandDedupeMax\":5,"
                + "\"commandDedupeTtlSeconds\":60,\"logBatchMaxLines\":20,\"logBurst\":30,\"logLineMaxBytes\":512,"
                + "\"logRatePerSec\":5,\"fileMaxBytes\":4096,\"commandOutputMaxBytes\":1024}").getAsJsonObject();
    }

    @Test
    void welcomeLimitsAreReadAndAMissingOrNonPositiveValueIsRefused() {
        CloudLimits read = CloudLimits.fromWelcome(limits());
        assertEquals(2048, read.maxFrameBytes());
        assertEquals(60, read.commandDedupeTtlSeconds());
        assertEquals(1024, read.commandOutputMaxBytes());

        JsonObject missing = limits();
        // Removing any one field should be enough to refuse the whole object; logBurst is the
        // field used here.
        missing.remove("logBurst");
        assertThrows(IllegalArgumentException.class, () -> CloudLimits.fromWelcome(missing));
        for (String value : new String[]{"0", "-5"}) {
            JsonObject nonPositive = limits();
            // addProperty replaces the valid 10 with 0 and then with -5, each on its own new copy.
            nonPositive.addProperty("outboxMax", Integer.parseInt(value));
            assertThrows(IllegalArgumentException.class, () -> CloudLimits.fromWelcome(nonPositive));
        }
    }
}
