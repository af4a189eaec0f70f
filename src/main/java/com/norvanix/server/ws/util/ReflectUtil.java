package com.norvanix.server.ws.util;

import com.norvanix.server.ws.json.JsonMapper;

import java.util.Map;

/**
 * Fills beans from the maps of JSON messages, through {@link JsonMapper}.
 */
public class ReflectUtil {

    private static final ReflectUtil instance = new ReflectUtil();

    public static ReflectUtil getInstance() {
        return instance;
    }

    public <T> T fromMap(Map<?, ?> map, Class<T> type) {
        return JsonMapper.getInstance().convert(map, type);
    }
}
