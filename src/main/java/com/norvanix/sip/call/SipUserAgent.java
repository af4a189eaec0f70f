/*
 * Holds a single JAIN-SIP stack, created on first use, and shares its address, header and message
 * factories with calls. provider opens one UDP listening point per local address and registers
 * this object as its listener. Incoming requests go to the SipCall stored as the dialog's
 * application data, and responses and timeouts go to the SipCall stored on the client transaction.
 * Events without a call are answered or dropped here.
 */
package com.norvanix.sip.call;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's SIP stack (JAIN-SIP): one UDP provider per local address, and the events of each
 * call's transactions and dialog handed to its {@link SipCall}.
 */
class SipUserAgent implements SipListener {

    private static final Logger log = LoggerFactory.getLogger(SipUserAgent.class);
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SipUserAgent instance;

    final AddressFactory addresses;
    final HeaderFactory headers;
    final MessageFactory messages;
    final AuthenticationHelper authentication;
    private final SipStack stack;
    private final Map<String, SipProvider> providers = new ConcurrentHashMap<>();

    private SipUserAgent() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        // "gov.nist" selects the NIST implementation of JAIN-SIP.
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "softphone");
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        // Digest credentials for a challenged request come from the SipCall set as the
        // transaction's application data; the realm is not used.
        authentication = ((SipStackExt) stack).getAuthenticationHelper(
                (transaction, realm) -> (SipCall) transaction.getApplicationData(), headers);
    }

    static synchronized SipUserAgent getInstance() throws Exception {
        if (instance == null) {
            instance = new SipUserAgent();
        }
        return instance;
    }

    /**
     * The local address that packets to the host leave from.
     */
    static String localAddressTo(String host, int port) throws IOException {
        // Connecting a UDP socket sends nothing, but it makes the system choose the route, and so
        // the local address, toward the host.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), port);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    /**
     * The provider listening on a free UDP port of the local address.
     */
    synchronized SipProvider provider(String address) throws Exception {
        SipProvider provider = providers.get(address);
        if (provider == null) {
            int port;
            // Binding port 0 and closing the socket finds a free port, which the listening point
            // then takes.
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(address))) {
                port = socket.getLocalPort();
            }
            provider = stack.createSipProvider(stack.createListeningPoint(address, port, "udp"));
            provider.addSipListener(this);
            // Cached per address, so later calls from the same address share the provider and
            // port. The method lock keeps two providers from being made for one address.
            providers.put(address, provider);
            log.info("SIP listens on {}:{}", address, port);
        }
        return provider;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        // A request within a dialog reaches its call through the dialog's application data.
        SipCall call = event.getDialog() == null ? null : (SipCall) event.getDialog().getApplicationData();
        try {
            // A request outside a known dialog gets 481 Call/Transaction Does Not Exist, except
            // ACK, which SIP does not answer.
            if (call != null) {
                call.processRequest(event);
            } else if (!Request.ACK.equals(request.getMethod())) {
                ((SipProvider) event.getSource()).sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            }
        } catch (Exception e) {
            // Failures are only logged; the stack gets no exception.
            log.error("Can not answer " + request.getMethod(), e);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        // Responses to transactions without a SipCall are ignored.
        if (transaction != null && transaction.getApplicationData() instanceof SipCall) {
            ((SipCall) transaction.getApplicationData()).processResponse(event);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction != null && transaction.getApplicationData() instanceof SipCall) {
            ((SipCall) transaction.getApplicationData()).processTimeout(transaction);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // Only logged; no call is told of the error.
        log.warn("SIP I/O error with {}:{}", event.getHost(), event.getPort());
    }

    /**
     * Ends of transactions and dialogs need no handling here.
     */
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
