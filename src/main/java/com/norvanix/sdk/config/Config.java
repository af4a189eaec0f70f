package com.norvanix.sdk.config;

import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Resolves names against the application home and reads whole files from its conf directory.
 */
public class Config {

    private static final Config instance = new Config();

    private static final String VERSION = "1.0";

    public static Config getInstance() {
        return instance;
    }

    /**
     * An absolute name is returned as it is, a relative one is resolved against the app home.
     */
    public static String getFullPath(String name) {
        if (new File(name).isAbsolute()) {
            return name;
        }
        return System.getProperty(Utils.SYSTEM_APP_HOME) + "/" + name;
    }

    public static String getFullPath(String name, String dir) {
        if (new File(name).isAbsolute()) {
            return name;
        }
        return getFullPath(dir + "/" + name);
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * The content of the file of this name in the conf directory, or the default when it is absent.
     */
    public String readConfigAsString(String name, String defaultValue) {
        File file = new File(getFullPath(name, Dirs.conf.toString()));
        if (!file.isFile()) {
            return defaultValue;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Can not read " + file, e);
        }
    }
}
