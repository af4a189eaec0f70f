package com.norvanix.server.commons.rmi.data.impl;

import java.lang.reflect.Field;

/**
 * A mixer's own copy of the settings of the filter it was made from.
 */
public class MixerConfig extends MixerAgentFilter {

    public MixerConfig(MixerAgentFilter filter) {
        try {
            for (Field field : MixerAgentFilter.class.getDeclaredFields()) {
                field.setAccessible(true);
                field.set(this, field.get(filter));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
