/*
 * Drives the REST call controller in-process against a server started once per class, covering
 * call lookup, termination, DTMF, stream and sound injection, and startup validation. Before each
 * test, prepareCall hangs up every call, starts one call with the fixed call id straight through
 * the call service, and waits until that call is ready. Most tests use that call, hang up
 * everything, and then expect the same controller operation to throw NotFoundException. Active
 * calls are collected from the softphones of all connected clients, so the helpers and the
 * assertions see whatever the server holds at that moment.
 */
package com.norvanix.pulltest;

import com.norvanix.test.playback.helper.StreamSession;
import com.norvanix.test.playback.helper.StreamWaiter;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestCallController;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.Server;
import com.norvanix.server.call.CallService;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallWithMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.theories.DataPoints;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;

@RunWith(Theories.class)
public class CallControllerTest {

    /**
     * Called directly with plain parameter maps, not over HTTP.
     */
    private RestCallController callController = new RestCallController();

    /**
     * Shared by createCall, buildStartupMap and every lookup, so each test starts with exactly one
     * call under this id.
     */
    private String callId = "123456711";
    private String callee = "10018";
    private String streamName = "testStream";
    private String sipLogin = "10009";
    private String sipPassword = "Abcd_1111";
    private String sipDomain = "127.0.0.1";
    private Integer sipPort = 40000;
    private String appKey = "defaultApp";

    /**
     * expectMessage only checks that the thrown message contains this text.
     */
    private String callIdInUseMessage = "Call-id is already used with other call";
    private String noCallsMessage = "NO CALLS FOUND";
    private String noSuchCallMessage = "NO SUCH CALL";
    private String notFoundMessage = "NOT FOUND";
    private String callNotFoundMessage = "Call not found";

    /**
     * none() makes any unexpected exception fail the test. Each test arms it just before its last
     * call, so an earlier call that throws still fails the test.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();


    /**
     * Each separator is appended to the login or the authentication name, giving 11 runs of each
     * reserved-symbol theory.
     */
    @DataPoints
    public static String[] separators() {
        return new String[] {" ",
                             ";",
                             "/",
                             "?",
                             ":",
                             "@",
                             "&",
                             "=",
                             "+",
                             "$",
                             ","};
    }

    /**
     * The setting is assigned before Server.main, so it is already in place when the server
     * starts.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        //set generation av for all uas
        Settings.GENERATE_AV_FOR_UA.setValue("all");
        //run server
        Server.main(new String[0]);
    }

    @Before
    public void prepareCall() throws UrlConflictException, SoftphoneCallException, InterruptedException {
        // Clearing leftover calls first keeps the fixed call id free for createCall and makes
        // get(0) refer to the new call.
        hangupAllCalls();
        createCall();
        StreamWaiter.waitForCallReady(getActiveCalls().get(0), 6000);
    }

    /**
     * Creates call with startup. Callid, Auth-name and login are same.
     * Then try to create call with same callid. Try to do it with Auth-name and login same as in active call
     */
    @Test
    public void startupConflict() throws SoftphoneCallException {
        // Drops the prepared call, so the first startup below creates the only call with callId.
        hangupAllCalls();
        Map<String, Object> params = buildStartupMap(sipLogin, sipLogin);

        // The expectation is armed only after this call, so a failure here is not mistaken for the
        // expected conflict.
        callController.startup(params);
        Assert.assertNotNull(findCallById(callId));

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(callIdInUseMessage);
        // Same map, same call id, so the second startup is rejected with the in-use message.
        callController.startup(params);
    }

    /**
     * Creates call. Finds all calls and checks call id.
     * Then hangups all calls and tries to find all calls again
     */
    @Test
    public void findAllCalls() throws SoftphoneCallException {
        // Exactly one call is expected: the one from prepareCall.
        List<Call> calls = callController.findAll();
        Assert.assertEquals(1, calls.size());
        Assert.assertEquals(callId, calls.get(0).getCallId());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(noCallsMessage);
        // With no calls left, findAll throws instead of returning an empty list.
        callController.findAll();
    }

    /**
     * Creates call. Finds calls by callId and callee, checks call.
     * Then hangups all calls and tries to find calls again
     */
    @Test
    public void findCallsByParams() throws SoftphoneCallException {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("callee", callee);

        // Both filter values match the prepared call, so one result is expected.
        List<Call> calls = callController.find(params);
        Assert.assertEquals(1, calls.size());
        Assert.assertEquals(callId, calls.get(0).getCallId());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(noSuchCallMessage);
        callController.find(params);
    }

    @Test
    public void terminateMissingCall() {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);

        // The assert right after requires the call to be gone once terminate returns.
        callController.terminate(params);
        Assert.assertTrue(getActiveCalls().isEmpty());

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // A second terminate on the same id has nothing to end and must throw.
        callController.terminate(params);
    }

    @Test
    public void sendDtmf() throws SoftphoneCallException {
        //send dtmf
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("dtmf", "9");
        params.put("type", "RFC2833");
        // Passes as long as sending RFC2833 digit 9 to the live call does not throw.
        callController.sendDTMF(params);

        hangupAllCalls();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        // Reuses the DTMF map, which still holds callId, for terminate after every call has been
        // hung up.
        callController.terminate(params);
    }

    @Test
    public void injectStreamIntoCall() throws InterruptedException, SoftphoneCallException {
        // Publishes the stream that injectStream will feed into the call.
        StreamSession inbound = new StreamSession(streamName);
        inbound.start(6000);

        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("streamName", streamName);

        callController.injectStream(params);
        // The cast requires the prepared call to be a SipCallWithMedia.
        Assert.assertTrue(((SipCallWithMedia)getActiveCalls().get(0)).getSipMediaSession().isStreamInjecting());

        hangupAllCalls();
        inbound.close();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(callNotFoundMessage);
        // Injection reports "Call not found", not the "NOT FOUND" that terminate uses.
        callController.injectStream(params);
    }

    @Test
    public void injectStreamIntoMissingCall() {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("streamName", streamName);

        expectedException.expect(NotFoundException.class);
        // Only the exception type is checked here, not the message.
        callController.injectStream(params);
    }

    @Test
    public void injectSoundIntoCall() throws SoftphoneCallException {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("fileName", "test.wav");

        callController.injectSound(params);
        // The media session of the call must report sound injection right after the request.
        Assert.assertTrue(((SipCallWithMedia)getActiveCalls().get(0)).getSipMediaSession().isSoundInjecting());

        hangupAllCalls();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(callNotFoundMessage);
        callController.injectSound(params);
    }

    @Test
    public void injectSoundIntoMissingCall() {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("fileName", "fake.wav");

        expectedException.expect(NotFoundException.class);
        // Only the exception type is checked.
        callController.injectSound(params);
    }


    @Theory
    public void startupReservedAuthName(String separator) throws SoftphoneCallException {
        // Frees the call id, so the name check is the only thing that can reject the startup.
        hangupAllCalls();
        // With separator ";", login is "10009" and the authentication name is "10009;".
        Map<String, Object> params = buildStartupMap(sipLogin, sipLogin + separator);

        expectedException.expectMessage("SIP login or authentication name contains reserved symbols");
        expectedException.expect(InternalErrorException.class);
        // Requires both the reserved-symbols message and InternalErrorException.
        callController.startup(params);
    }

    @Theory
    public void startupReservedLogin(String separator) throws SoftphoneCallException {
        hangupAllCalls();
        // With separator "/", the login becomes "10009/" while the authentication name stays
        // "10009".
        Map<String, Object> params = buildStartupMap(sipLogin + separator, sipLogin);

        expectedException.expectMessage("SIP login or authentication name contains reserved symbols");
        expectedException.expect(InternalErrorException.class);
        callController.startup(params);
    }

    /**
     * Holds the same values as createCall, but hasAudio and sipRegisterRequired are passed as
     * strings. Login and authentication name are separate arguments, so each theory can alter just
     * one of them.
     */
    private Map<String, Object> buildStartupMap(String login, String authenticationName) {
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId);
        params.put("callee", callee);
        params.put("hasAudio", "true");
        params.put("sipLogin", login);
        params.put("sipAuthenticationName", authenticationName);
        params.put("sipPassword", sipPassword);
        params.put("sipDomain", sipDomain);
        params.put("sipOutboundProxy", sipDomain);
        params.put("sipPort", sipPort);
        params.put("appKey", appKey);
        params.put("sipRegisterRequired", "false");
        return params;
    }

    /**
     * Linear scan over active calls. Returns null when no call has the id, and startupConflict
     * asserts against that.
     */
    private SipCall findCallById(String id) {
        for (SipCall call : getActiveCalls()) {
            if (call.getId().equals(id)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Stops at the first hangup that throws SoftphoneCallException, leaving any later calls up.
     */
    private void hangupAllCalls() throws SoftphoneCallException {
        for (SipCall call : getActiveCalls()) {
            call.hangup("Normal call clearing");
        }
    }

    /**
     * Builds a fresh list on each call, skipping clients that have no softphone.
     */
    private List<SipCall> getActiveCalls() {
        List<SipCall> calls = new ArrayList<>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            if (client.getSoftphone() != null) {
                calls.addAll(client.getSoftphone().getCalls().getAll());
            }
        }
        return calls;
    }

    /**
     * Starts the call through CallService instead of the controller, so setup does not depend on
     * the controller's startup path. Registration is turned off.
     */
    private void createCall() throws UrlConflictException {
        CallStartup callStartup = new CallStartup();
        callStartup.setCallId(callId);
        callStartup.setCallee(callee);
        callStartup.setHasAudio(true);
        callStartup.setSipLogin(sipLogin);
        callStartup.setSipAuthenticationName(sipLogin);
        callStartup.setSipPassword(sipPassword);
        callStartup.setSipDomain(sipDomain);
        callStartup.setSipOutboundProxy(sipDomain);
        callStartup.setSipPort(sipPort);
        callStartup.setAppKey(appKey);
        callStartup.setSipRegisterRequired(false);
        //call
        CallService.getInstance().startCall(callStartup);
    }
}
