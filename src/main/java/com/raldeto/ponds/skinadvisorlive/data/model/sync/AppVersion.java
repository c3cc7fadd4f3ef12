/*
 * Describes one platform and version pair with an enabled flag, and decides whether this build may
 * run against a supplied list. Equality and hashing use only platform and version. That is what
 * lets indexOf inside isCurrentVersionEnabled find a matching entry whatever its flag holds.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import java.util.List;

public class AppVersion {

    public String platform;
    public String version;
    public boolean enabled;

    public AppVersion() {
    }

    public AppVersion(String platform, String version) {
        this.platform = platform;
        this.version = version;
    }

    public AppVersion(String platform, String version, boolean enabled) {
        this.platform = platform;
        this.version = version;
        this.enabled = enabled;
    }

    /**
     * The enabled flag is left out, so ("A","1.4.17",true) equals ("A","1.4.17",false).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppVersion that = (AppVersion) o;

        if (platform != null ? !platform.equals(that.platform) : that.platform != null)
            return false;
        return version != null ? version.equals(that.version) : that.version == null;

    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing only platform and version; a null part counts as 0.
        int result = platform != null ? platform.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    /**
     * Returns the enabled flag of the first entry equal to platform "A" and version "1.4.17". A
     * null list, or a list with no match, returns true. For example, a list holding only
     * ("A","1.4.16",false) yields true, while one holding ("A","1.4.17",false) yields false.
     */
    public static boolean isCurrentVersionEnabled(List<AppVersion> appVersions) {
        AppVersion myVersion = new AppVersion("A",
                "1.4.17");
        if (appVersions != null) {
            int index = appVersions.indexOf(myVersion);
            if (index != -1) {
                return appVersions.get(index).enabled;
            }
        }
        return true;
    }
}
