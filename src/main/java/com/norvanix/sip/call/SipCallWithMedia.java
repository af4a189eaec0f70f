/*
 * Adds audio to a SipCall. The constructor opens a SipMediaSession on the call's local address.
 * The offer hook returns that session's SDP, the answered hook hands it the callee's SDP and user
 * agent, and the ended hook closes it. DTMF still goes through the base call and, for RFC2833
 * types, also goes out as RTP events.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;

import java.io.IOException;

/**
 * A SIP call with audio: its SDP offer and answer, and its RTP media session.
 */
public class SipCallWithMedia extends SipCall {

    private final SipMediaSession sipMediaSession;

    public SipCallWithMedia(CallStartup startup, Softphone softphone) throws SoftphoneCallException {
        super(startup, softphone);
        try {
            // If the UDP socket can't be opened, the call is not constructed and a
            // SoftphoneCallException carries the cause.
            sipMediaSession = new SipMediaSession(localAddress);
        } catch (IOException e) {
            throw new SoftphoneCallException("Can not open the media of call " + getId(), e);
        }
    }

    public SipMediaSession getSipMediaSession() {
        return sipMediaSession;
    }

    /**
     * Also sends the digits as RFC2833 events in RTP when the type names RFC2833.
     */
    @Override
    public void sendDTMF(String dtmf, String type) throws SoftphoneCallException {
        super.sendDTMF(dtmf, type);
        // This is a substring test, so any type text that contains RFC2833 also sends the events
        // in RTP.
        if (type.contains("RFC2833")) {
            try {
                sipMediaSession.sendDtmf(dtmf);
            } catch (IOException | InterruptedException e) {
                throw new SoftphoneCallException("Can not send DTMF to call " + getId(), e);
            }
        }
    }

    @Override
    protected String offer() {
        return sipMediaSession.getLocalSdp();
    }

    @Override
    protected void answered(String sdp, String userAgent) {
        sipMediaSession.setRemoteSdp(sdp, userAgent);
    }

    @Override
    protected void ended() {
        sipMediaSession.close();
    }
}
