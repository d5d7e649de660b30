/*
 * Groups a vehicle with its security settings and serial details in one serializable holder. The
 * three parts are set and read independently and none is created by default, so each getter
 * returns null until its setter has run.
 */
package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

public class VehicleData implements Serializable {
    private VehicleSecurity security;
    private VehicleSerial serial;
    private Vehicle vehicle;

    public VehicleSecurity getSecurity() {
        return security;
    }

    public VehicleSerial getSerial() {
        return serial;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setSecurity(VehicleSecurity security) {
        this.security = security;
    }

    public void setSerial(VehicleSerial serial) {
        this.serial = serial;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
}
