package com.norvanix.rtp.rtcp.feedback;

/**
 * RTCP payload-specific feedback (RFC 4585): PLI asks the sender for a key frame.
 */
public enum RtcpFeedbackType {
    PLI
}
