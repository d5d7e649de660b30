package it.belrolix.base.network.services.account.model;

import java.io.Serializable;
import java.util.List;

/**
 * The countries the back end offers for the profile, named in the requested language.
 */
public class Countries implements Serializable {
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
