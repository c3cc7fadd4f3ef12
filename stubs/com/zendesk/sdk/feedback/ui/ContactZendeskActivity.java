// Stand-in for the Zendesk SDK 1.x contact screen: shows the feedback configuration it was opened with.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zendesk.sdk.feedback.FeedbackScreen;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public class ContactZendeskActivity extends Activity {

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        context.startActivity(FeedbackScreen.intent(context, ContactZendeskActivity.class, configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackScreen.show(this, "Contact us");
    }
}
