// Stand-in helper for the Zendesk SDK 1.x screens: carries a feedback configuration in an intent and shows what a screen was given.
package com.zendesk.sdk.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.List;

public final class FeedbackScreen {

    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_TAGS = "tags";

    private FeedbackScreen() {
    }

    public static Intent intent(Context context, Class<? extends Activity> screen, ZendeskFeedbackConfiguration configuration) {
        Intent intent = new Intent(context, screen);
        if (configuration != null) {
            List<String> tags = configuration.getTags();
            intent.putExtra(EXTRA_SUBJECT, configuration.getRequestSubject());
            intent.putStringArrayListExtra(EXTRA_TAGS, tags == null ? null : new ArrayList<>(tags));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Shows the screen's title, every extra it was started with, and the identity and locale set. */
    public static void show(Activity activity, String title) {
        activity.setTitle(title);
        StringBuilder text = new StringBuilder(title);
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        Identity identity = ZendeskConfig.INSTANCE.getIdentity();
        if (identity instanceof AnonymousIdentity) {
            text.append("\nemail: ").append(((AnonymousIdentity) identity).getEmail());
        }
        if (ZendeskConfig.INSTANCE.getDeviceLocale() != null) {
            text.append("\nlocale: ").append(ZendeskConfig.INSTANCE.getDeviceLocale());
        }
        TextView textView = new TextView(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(textView);
        activity.setContentView(scroll);
    }
}
