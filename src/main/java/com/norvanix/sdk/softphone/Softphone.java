package com.norvanix.sdk.softphone;

import com.norvanix.sip.call.SipCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SIP phone of a client: its calls.
 */
public class Softphone {

    private final Calls calls = new Calls();

    public Calls getCalls() {
        return calls;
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
