package com.eatthepath.pushy.apns.util.jackson;

import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;

/**
 * Stand-in for pushy's Jackson payload builder, whose artifact is not served: the same JSON
 * payload, built by pushy's own builder.
 */
public class JacksonApnsPayloadBuilder extends SimpleApnsPayloadBuilder {
}
