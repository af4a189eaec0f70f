package com.norvanix.rest.server.rest_v2;

/**
 * The transcoders of {@link RestTranscoderController}, for transcoder2:// uris.
 */
public class RestTranscoderController2 extends RestTranscoderController {
}
