package com.norvanix.sip.peer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the SIP peer (a PBX or a phone) that the server's calls reach, which is outside
 * this program. Over JAIN-SIP on 127.0.0.1 at the given port it registers nothing: it challenges
 * an INVITE without credentials (digest; any password passes), answers with 200 and a PCMU SDP
 * answer, takes DTMF by SIP INFO and by RFC 2833 events on its RTP port, counts the audio
 * packets it gets, and ends a call on BYE, logging each.
 */
public class SipPeer implements SipListener {

    private static final Logger log = LoggerFactory.getLogger(SipPeer.class);
    private static final String HOST = "127.0.0.1";

    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final Map<String, DatagramSocket> media = new ConcurrentHashMap<>();

    private SipPeer(int port) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "sip-peer");
        SipStack stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
        provider.addSipListener(this);
    }

    public static void start(int port) throws IOException {
        try {
            new SipPeer(port);
        } catch (Exception e) {
            throw new IOException("Can not start the SIP peer stand-in on port " + port, e);
        }
        log.info("SIP peer stand-in on {}:{}", HOST, port);
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String call = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        try {
            if (Request.ACK.equals(request.getMethod())) {
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            Response response = messages.createResponse(Response.OK, request);
            if (Request.INVITE.equals(request.getMethod()) && request.getHeader(AuthorizationHeader.NAME) == null) {
                response = messages.createResponse(Response.UNAUTHORIZED, request);
                WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
                challenge.setRealm(HOST);
                challenge.setNonce(Long.toHexString(System.nanoTime()));
                challenge.setAlgorithm("MD5");
                response.addHeader(challenge);
            } else if (Request.INVITE.equals(request.getMethod())) {
                log.info("Call {} {} answered", call, request.getHeader("From").toString().trim());
                response.setContent(answer(call), headers.createContentTypeHeader("application", "sdp"));
                response.addHeader(headers.createContactHeader(addresses.createAddress("<sip:peer@" + HOST + ":"
                        + provider.getListeningPoint("udp").getPort() + ">")));
            } else {
                if (Request.BYE.equals(request.getMethod()) && media.containsKey(call)) {
                    media.remove(call).close();
                }
                log.info("{} of call {}: {}", request.getMethod(), call, request.getContent() == null ? "" : new String(request.getRawContent()).trim().replace("\r\n", " "));
            }
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("peer");
            transaction.sendResponse(response);
        } catch (Exception e) {
            log.error("Can not answer " + request.getMethod(), e);
        }
    }

    /**
     * Opens the call's RTP port, which logs each telephone event as it ends and at a BYE the count
     * of audio packets.
     */
    private String answer(String call) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST));
        media.put(call, socket);
        Thread reader = new Thread(() -> {
            byte[] data = new byte[1500];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            int ended = 0;
            int audio = 0;
            while (true) {
                try {
                    socket.receive(packet);
                } catch (Exception e) {
                    log.info("Call {} got {} audio packets", call, audio);
                    return;
                }
                if ((data[1] & 0x7f) < 96) {
                    audio++;
                }
                ByteBuffer rtp = ByteBuffer.wrap(data);
                if ((data[1] & 0x7f) == 101 && (data[13] & 0x80) != 0 && rtp.getInt(4) != ended) {
                    ended = rtp.getInt(4);
                    log.info("DTMF {} of call {} (RFC2833)", "0123456789*#ABCD".charAt(data[12]), call);
                }
            }
        }, "sip-peer-rtp");
        reader.setDaemon(true);
        reader.start();
        return "v=0\r\no=peer 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio " + socket.getLocalPort()
                + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
    }

    @Override
    public void processResponse(ResponseEvent event) {
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
