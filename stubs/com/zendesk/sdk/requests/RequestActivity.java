// Stand-in for the Zendesk SDK 1.x "my tickets" screen: shows the feedback configuration it was opened with.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zendesk.sdk.feedback.FeedbackScreen;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public class RequestActivity extends Activity {

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        context.startActivity(FeedbackScreen.intent(context, RequestActivity.class, configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackScreen.show(this, "My tickets");
    }
}
