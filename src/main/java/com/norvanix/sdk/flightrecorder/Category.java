package com.norvanix.sdk.flightrecorder;

/**
 * The problems a flight recorder can be turned on for.
 */
public enum Category {
    /**
     * Large timestamp corrections of a video stream.
     */
    WCS1438
}
