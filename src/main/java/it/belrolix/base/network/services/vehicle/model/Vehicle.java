/*
 * Serializable vehicle record whose public fields are mirrored by getters and setters. The
 * two-argument constructor builds a new vehicle from a serial and an owner id, with defaults
 * filled in.
 */
package it.belrolix.base.network.services.vehicle.model;

import java.io.Serializable;

public class Vehicle implements Serializable {
    public Long id;
    public String serial;
    public Boolean positionHistory;
    public String userId;
    public Type type;

    public Long getId() {
        return id;
    }
    public Boolean getPositionHistory() {
        return positionHistory;
    }
    public String getSerial() {
        return serial;
    }
    public Type getType() {
        return type;
    }
    public String getUserId() {
        return userId;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setPositionHistory(Boolean positionHistory) {
        this.positionHistory = positionHistory;
    }
    public void setSerial(String serial) {
        this.serial = serial;
    }
    public void setType(Type type) {
        this.type = type;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Leaves every field null, including type, for code that fills the object through its setters.
     */
    public Vehicle(){

    }
    /**
     * Position history starts off and the vehicle gets a fresh Type whose id is 1; id stays null.
     */
    public Vehicle(String serial, String userid){
        this.serial = serial;
        this.userId = userid;
        this.positionHistory = false;
        this.type = new Type();
        this.type.setId(1L);
    }

}
