package zendesk.chat;

/** Stand-in for Zendesk Chat's engine: tells the messaging screen to run the chat. */
public class ChatEngine {

    private static final ChatEngine ENGINE = new ChatEngine();

    public static ChatEngine engine() { return ENGINE; }
}
