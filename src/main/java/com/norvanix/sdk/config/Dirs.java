package com.norvanix.sdk.config;

/**
 * Directories under the application home.
 */
public enum Dirs {
    conf,
    bin
}
