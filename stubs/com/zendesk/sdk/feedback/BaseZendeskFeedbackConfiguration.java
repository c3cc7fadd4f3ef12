// Stand-in for the Zendesk SDK 1.x base feedback configuration, which apps extend with their tags and subject.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
}
