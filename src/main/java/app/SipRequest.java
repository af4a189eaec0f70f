package app;

import javax.sip.message.Request;

/**
 * A SIP request received within a session.
 */
public class SipRequest {

    private final Request request;

    private final SipSession session;

    public SipRequest(Request request, SipSession session) {
        this.request = request;
        this.session = session;
    }
}
