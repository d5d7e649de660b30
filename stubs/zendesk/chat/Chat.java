package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Zendesk Chat (not served here): keeps the visitor's profile and the chat messages
 * pushed to this device, which MessagingActivity shows.
 */
public final class Chat {

    public static final Chat INSTANCE = new Chat();

    private final Providers providers = new Providers();

    public Providers providers() {
        return providers;
    }

    public static final class Providers {
        private final ProfileProvider profileProvider = new ProfileProvider();
        private final ChatProvider chatProvider = new ChatProvider();
        private final PushNotificationsProvider pushProvider = new PushNotificationsProvider(chatProvider);

        public ProfileProvider profileProvider() { return profileProvider; }

        public ChatProvider chatProvider() { return chatProvider; }

        public PushNotificationsProvider pushNotificationsProvider() { return pushProvider; }
    }

    /** The chat's transcript: one line per message received. */
    public static final class ChatProvider {
        final List<String> transcript = new ArrayList<>();

        public synchronized List<String> getTranscript() { return new ArrayList<>(transcript); }
    }
}
