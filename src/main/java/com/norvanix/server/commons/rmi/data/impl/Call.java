/*
 * Holds a call's id, caller, callee and status in final fields that the constructor sets once.
 * With no setters, a status change means building a new Call.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * A SIP call as the REST API shows it.
 */
public class Call {

    private final String callId;
    private final String caller;
    private final String callee;
    /**
     * A free string, not checked against any set of values.
     */
    private final String status;

    public Call(String callId, String caller, String callee, String status) {
        this.callId = callId;
        this.caller = caller;
        this.callee = callee;
        this.status = status;
    }

    public String getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallee() {
        return callee;
    }

    public String getStatus() {
        return status;
    }
}
