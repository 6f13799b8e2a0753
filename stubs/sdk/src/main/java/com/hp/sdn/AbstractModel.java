// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn;

import com.hp.api.Id;

import java.io.Serializable;

/**
 * Base of model objects that carry an id.
 *
 * @param <T> the model type
 * @param <I> the type of the id value
 */
public abstract class AbstractModel<T, I> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Id<T, I> id;

    protected AbstractModel() {
        this(null);
    }

    /**
     * @param id the id; may be null
     */
    protected AbstractModel(Id<T, I> id) {
        this.id = id;
    }

    public Id<T, I> getId() {
        return id;
    }
}
