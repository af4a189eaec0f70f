package com.norvanix.util;

/**
 * Shell (POSIX sh) quoting.
 */
public class ShellUtils {

    /**
     * The text as one single-quoted word.
     */
    public static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
