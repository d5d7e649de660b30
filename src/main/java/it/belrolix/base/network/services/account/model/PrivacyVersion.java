package it.belrolix.base.network.services.account.model;

/**
 * A version of the privacy terms; content is HTML.
 */
public class PrivacyVersion {
    private String version;
    private String content;

    public String getVersion() {
        return version;
    }

    public String getContent() {
        return content;
    }
}
