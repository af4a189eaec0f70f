/*
 * Exposes the SIP calls held by CallService. It starts a call from a CallStartup, lists and
 * filters calls as Call records, and acts on one call found by "callId": hanging up, sending DTMF,
 * or injecting a stream or a sound. A lookup that finds nothing throws NotFoundException, which
 * RestServer answers with 404. Other failures are translated into the REST exceptions or left to
 * become 500.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.call.CallService;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.ws.json.JsonMapper;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallWithMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The REST methods of SIP calls.
 */
public class RestCallController {

    /**
     * The characters that a SIP URI's user part can't carry unescaped.
     */
    private static final String RESERVED_SYMBOLS = " ;/?:@&=+$,";

    /**
     * The params are converted to CallStartup before validation, so a field of the wrong type
     * fails in convert. A login such as "alice@pbx" is refused for its "@", while a null login or
     * name passes because containsAny is false for null. The InternalErrorException is answered
     * with 500.
     */
    public void startup(Map<String, Object> params) {
        CallStartup startup = JsonMapper.getInstance().convert(params, CallStartup.class);
        if (StringUtils.containsAny(startup.getSipLogin(), RESERVED_SYMBOLS)
                || StringUtils.containsAny(startup.getSipAuthenticationName(), RESERVED_SYMBOLS)) {
            throw new InternalErrorException("SIP login or authentication name contains reserved symbols");
        }
        try {
            CallService.getInstance().startCall(startup);
        } catch (UrlConflictException e) {
            // A URL conflict reported by CallService becomes 409.
            throw new ConflictException(e.getMessage());
        }
    }

    public List<Call> findAll() {
        List<Call> calls = toCalls(CallService.getInstance().getCalls());
        // An empty call list is answered with 404, not with an empty array.
        if (calls.isEmpty()) {
            throw new NotFoundException("NO CALLS FOUND");
        }
        return calls;
    }

    /**
     * The calls with the callId and the callee of the params, each where given.
     */
    public List<Call> find(Map<String, Object> params) {
        List<SipCall> found = new ArrayList<>();
        for (SipCall call : CallService.getInstance().getCalls()) {
            // An absent filter key matches every call. A given value is compared with equals, so
            // it matches only a String equal to the call's id or callee; with neither key, every
            // call is returned.
            if (matches(params.get("callId"), call.getId()) && matches(params.get("callee"), call.getCallee())) {
                found.add(call);
            }
        }
        if (found.isEmpty()) {
            throw new NotFoundException("NO SUCH CALL");
        }
        return toCalls(found);
    }

    public void terminate(Map<String, Object> params) {
        try {
            // The hangup reason is fixed; a SoftphoneCallException from the hangup becomes 500
            // with its message.
            call(params, "NOT FOUND").hangup("Normal call clearing");
        } catch (SoftphoneCallException e) {
            throw new InternalErrorException(e.getMessage());
        }
    }

    /**
     * SoftphoneCallException isn't translated here: RestServer receives it wrapped and answers 500
     * with its message.
     */
    public void sendDTMF(Map<String, Object> params) throws SoftphoneCallException {
        call(params, "NOT FOUND").sendDTMF((String) params.get("dtmf"), (String) params.get("type"));
    }

    public void injectStream(Map<String, Object> params) {
        // The cast throws ClassCastException for a call without media, which is answered with 500.
        // An IllegalArgumentException from injectStream becomes 404.
        SipCallWithMedia call = (SipCallWithMedia) call(params, "Call not found");
        try {
            call.getSipMediaSession().injectStream((String) params.get("streamName"));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

    public void injectSound(Map<String, Object> params) {
        try {
            ((SipCallWithMedia) call(params, "Call not found")).getSipMediaSession().injectSound((String) params.get("fileName"));
        } catch (IOException e) {
            // An unreadable sound file is answered with 404, naming the file and the I/O error.
            throw new NotFoundException("Can not read sound " + params.get("fileName") + ": " + e.getMessage());
        }
    }

    private SipCall call(Map<String, Object> params, String notFound) {
        // The callId is cast to String, so a numeric callId in the JSON fails with
        // ClassCastException and is answered with 500. A missing callId is passed to findCall as
        // null.
        SipCall call = CallService.getInstance().findCall((String) params.get("callId"));
        if (call == null) {
            throw new NotFoundException(notFound);
        }
        return call;
    }

    private static boolean matches(Object wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static List<Call> toCalls(List<SipCall> sipCalls) {
        List<Call> calls = new ArrayList<>();
        for (SipCall call : sipCalls) {
            // The state is reported by its enum constant name.
            calls.add(new Call(call.getId(), call.getCaller(), call.getCallee(), call.getState().name()));
        }
        return calls;
    }
}
