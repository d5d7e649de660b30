package it.belrolix.base.network.services.vehicle.model;

/**
 * The sequence a user who is not the owner last sent to the vehicle.
 */
public class UserSeqRequest {
    private String seq;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
}
