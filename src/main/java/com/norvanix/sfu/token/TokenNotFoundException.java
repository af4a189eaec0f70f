/*
 * A checked exception with no message or cause of its own.
 */
package com.norvanix.sfu.token;

public class TokenNotFoundException extends Exception {
}
