package com.galritro.ultitools.abstracts.data;

/**
 * The base of every stored entity: the id its data operator files it under.
 *
 * @param <ID> the id type; the JSON store keys its entities by String, one file per id
 */
public abstract class BaseDataEntity<ID> {

    /**
     * Null until set. Set it before handing a new entity to its operator, as describe does.
     */
    private ID id;

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }
}
