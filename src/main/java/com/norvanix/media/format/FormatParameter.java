package com.norvanix.media.format;

/**
 * One name=value parameter of a format (an SDP fmtp entry).
 */
public class FormatParameter {

    private final String name;
    private final String value;

    public FormatParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
