package zendesk.chat;

/** Stand-in for Zendesk Chat's menu entries of the chat screen. */
public enum ChatMenuAction {
    END_CHAT,
    CHAT_TRANSCRIPT
}
