package zendesk.chat;

import java.util.Map;

/** Stand-in for Zendesk Chat's push handling: a chat push's data joins the transcript. */
public class PushNotificationsProvider {

    private final Chat.ChatProvider chat;

    PushNotificationsProvider(Chat.ChatProvider chat) {
        this.chat = chat;
    }

    public void processPushNotification(Map<String, String> data) {
        synchronized (chat) {
            chat.transcript.add(data.containsKey("message") ? data.get("message") : data.toString());
        }
    }
}
