/*
 * Holds the fields of a client's connection message as bean properties. Jackson's any-setter puts
 * each other property into a custom map, and the any-getter writes those entries back out as
 * top-level properties. WCS4Handler.connection sets sessionId and authToken to the client's id and
 * status to ESTABLISHED's name, then sends the object back with getUserData. Setters store values
 * unchecked.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * What a client sends with its "connection" message. Properties that are not bean properties are
 * kept as custom ones.
 */
public class Connection implements IContext {

    private String appKey;
    private String sessionId;
    private String authToken;
    private String appMainClass;
    private String appCallbackClass;
    /**
     * A free string. WCS4Handler stores ConnectionStatus.ESTABLISHED.toString(), that is
     * "ESTABLISHED", here.
     */
    private String status;
    private String sipLogin;
    private String sipVisibleName;
    private List<String> mediaProviders;
    private int width;
    private int height;
    private Map<String, RestMethodConfig> restClientConfig;
    /**
     * Created once per instance and final, so it is never null. Its entries change through
     * setCustom, removeCustom or the map that getCustom hands out.
     */
    private final Map<String, Object> custom = new HashMap<>();

    public String getAppKey() {
        return appKey;
    }

    /**
     * Also satisfies IContext, so code that fills any context can set it; the same holds for
     * setSessionId.
     */
    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAppMainClass() {
        return appMainClass;
    }

    public void setAppMainClass(String appMainClass) {
        this.appMainClass = appMainClass;
    }

    public String getAppCallbackClass() {
        return appCallbackClass;
    }

    public void setAppCallbackClass(String appCallbackClass) {
        this.appCallbackClass = appCallbackClass;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSipLogin() {
        return sipLogin;
    }

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    public String getSipVisibleName() {
        return sipVisibleName;
    }

    public void setSipVisibleName(String sipVisibleName) {
        this.sipVisibleName = sipVisibleName;
    }

    public List<String> getMediaProviders() {
        return mediaProviders;
    }

    public void setMediaProviders(List<String> mediaProviders) {
        this.mediaProviders = mediaProviders;
    }

    /**
     * The size of the client's player; 0 when not given.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        this.restClientConfig = restClientConfig;
    }

    /**
     * Hands out the live map, not a copy, so a caller's changes to it show up in this connection
     * and in what Jackson writes.
     */
    @JsonAnyGetter
    public Map<String, Object> getCustom() {
        return custom;
    }

    /**
     * A second value for the same key replaces the first, as HashMap.put does; a null value is
     * stored under its key.
     */
    @JsonAnySetter
    public void setCustom(String key, Object value) {
        custom.put(key, value);
    }

    /**
     * Removing an absent key leaves the map unchanged.
     */
    public void removeCustom(String key) {
        custom.remove(key);
    }

    /**
     * Lists only the custom keys, not their values, and leaves out authToken, the SIP fields, the
     * size and the REST config.
     */
    @Override
    public String toString() {
        return "Connection{appKey=" + appKey + ", sessionId=" + sessionId + ", status=" + status
                + ", mediaProviders=" + mediaProviders + ", custom=" + custom.keySet() + "}";
    }
}
