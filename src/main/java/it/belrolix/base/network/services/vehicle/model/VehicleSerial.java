/*
 * Serializable holder for four identifying strings of a vehicle: bleid, brandid, blename and
 * serial. They live in public fields that the getters and setters read and write directly, so
 * callers can use either the fields or the accessors.
 */
package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

public class VehicleSerial implements Serializable {
    public String bleid;
    public String brandid;
    public String blename;
    public String serial;

    public String getBleid() {
        return bleid;
    }
    public String getBlename() {
        return blename;
    }
    public String getBrandid() {
        return brandid;
    }
    public String getSerial() {
        return serial;
    }
    public void setBleid(String bleid) {
        this.bleid = bleid;
    }
    public void setBlename(String blename) {
        this.blename = blename;
    }
    public void setBrandid(String brandid) {
        this.brandid = brandid;
    }
    public void setSerial(String serial) {
        this.serial = serial;
    }



}
