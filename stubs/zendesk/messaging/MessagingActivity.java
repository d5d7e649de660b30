package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatMenuAction;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;

/**
 * Stand-in for Zendesk's messaging screen (not served here): shows the bot's label, the visitor
 * (when the pre-chat form is on) and the chat's transcript (when on), with an end-chat button.
 */
public class MessagingActivity extends Activity {

    public static Builder builder() { return new Builder(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        addLine(root, getString(in.getIntExtra("botLabel", android.R.string.untitled)));
        if (!in.getBooleanExtra("chat", false)) {
            addLine(root, "-");
        } else {
            ProfileProvider profile = Chat.INSTANCE.providers().profileProvider();
            VisitorInfo visitor = profile.getVisitorInfo();
            if (in.getBooleanExtra("preChat", false) && visitor != null) {
                addLine(root, visitor.getName());
                addLine(root, visitor.getEmail());
                addLine(root, profile.getVisitorNote());
            }
            if (in.getBooleanExtra("transcript", false)) {
                for (String message : Chat.INSTANCE.providers().chatProvider().getTranscript()) addLine(root, message);
            }
            if (in.getBooleanExtra("endChat", false)) {
                Button end = new Button(this);
                end.setText(ChatMenuAction.END_CHAT.name().replace('_', ' '));
                // The end-chat button only closes this screen, while the real end-chat action also
                // ends the chat session.
                end.setOnClickListener(v -> finish());
                root.addView(end);
            }
        }
        setContentView(root);
    }

    private void addLine(LinearLayout root, String text) {
        if (text == null) return;
        TextView line = new TextView(this);
        line.setText(text);
        root.addView(line);
    }

    public static class Builder {
        private boolean chat;
        private int botLabel = android.R.string.untitled;

        /**
         * Keeps only whether any engine was passed and ignores which engines they are.
         */
        public Builder withEngines(ChatEngine... engines) {
            chat = engines.length > 0;
            return this;
        }

        public Builder withBotLabelStringRes(int res) {
            botLabel = res;
            return this;
        }

        /**
         * Takes one ChatConfiguration, where the real builder's show accepts several
         * configurations.
         */
        public void show(Context context, ChatConfiguration config) {
            context.startActivity(new Intent(context, MessagingActivity.class)
                    .putExtra("chat", chat)
                    .putExtra("botLabel", botLabel)
                    .putExtra("preChat", config.preChatFormEnabled)
                    .putExtra("transcript", config.transcriptEnabled)
                    .putExtra("endChat", config.menuActions.contains(ChatMenuAction.END_CHAT)));
        }
    }
}
