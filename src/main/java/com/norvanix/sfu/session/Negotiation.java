package com.norvanix.sfu.session;

/**
 * The offer/answer state of a session.
 */
public enum Negotiation {
    NEW,
    OFFER_CREATED,
    OFFER_RECEIVED,
    ANSWER_CREATED,
    ANSWER_RECEIVED,
    STABLE,
    DISPOSED
}
