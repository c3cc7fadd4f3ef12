// Stand-in for the Zendesk SDK 1.x user identity that the support screens are opened for.
package com.zendesk.sdk.model.access;

public interface Identity {
}
