package com.norvanix.server;

import com.norvanix.cdn.profile.Profile;

/**
 * The CDN as this single node sees it: no stream profiles, and every token is allowed.
 */
public class CdnRegistry {

    private static final CdnRegistry instance = new CdnRegistry();

    public static CdnRegistry getInstance() {
        return instance;
    }

    public boolean hasProfile(String streamName) {
        return false;
    }

    public Profile getProfile(String streamName) {
        return null;
    }

    /**
     * The access list a client of the node carries; none here.
     */
    public Object getClientAcl() {
        return null;
    }

    public boolean isAllowed(String streamName, String token) {
        return true;
    }
}
