package zendesk.chat;

/** Stand-in for Zendesk Chat's profile provider: holds the visitor and the agent's note on them. */
public class ProfileProvider {

    private VisitorInfo visitorInfo;
    private String visitorNote;

    /** The callback of the real API is not used here: the info is stored at once. */
    public void setVisitorInfo(VisitorInfo visitorInfo, Object callback) {
        this.visitorInfo = visitorInfo;
    }

    public void setVisitorNote(String note) {
        this.visitorNote = note;
    }

    public VisitorInfo getVisitorInfo() { return visitorInfo; }

    public String getVisitorNote() { return visitorNote; }
}
