package com.norvanix.common.model;

/**
 * Media parameters of one side of a track; the SFU forwards media as it comes and sets none.
 */
public class MediaParameters {
}
