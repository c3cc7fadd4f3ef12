// Stand-in for the Zendesk SDK 1.x help centre screen: shows the options and contact configuration it was opened with.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendesk.sdk.feedback.FeedbackScreen;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public class SupportActivity extends Activity {

    public static final String EXTRA_CATEGORIES_COLLAPSED = "categoriesCollapsed";
    public static final String EXTRA_SHOW_CONVERSATIONS_MENU_BUTTON = "showConversationsMenuButton";

    public static class Builder {

        private ZendeskFeedbackConfiguration configuration;
        private boolean categoriesCollapsed;
        private boolean showConversationsMenuButton = true;

        public Builder withContactConfiguration(ZendeskFeedbackConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder withCategoriesCollapsed(boolean categoriesCollapsed) {
            this.categoriesCollapsed = categoriesCollapsed;
            return this;
        }

        public Builder showConversationsMenuButton(boolean show) {
            this.showConversationsMenuButton = show;
            return this;
        }

        public void show(Context context) {
            Intent intent = FeedbackScreen.intent(context, SupportActivity.class, configuration);
            intent.putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed);
            intent.putExtra(EXTRA_SHOW_CONVERSATIONS_MENU_BUTTON, showConversationsMenuButton);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackScreen.show(this, "Help centre");
    }
}
