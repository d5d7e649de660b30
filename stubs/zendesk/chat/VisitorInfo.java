package zendesk.chat;

/** Stand-in for Zendesk Chat's visitor data: who is chatting. */
public class VisitorInfo {

    private final String name;
    private final String email;
    private final String phoneNumber;

    private VisitorInfo(Builder b) {
        name = b.name;
        email = b.email;
        phoneNumber = b.phoneNumber;
    }

    public static Builder builder() { return new Builder(); }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getPhoneNumber() { return phoneNumber; }

    public static class Builder {
        private String name, email, phoneNumber;

        public Builder withName(String name) { this.name = name; return this; }

        public Builder withEmail(String email) { this.email = email; return this; }

        public Builder withPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; return this; }

        public VisitorInfo build() { return new VisitorInfo(this); }
    }
}
