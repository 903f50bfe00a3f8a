package com.galritro.examplemodule;

import com.galritro.ultitools.abstracts.data.BaseDataEntity;

/** How many times the panel asked the module about one player, filed under the player's name. */
public final class PlayerQueries extends BaseDataEntity<String> {

    /**
     * A new record starts at 0; describe raises it before each insert.
     */
    int count;
}
