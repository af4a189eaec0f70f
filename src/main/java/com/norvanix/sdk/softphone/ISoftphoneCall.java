package com.norvanix.sdk.softphone;

/**
 * A call of a softphone, as a VoIP push shows it.
 */
public interface ISoftphoneCall {

    String getId();

    String getUuid();

    /**
     * The caller's handle that the callee's phone shows.
     */
    String getCaller();
}
