package com.norvanix.cdn.profile;

/**
 * A stream profile of the CDN.
 */
public class Profile {

    private VideoStreamProfile video;

    public VideoStreamProfile getVideo() {
        return video;
    }
}
