package com.norvanix.server.commons.rmi.data.rest_config;

/**
 * How one REST method of the manager API is called.
 */
public class RestMethodConfig {

    private RestPolicy restPolicy;
    private String restExclude;

    public RestPolicy getRestPolicy() {
        return restPolicy;
    }

    public void setRestPolicy(RestPolicy restPolicy) {
        this.restPolicy = restPolicy;
    }

    /**
     * Comma separated fields left out of the request.
     */
    public String getRestExclude() {
        return restExclude;
    }

    public void setRestExclude(String restExclude) {
        this.restExclude = restExclude;
    }

    @Override
    public String toString() {
        return "{restPolicy=" + restPolicy + ", restExclude=" + restExclude + "}";
    }
}
