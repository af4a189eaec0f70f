/*
 * Checks that Config.getFullPath resolves a bare file name against the conf directory, the bin
 * directory or the application home for string settings whose values name files. Each test uses
 * createFile to write a small file where getFullPath resolves the name. It then sets every setting
 * in one FileSettingLists group to that name and resolves the setting's value again. It checks the
 * resulting path and that the file holds at least one byte. Finally it deletes the file, and the
 * test fails if the delete fails.
 */
package com.norvanix.config.test;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.config.Dirs;
import com.norvanix.sdk.setting.Setting;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ConfigFileTest {

    public static final String TEST_FILE_NAME = "test_file.txt";
    private static final String TESTING_PREFIX = "testing";
    private static final String CONF_DIR = "conf/";
    public static final String BIN_DIR = "bin/";

    /**
     * Groups the settings by the directory their values are resolved against, and each test walks
     * only the list that matches its directory.
     */
    private static class FileSettingLists {
        public static final List<Setting<String>> confSettings = Arrays.asList(
                Settings.WSS_KEYSTORE_FILE, Settings.CLI_AUTH_SERVER_KEYS, Settings.CUSTOM_WATERMARK_FILENAME);
        public static final List<Setting<String>> binSettings = Arrays.asList(
                Settings.ON_MULTIPLE_RECORD_HOOK_SCRIPT, Settings.ON_RECORD_HOOK_SCRIPT);
        public static final List<Setting<String>> homeSettings = Arrays.asList(
                Settings.CLI_AUTH_KEYS, Settings.SNAPSHOT_AUTO_DIR);
    }

    @Test
    public void testConfDirFile() throws IOException {
        // The file's content is the prefix plus the directory, here "testingconf/", so it is never
        // empty and the read check below can pass.
        File testFile = createFile(Config.getFullPath(TEST_FILE_NAME, Dirs.conf.toString()), TESTING_PREFIX + CONF_DIR);
        for (Setting<String> confSetting : FileSettingLists.confSettings) {
            confSetting.setValue(TEST_FILE_NAME);
            String fullFilename = Config.getFullPath(confSetting.getValue(), Dirs.conf.toString());
            // Only the suffix is checked, because the base directory in front of conf/ depends on
            // the environment the test runs in.
            Assert.assertTrue(fullFilename.contains(CONF_DIR + TEST_FILE_NAME));
            try (FileInputStream input = new FileInputStream(fullFilename)) {
                // read returns -1 only at end of stream, so this shows that the resolved path
                // reaches the non-empty file written above.
                Assert.assertTrue(input.read() != -1);
            }
        }

        testFile.deleteOnExit();
        // deleteOnExit is registered first, so the file is still removed at JVM exit if this
        // delete fails and the assertion stops the test.
        Assert.assertTrue(testFile.delete());

    }

    @Test
    public void testBinDirFile() throws IOException {
        File testFile = createFile(Config.getFullPath(TEST_FILE_NAME, Dirs.bin.toString()), TESTING_PREFIX + BIN_DIR);
        for (Setting<String> binSetting : FileSettingLists.binSettings) {
            binSetting.setValue(TEST_FILE_NAME);
            String fullFilename = Config.getFullPath(binSetting.getValue(), Dirs.bin.toString());
            Assert.assertTrue(fullFilename.contains(BIN_DIR + TEST_FILE_NAME));
            try (FileInputStream input = new FileInputStream(fullFilename)) {
                Assert.assertTrue(input.read() != -1);
            }
        }

        testFile.deleteOnExit();
        Assert.assertTrue(testFile.delete());
    }

    @Test
    public void testHomeDirFile() throws IOException {
        // With no directory argument the name is resolved against the application home, and the
        // content is just "testing".
        File testFile = createFile(Config.getFullPath(TEST_FILE_NAME), TESTING_PREFIX);
        for (Setting<String> homeSetting : FileSettingLists.homeSettings) {
            homeSetting.setValue(TEST_FILE_NAME);
            String fullFilename = Config.getFullPath(homeSetting.getValue());
            // Unlike the other two tests, this one compares the whole path, built from the system
            // property named by Utils.SYSTEM_APP_HOME, a forward slash and the file name.
            Assert.assertEquals(fullFilename, System.getProperty(Utils.SYSTEM_APP_HOME) + "/" + TEST_FILE_NAME);
            try (FileInputStream input = new FileInputStream(fullFilename)) {
                Assert.assertTrue(input.read() != -1);
            }
        }

        testFile.deleteOnExit();
        Assert.assertTrue(testFile.delete());
    }

    /**
     * Creates or truncates filename, writes content to it and returns the File so the caller can
     * delete it; an IOException from opening or writing goes to the calling test.
     */
    private File createFile(String filename, String content) throws IOException {
        File testFile = new File(filename);
        BufferedWriter writer = new BufferedWriter(new FileWriter(testFile));
        writer.write(content);
        writer.flush();
        writer.close();
        return testFile;
    }

}
