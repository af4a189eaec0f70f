package com.norvanix.protocol.session.sctp;

/**
 * SCTP over DTLS (data channels); no data channel is carried yet.
 */
public class SctpSession {
}
