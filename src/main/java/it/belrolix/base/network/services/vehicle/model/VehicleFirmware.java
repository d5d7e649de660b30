package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

/**
 * A firmware package for a vehicle model; content is the package in Base64.
 */
public class VehicleFirmware implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }
}
