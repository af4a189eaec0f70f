package com.norvanix.sdk.softphone;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.call.SipCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SIP phone of a client: its calls.
 */
public class Softphone {

    private static final Logger log = LoggerFactory.getLogger(Softphone.class);

    private final Calls calls = new Calls();

    public Calls getCalls() {
        return calls;
    }

    public void hangupAll(String reason) {
        for (SipCall call : calls.getAll()) {
            try {
                call.hangup(reason);
            } catch (SoftphoneCallException e) {
                log.warn("Call " + call.getId() + " ended with an error", e);
            }
        }
    }

    /**
     * A softphone's live calls by call id.
     */
    public static class Calls {

        private final Map<String, SipCall> calls = new ConcurrentHashMap<>();

        /**
         * A copy, so a call can be hung up while the list is walked.
         */
        public Collection<SipCall> getAll() {
            return new ArrayList<>(calls.values());
        }

        public SipCall get(String id) {
            return calls.get(id);
        }

        public void add(SipCall call) {
            calls.put(call.getId(), call);
        }

        public void remove(SipCall call) {
            calls.remove(call.getId(), call);
        }
    }
}
