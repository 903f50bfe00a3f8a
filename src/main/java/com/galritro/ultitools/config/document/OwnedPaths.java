package com.galritro.ultitools.config.document;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys of an operator's file that a write may change; {@link OperatorFileWriter} leaves every
 * other key as the operator wrote it.
 */
public final class OwnedPaths {

    /**
     * Each path is an unmodifiable copy taken when it was added.
     */
    private final List<List<String>> values;

    private OwnedPaths(List<List<String>> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    List<List<String>> values() {
        return values;
    }

    public static final class Builder {

        private final List<List<String>> values = new ArrayList<>();

        private Builder() {
        }

        /** Owns the value at this key path. */
        public Builder value(List<String> path) {
            // Copied, so a caller changing its list afterwards does not change what is owned;
            // List.copyOf refuses null elements.
            values.add(List.copyOf(path));
            return this;
        }

        public OwnedPaths build() {
            // Copied again, so adding to this builder later leaves an already built OwnedPaths
            // unchanged.
            return new OwnedPaths(List.copyOf(values));
        }
    }
}
