/*
 * A vehicle kind that holds only an id, set through setId.
 */
package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

/**
 * The kind of vehicle.
 */
public class Type implements Serializable {
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
