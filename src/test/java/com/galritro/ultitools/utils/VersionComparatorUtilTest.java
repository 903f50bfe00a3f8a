/*
 * Checks that version parts compare as numbers (1.10.0 is above 1.9.9) and that a missing part
 * counts as zero. It also checks that a pre-release sorts below its release, alpha below beta, and
 * still above any lower release.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorUtilTest {

    @Test
    void partsCompareAsNumbersMissingOnesAsZeroAndAReleaseAboveItsPreRelease() {
        assertTrue(VersionComparatorUtil.compare("1.10.0", "1.9.9") > 0);
        assertEquals(0, VersionComparatorUtil.compare("1.2", "1.2.0"));
        assertTrue(VersionComparatorUtil.compare("1.2.0", "1.2.0-beta") > 0);
        assertTrue(VersionComparatorUtil.compare("1.2.0-beta", "1.2.0") < 0);
        assertTrue(VersionComparatorUtil.compare("1.2.0-alpha", "1.2.0-beta") < 0);
        assertTrue(VersionComparatorUtil.compare("1.2.0-beta", "1.1.9") > 0);
    }
}
