// Stand-in for the Zendesk SDK 1.x configuration: keeps the identity and locale the support screens are shown for.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

import java.util.Locale;

public enum ZendeskConfig {
    INSTANCE;

    private Identity identity;
    private Locale deviceLocale;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setDeviceLocale(Locale deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public Locale getDeviceLocale() {
        return deviceLocale;
    }
}
