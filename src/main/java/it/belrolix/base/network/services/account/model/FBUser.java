/*
 * Holds one account's profile fields as a serializable bean with plain getters and setters.
 * isProfileAllFilled is its only method with logic, deciding from three of the fields whether the
 * profile counts as complete.
 */
package it.belrolix.base.network.services.account.model;

import java.io.Serializable;

public class FBUser implements Serializable {
    private String birth_date;
    private String country;
    private String email;
    private String pp_version;
    private String user_id;
    private long user_type;

    public String getBirth_date() {
        return birth_date;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getPp_version() {
        return pp_version;
    }

    public String getUser_id() {
        return user_id;
    }

    public long getUser_type() {
        return user_type;
    }

    /**
     * Returns false as soon as email, birth date or country is null or empty, in that order.
     * user_id, pp_version and user_type are never checked, so a profile with no id can still count
     * as filled. equalsIgnoreCase("") matches only the empty string, so a value made of spaces
     * passes.
     */
    public boolean isProfileAllFilled() {
        if (this.email == null || this.email.equalsIgnoreCase("")) {
            return false;
        }
        if (this.birth_date == null || this.birth_date.equalsIgnoreCase("")) {
            return false;
        }
        if (this.country == null || this.country.equalsIgnoreCase("")) {
            return false;
        }
        return true;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPp_version(String pp_version) {
        this.pp_version = pp_version;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_type(long user_type) {
        this.user_type = user_type;
    }
}
