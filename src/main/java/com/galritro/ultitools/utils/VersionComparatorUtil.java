package com.galritro.ultitools.utils;

import java.math.BigInteger;

import org.jetbrains.annotations.ApiStatus;

/**
 * Orders module and framework version strings such as {@code 1.10.2} or {@code 2.0.0-beta.1}.
 */
@ApiStatus.Internal
public final class VersionComparatorUtil {

    private VersionComparatorUtil() {
    }

    /**
     * Below zero when {@code a} is older than {@code b}, zero when they are the same version, above
     * zero when {@code a} is newer. The dotted parts before a {@code -} are compared as numbers (the
     * leading digits of each, a missing part as 0, so {@code 1.2} equals {@code 1.2.0}); with equal
     * numbers a release is newer than its own pre-release, and two pre-releases compare as text.
     */
    public static int compare(String a, String b) {
        // The limit of 2 splits only at the first '-', so "2.0.0-beta-1" keeps "beta-1" as its
        // pre-release.
        String[] first = a.trim().split("-", 2);
        String[] second = b.trim().split("-", 2);
        String[] parts = first[0].split("\\.");
        String[] otherParts = second[0].split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int order = number(parts, i).compareTo(number(otherParts, i));
            if (order != 0) {
                return order;
            }
        }
        // When exactly one side has a pre-release, the release is newer: a release against a
        // pre-release gives 2 - 1 = 1. Two releases give 0.
        if (first.length == 1 || second.length == 1) {
            return second.length - first.length;
        }
        // Text order, so "beta.10" sorts before "beta.2".
        return first[1].compareTo(second[1]);
    }

    /** The leading digits of the part at {@code index}; 0 when there is no such part or it has none. */
    private static BigInteger number(String[] parts, int index) {
        String part = index < parts.length ? parts[index] : "";
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        // BigInteger keeps parts longer than a long from overflowing; "10rc" reads as 10.
        return end == 0 ? BigInteger.ZERO : new BigInteger(part.substring(0, end));
    }
}
