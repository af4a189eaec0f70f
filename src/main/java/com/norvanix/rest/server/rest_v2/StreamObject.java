package com.norvanix.rest.server.rest_v2;

import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * A stream as the REST API gives it: a copy of the stream at the time of the call.
 */
public class StreamObject extends Stream {
}
