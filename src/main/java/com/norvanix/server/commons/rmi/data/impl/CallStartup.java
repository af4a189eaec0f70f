/*
 * Carries the settings an outgoing SIP call starts from, as a mutable bean. These are the call id
 * and callee, the calling account's login, authentication name, password, domain, outbound proxy
 * and port, and an application key. Every setter stores its value as given, with no checks.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * What an outgoing SIP call is started with: its id, the callee and the SIP account that calls.
 */
public class CallStartup {

    private String callId;
    private String callee;
    private String sipLogin;
    private String sipAuthenticationName;
    private String sipPassword;
    private String sipDomain;
    private String sipOutboundProxy;
    /**
     * An Integer rather than an int, so a port that was never set stays null instead of reading as
     * 0.
     */
    private Integer sipPort;
    private String appKey;
    /**
     * Both flags start false when their setters are never called.
     */
    private boolean hasAudio;
    private boolean sipRegisterRequired;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getSipLogin() {
        return sipLogin;
    }

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    public String getSipAuthenticationName() {
        return sipAuthenticationName;
    }

    public void setSipAuthenticationName(String sipAuthenticationName) {
        this.sipAuthenticationName = sipAuthenticationName;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public String getSipOutboundProxy() {
        return sipOutboundProxy;
    }

    public void setSipOutboundProxy(String sipOutboundProxy) {
        this.sipOutboundProxy = sipOutboundProxy;
    }

    /**
     * Returns null when no port was set, so unboxing it straight into an int throws
     * NullPointerException.
     */
    public Integer getSipPort() {
        return sipPort;
    }

    public void setSipPort(Integer sipPort) {
        this.sipPort = sipPort;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setSipRegisterRequired(boolean sipRegisterRequired) {
        this.sipRegisterRequired = sipRegisterRequired;
    }
}
