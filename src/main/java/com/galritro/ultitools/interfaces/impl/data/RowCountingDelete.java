package com.galritro.ultitools.interfaces.impl.data;

import org.jetbrains.annotations.ApiStatus;

/**
 * Internal capability: delete-by-id that reports how many rows were actually removed.
 */
@ApiStatus.Internal
public interface RowCountingDelete {

    /**
     * Delete the row with the given id and report how many rows were actually removed.
     *
     * @return the number of rows deleted
     */
    int deleteByIdCounted(Object entityId);
}
