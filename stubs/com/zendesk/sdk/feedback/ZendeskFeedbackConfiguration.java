// Stand-in for the Zendesk SDK 1.x feedback configuration: the tags and subject a support request is sent with.
package com.zendesk.sdk.feedback;

import java.util.List;

public interface ZendeskFeedbackConfiguration {

    List<String> getTags();

    String getRequestSubject();
}
