/*
 * Starts a shell command line in the background and logs its merged output and exit code once it
 * finishes.
 */
package com.norvanix.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs shell command lines without waiting for them; their output goes to the log.
 */
public class CommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(CommandExecutor.class);

    public static void execute(String command) throws IOException {
        log.info("Execute " + command);
        // Run through sh -c, so the line may use pipes and quoting; stderr is merged into stdout.
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try {
                log.info(command + ": " + new String(process.getInputStream().readAllBytes()).trim()
                        + ", exit code " + process.waitFor());
            } catch (IOException | InterruptedException e) {
                log.warn(command + " failed: " + e);
            }
        }, "CommandExecutor");
        // Daemon, so a command still running does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }
}
