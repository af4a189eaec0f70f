package com.norvanix.sfu.context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logging context of the SFU: the loggers it gives out are named after the class and the
 * context, so one room's or one user's lines can be told apart and configured.
 */
public class SfuContext {

    private final String name;

    protected SfuContext(String name) {
        this.name = name;
    }

    public static SfuContext create(String name) {
        return new SfuContext(name);
    }

    public Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type.getName() + "." + name);
    }
}
