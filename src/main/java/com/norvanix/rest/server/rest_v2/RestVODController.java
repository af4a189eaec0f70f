package com.norvanix.rest.server.rest_v2;

/**
 * The pulls of {@link RestPullRtmpStreamController} for vod-live:// uris: an MP4 file of the media
 * dir played as a live stream, looping.
 */
public class RestVODController extends RestPullRtmpStreamController {
}
