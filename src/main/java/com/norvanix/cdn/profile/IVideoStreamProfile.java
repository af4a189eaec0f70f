package com.norvanix.cdn.profile;

/**
 * The video of a stream profile.
 */
public interface IVideoStreamProfile {

    int getWidth();

    int getHeight();
}
