/*
 * Runs one outgoing SIP call through the UDP listening point of a provider bound to the local
 * address that reaches the proxy host. start adds the call to the softphone and sends the INVITE.
 * processResponse answers one digest challenge, ACKs a 2xx and marks the call established.
 * processRequest handles the callee's BYE, and processTimeout handles an unanswered INVITE. Only
 * end sets FINISHED or FAILED; it removes the call from the softphone and calls ended at most
 * once. Subclasses provide the SDP through offer, receive the answer through answered, and are
 * told of the end through ended.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;

import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.SIPHeader;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.Header;
import javax.sip.header.RouteHeader;
import javax.sip.header.ServerHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An outgoing SIP call of a softphone: INVITE (answering a digest challenge), ACK, BYE or CANCEL,
 * and DTMF by SIP INFO. Every request goes through the outbound proxy (or the domain) at the
 * startup's port. The call is in its softphone's calls until it ends.
 */
public class SipCall implements ISoftphoneCall, UserCredentials {

    private static final Logger log = LoggerFactory.getLogger(SipCall.class);

    public enum State { TRYING, ESTABLISHED, FINISHED, FAILED }

    private final CallStartup startup;
    private final Softphone softphone;
    /**
     * A random id for each call object, separate from the startup's call id that getId returns.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final SipUserAgent agent;
    private final SipProvider provider;
    protected final String localAddress;
    /**
     * Starts at TRYING. Only processResponse moves it to ESTABLISHED, and only end moves it to
     * FINISHED or FAILED, after which it never changes.
     */
    private volatile State state = State.TRYING;
    /**
     * The latest INVITE transaction, replaced when a challenge is answered; processTimeout
     * compares against it and hangup cancels it.
     */
    private volatile ClientTransaction invite;
    private volatile Dialog dialog;
    /**
     * Set on the first 401 or 407, so a second challenge is handled as a refusal.
     */
    private boolean challenged;

    public SipCall(CallStartup startup, Softphone softphone) throws SoftphoneCallException {
        this.startup = startup;
        this.softphone = softphone;
        try {
            agent = SipUserAgent.getInstance();
            // Picks the local address that routes to the proxy host and port, then takes the
            // provider for that address.
            localAddress = SipUserAgent.localAddressTo(host(), port());
            provider = agent.provider(localAddress);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not start SIP for call " + getId(), e);
        }
    }

    /**
     * Joins the softphone's calls and sends the INVITE.
     */
    public void start() throws SoftphoneCallException {
        // The call joins the softphone's list before anything is sent, so the failure path below
        // can remove it again through end.
        softphone.getCalls().add(this);
        try {
            int port = provider.getListeningPoint("udp").getPort();
            SipURI from = agent.addresses.createSipURI(startup.getSipLogin(), startup.getSipDomain());
            SipURI to = agent.addresses.createSipURI(startup.getCallee(), startup.getSipDomain());
            SipURI contact = agent.addresses.createSipURI(startup.getSipLogin(), localAddress);
            contact.setPort(port);
            // The To header has no tag yet. The From tag is a random int in hex; for example, -1
            // becomes ffffffff.
            Request request = agent.messages.createRequest(to, Request.INVITE, provider.getNewCallId(),
                    agent.headers.createCSeqHeader(1L, Request.INVITE),
                    agent.headers.createFromHeader(agent.addresses.createAddress(from), Integer.toHexString(ThreadLocalRandom.current().nextInt())),
                    agent.headers.createToHeader(agent.addresses.createAddress(to), null),
                    Collections.singletonList(agent.headers.createViaHeader(localAddress, port, "udp", null)),
                    agent.headers.createMaxForwardsHeader(70));
            request.addHeader(agent.headers.createContactHeader(agent.addresses.createAddress(contact)));
            String offer = offer();
            if (offer != null) {
                request.setContent(offer, agent.headers.createContentTypeHeader("application", "sdp"));
            }
            route(request);
            sendInvite(provider.getNewClientTransaction(request));
        } catch (Exception e) {
            end(State.FAILED);
            throw new SoftphoneCallException("Can not call " + startup.getCallee(), e);
        }
        log.info("Call {} from {} to {} via {}:{}", getId(), getCaller(), getCallee(), host(), port());
    }

    /**
     * Ends the call at once: a BYE to an answered call, a CANCEL to a ringing one.
     */
    public void hangup(String reason) throws SoftphoneCallException {
        // Reads the state before end changes it; after end, every state check sees FINISHED.
        State was = state;
        // Ending first means a response that arrives meanwhile sees a final state. If the call is
        // already over, end returns at once and neither branch below sends anything.
        end(State.FINISHED);
        try {
            if (was == State.ESTABLISHED) {
                Request bye = dialog.createRequest(Request.BYE);
                bye.addHeader(agent.headers.createReasonHeader("Q.850", 16, reason));
                sendInDialog(bye);
            } else if (was == State.TRYING) {
                // A CANCEL is built from the pending INVITE transaction and sent in a new client
                // transaction.
                provider.getNewClientTransaction(invite.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not hang up call " + getId(), e);
        }
        log.info("Hung up call {}: {}", getId(), reason);
    }

    /**
     * Sends the digits by SIP INFO when the type names INFO; the media sends RFC2833 events.
     */
    public void sendDTMF(String dtmf, String type) throws SoftphoneCallException {
        if (state != State.ESTABLISHED) {
            throw new SoftphoneCallException("Call " + getId() + " is " + state, null);
        }
        // Any other type sends nothing here and returns without error.
        if (type.contains("INFO")) {
            try {
                // Sends one INFO request per character, each with a Signal line and a fixed
                // Duration of 160; for "12", two requests go out.
                for (char digit : dtmf.toCharArray()) {
                    Request info = dialog.createRequest(Request.INFO);
                    info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                            agent.headers.createContentTypeHeader("application", "dtmf-relay"));
                    sendInDialog(info);
                }
            } catch (Exception e) {
                throw new SoftphoneCallException("Can not send DTMF to call " + getId(), e);
            }
        }
    }

    void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int status = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Only final responses to INVITE are acted on; 1xx responses and responses to BYE, CANCEL
        // or INFO are ignored.
        if (!Request.INVITE.equals(cseq.getMethod()) || status < 200) {
            return;
        }
        try {
            if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && !challenged) {
                challenged = true;
                // sendInvite makes the returned transaction the current invite and dialog.
                sendInvite(agent.authentication.handleChallenge(response, event.getClientTransaction(), provider, 5));
            } else if (status < 300) {
                // Every 2xx is acknowledged, including a repeated one, so the callee stops
                // retransmitting it.
                Request ack = event.getDialog().createAck(cseq.getSeqNumber());
                route(ack);
                event.getDialog().sendAck(ack);
                // A 2xx that arrives after the call has left TRYING, such as after a hangup or a
                // second answer, gets an immediate BYE.
                if (state == State.TRYING) {
                    // Uses the User-Agent header, or else the Server header, as the callee's
                    // software name passed to answered.
                    Header userAgent = response.getHeader(UserAgentHeader.NAME) != null ? response.getHeader(UserAgentHeader.NAME)
                            : response.getHeader(ServerHeader.NAME);
                    answered(new String(response.getRawContent()), userAgent == null ? null : ((SIPHeader) userAgent).getHeaderValue());
                    // answered runs before the state changes, so an exception from it ends the
                    // call as FAILED rather than ESTABLISHED.
                    state = State.ESTABLISHED;
                    log.info("Call {} established", getId());
                } else {
                    sendInDialog(event.getDialog().createRequest(Request.BYE));
                }
            } else {
                // Any other final status, including a second challenge, fails the call.
                log.info("Call {} refused: {} {}", getId(), status, response.getReasonPhrase());
                end(State.FAILED);
            }
        } catch (Exception e) {
            log.error("Call " + getId() + " failed on " + status, e);
            end(State.FAILED);
        }
    }

    /**
     * Answers every incoming request except ACK with 200 OK, creating a server transaction when
     * the stack gave none. Only a BYE also ends the call.
     */
    void processRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        if (Request.ACK.equals(request.getMethod())) {
            return;
        }
        ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                : provider.getNewServerTransaction(request);
        transaction.sendResponse(agent.messages.createResponse(Response.OK, request));
        if (Request.BYE.equals(request.getMethod())) {
            log.info("Call {} ended by the callee", getId());
            end(State.FINISHED);
        }
    }

    /**
     * Timeouts of other transactions, such as BYE or INFO, change nothing.
     */
    void processTimeout(ClientTransaction transaction) {
        if (transaction == invite) {
            log.info("Call {}: no answer", getId());
            end(State.FAILED);
        }
    }

    /**
     * The SDP offer of the INVITE, none here.
     */
    protected String offer() {
        return null;
    }

    /**
     * The callee, whose User-Agent (or Server) header is userAgent, answered with this SDP.
     */
    protected void answered(String sdp, String userAgent) {
    }

    /**
     * The call ended; it is no longer in its softphone's calls.
     */
    protected void ended() {
    }

    /**
     * Synchronized, so when two threads end the call at once, the removal and ended run only once;
     * a state that is already final is kept.
     */
    private synchronized void end(State state) {
        if (this.state == State.FINISHED || this.state == State.FAILED) {
            return;
        }
        this.state = state;
        softphone.getCalls().remove(this);
        ended();
    }

    private void sendInvite(ClientTransaction transaction) throws Exception {
        transaction.setApplicationData(this);
        invite = transaction;
        // The dialog is taken from the transaction, and later in-dialog requests and hangup use
        // it.
        dialog = transaction.getDialog();
        dialog.setApplicationData(this);
        transaction.sendRequest();
    }

    private void sendInDialog(Request request) throws Exception {
        route(request);
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(this);
        dialog.sendRequest(transaction);
    }

    private void route(Request request) throws Exception {
        // Adds a loose-routing Route to host():port() only when the request has none, so a route
        // that is already set is left unchanged.
        if (request.getHeader(RouteHeader.NAME) == null) {
            SipURI hop = agent.addresses.createSipURI(null, host());
            hop.setPort(port());
            hop.setLrParam();
            request.addHeader(agent.headers.createRouteHeader(agent.addresses.createAddress(hop)));
        }
    }

    private String host() {
        String proxy = startup.getSipOutboundProxy();
        // A null or empty outbound proxy falls back to the SIP domain.
        return proxy == null || proxy.isEmpty() ? startup.getSipDomain() : proxy;
    }

    private int port() {
        return startup.getSipPort() == null ? ListeningPoint.PORT_5060 : startup.getSipPort();
    }

    public State getState() {
        return state;
    }

    @Override
    public String getId() {
        return startup.getCallId();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getCaller() {
        return startup.getSipLogin();
    }

    public String getCallee() {
        return startup.getCallee();
    }

    @Override
    public String getUserName() {
        // The authentication name is used when set; otherwise the login is used.
        return startup.getSipAuthenticationName() == null ? startup.getSipLogin() : startup.getSipAuthenticationName();
    }

    @Override
    public String getPassword() {
        return startup.getSipPassword();
    }

    @Override
    public String getSipDomain() {
        return startup.getSipDomain();
    }
}
