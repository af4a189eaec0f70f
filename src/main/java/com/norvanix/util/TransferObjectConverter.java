package com.norvanix.util;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.ws.json.JsonMapper;

/**
 * Converts data objects to the JSON objects that are sent to clients.
 */
public class TransferObjectConverter {

    public static TransferObject convert(Connection connection) {
        return JsonMapper.getInstance().convert(connection, TransferObject.class);
    }

    public static Stream toStream(TransferObject object) {
        return JsonMapper.getInstance().convert(object, Stream.class);
    }
}
