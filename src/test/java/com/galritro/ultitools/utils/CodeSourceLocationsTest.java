package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

class CodeSourceLocationsTest {

    @Test
    void escapedFileUrlAndInvalidUriBothResolveToThePath() throws Exception {
        // In a valid file URL, %20 decodes to a space in the path.
        assertEquals(new File("/opt/my server/UltiTools.jar"),
                CodeSourceLocations.toFile(new URL("file:/opt/my%20server/UltiTools.jar")));
        // An unescaped space is no valid URI, so the raw path is used as it stands.
        assertEquals(new File("plugins/my module.jar"),
                CodeSourceLocations.toFile(new URL("file:plugins/my module.jar")));
    }
}
