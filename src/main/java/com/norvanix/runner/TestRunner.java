/*
 * Runs the JUnit test classes named by fully qualified class names in the arguments, prints
 * progress through a text listener, and exits with status 1 if any test failed, otherwise 0.
 */
package com.norvanix.runner;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

@Deprecated
public class TestRunner {

    public static void main(String[] args) throws ClassNotFoundException {
        JUnitCore runner = new JUnitCore();
        runner.addListener(new TextListener(System.out));
        // The test classes are named by the arguments.
        Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // An unknown class name throws ClassNotFoundException before any test runs.
            classes[i] = Class.forName(args[i]);
        }
        Result result = runner.run(classes);
        if (result.getFailureCount() > 0) {
            System.exit(1);
        }
        System.exit(0);
    }
}
