package zendesk.chat;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Zendesk Chat's screen options. */
public class ChatConfiguration {

    public final boolean preChatFormEnabled;
    public final boolean transcriptEnabled;
    public final List<ChatMenuAction> menuActions;

    private ChatConfiguration(Builder b) {
        preChatFormEnabled = b.preChatForm;
        transcriptEnabled = b.transcript;
        menuActions = b.actions;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * Flags default to false and menu actions to none, unlike the real builder, which enables
         * them.
         */
        private boolean preChatForm, transcript;
        private List<ChatMenuAction> actions = Arrays.asList();

        public Builder withPreChatFormEnabled(boolean enabled) { preChatForm = enabled; return this; }

        public Builder withTranscriptEnabled(boolean enabled) { transcript = enabled; return this; }

        public Builder withChatMenuActions(ChatMenuAction... actions) { this.actions = Arrays.asList(actions); return this; }

        public ChatConfiguration build() { return new ChatConfiguration(this); }
    }
}
