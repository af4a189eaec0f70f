package com.norvanix.server.ws.util;

import com.norvanix.server.ws.json.JsonMapper;

import java.util.Map;

/**
 * Beans from message maps, as {@link JsonMapper} converts them.
 */
public class ReflectUtil {

    private static final ReflectUtil instance = new ReflectUtil();

    public static ReflectUtil getInstance() {
        return instance;
    }

    public <T> T fromMap(Map<String, Object> map, Class<T> type) {
        return JsonMapper.getInstance().convert(map, type);
    }
}
