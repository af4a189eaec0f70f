package app;

/**
 * The SIP session (dialog) that requests and responses belong to.
 */
public interface SipSession {
}
