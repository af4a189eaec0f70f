package com.norvanix.sdk.setting;

import java.util.function.Function;

/**
 * A typed setting with a default in code. SettingsLoader replaces the value with the one of the
 * same name in the settings file.
 */
public class Setting<T> {

    private final String name;
    private final Function<String, T> parser;
    private volatile T value;

    public Setting(String name, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Sets the value from its text form in the settings file.
     */
    public void load(String text) {
        this.value = parser.apply(text.trim());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
