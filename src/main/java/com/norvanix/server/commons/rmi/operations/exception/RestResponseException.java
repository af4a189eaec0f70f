package com.norvanix.server.commons.rmi.operations.exception;

/**
 * The manager API answered a method with an error.
 */
public class RestResponseException extends Exception {
}
