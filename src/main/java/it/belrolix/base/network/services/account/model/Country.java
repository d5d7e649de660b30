package it.belrolix.base.network.services.account.model;

import java.io.Serializable;

/**
 * A country with its code, its name and the top speed allowed there.
 */
public class Country implements Serializable {
    private String countryCode;
    private String country;
    private String maxSpeed;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountry() {
        return country;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
