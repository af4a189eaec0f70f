package com.norvanix.server.rmi;

/**
 * Stand-in for the manager REST backend, a web application outside this program. It accepts every
 * method and answers with the data it was given.
 */
public class ManagerApi {

    public static Object call(String method, Object data) {
        return data;
    }
}
