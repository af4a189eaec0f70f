/*
 * Status codes passed to StreamStatusNotifier; TERMINATED is the only one.
 */
package com.norvanix.status.codes;

public enum StreamStatusCode {
    TERMINATED
}
