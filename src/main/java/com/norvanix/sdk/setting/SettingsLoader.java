/*
 * Reads server.properties from the conf directory and applies each key found there to the matching
 * static Setting field of Settings, found by reflection. If the file is missing, it logs a warning
 * and every setting keeps its default. Each setting's getName() is its property key, and
 * load(text) takes the raw property text. Server.main calls init after ServerBootstrap.init and
 * before any server is started, so those servers see the loaded values.
 */
package com.norvanix.sdk.setting;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.config.Dirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the defaults of {@link Settings} with the values of the settings file in the app
 * home's conf directory.
 */
public class SettingsLoader {

    /**
     * The file name, resolved inside the conf directory by Config.getFullPath.
     */
    public static final String SETTINGS_FILE = "server.properties";

    private static final Logger log = LoggerFactory.getLogger(SettingsLoader.class);

    public static void init() throws IOException {
        // The path is built from the file name and the conf directory name; init reads nothing
        // before this check.
        File file = new File(Config.getFullPath(SETTINGS_FILE, Dirs.conf.toString()));
        // isFile is false both for a missing path and for a directory, so either case falls back
        // to the defaults.
        if (!file.isFile()) {
            log.warn("No settings file {}, the defaults are used", file);
            return;
        }
        Properties properties = new Properties();
        // Try-with-resources closes the stream even when load fails; the IOException then leaves
        // init and Server.main.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // getFields returns public fields only, inherited ones included; non-public settings are
        // never loaded.
        for (Field field : Settings.class.getFields()) {
            // The type test is exact equality, so a field declared as a subclass of Setting is
            // skipped, as is any instance field.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != Setting.class) {
                continue;
            }
            Setting<?> setting;
            try {
                // A null target is allowed because the field is static; the checked access error
                // becomes unchecked and stops the loading.
                setting = (Setting<?>) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A key absent from the file leaves that setting untouched, so the file needs to list
            // only the overrides.
            String text = properties.getProperty(setting.getName());
            if (text != null) {
                setting.load(text);
                log.info("Setting {}", setting);
            }
        }
        log.info("Settings loaded from {}", file);
    }
}
