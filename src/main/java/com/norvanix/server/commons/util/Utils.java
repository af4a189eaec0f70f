package com.norvanix.server.commons.util;

public class Utils {

    /**
     * Name of the system property that holds the application home directory.
     */
    public static final String SYSTEM_APP_HOME = "norvanix.home";
}
