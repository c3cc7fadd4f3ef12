/*
 * Support screen with three buttons that open a help center, a contact form and a request list.
 * All three share one feedback configuration that tags requests with the saved culture code.
 * afterCreate sets the SDK's locale to the saved culture's locale and its identity to an anonymous
 * identity with the signed-in user's email. It reads Prefs.getCulture() and Prefs.getAuth()
 * without null checks, so both must be saved before this screen opens.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.support.annotation.Nullable;
import android.view.View;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.util.Collections;
import java.util.List;

public class MSASupportActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * Shared by all three support flows; the tag list always holds exactly one entry.
     */
    private ZendeskFeedbackConfiguration configuration = new BaseZendeskFeedbackConfiguration() {

        @Override
        public List<String> getTags() {
            Culture culture = Prefs.getCulture();
            if(culture != null) {
                return Collections.singletonList(culture.getCultureCode());
            }
            // "en_IN" is used when Prefs has no culture, so requests are always tagged.
            return Collections.singletonList("en_IN"); // default tag when no culture is saved
        }

        @Override
        public String getRequestSubject() {
            // No subject is supplied for requests.
            return null;
        }
    };


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_zendesk_support;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.support);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        // The help screens are shown in the culture's language, for the signed-in user's email
        ZendeskConfig.INSTANCE.setDeviceLocale(Prefs.getCulture().getLocale());
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().withEmailIdentifier(Prefs.getAuth().getEmail()).build());

        findViewById(R.id.support_btKnowledge).setOnClickListener(this);
        findViewById(R.id.support_btContactUs).setOnClickListener(this);
        findViewById(R.id.support_btTickets).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button id starts its own support flow; clicks from other views fall through the
        // switch and do nothing.
        switch (v.getId()) {

            case R.id.support_btKnowledge:
                // Configure the helpCenter
                new SupportActivity.Builder()
                        .withContactConfiguration(configuration)
                        .withCategoriesCollapsed(false)
                        .showConversationsMenuButton(false)
                        .show(this);
                break;
            case R.id.support_btContactUs:
                // Configure the contact
                ContactZendeskActivity.startActivity(this, configuration);
                break;
            case R.id.support_btTickets:
                // Configure the Conversations
                RequestActivity.startActivity(this, configuration);
                break;

        }
    }
}
