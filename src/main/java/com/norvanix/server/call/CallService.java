/*
 * Places outgoing SIP calls and finds the live ones by searching the softphones of every client in
 * WCSClients. startCall rejects a call id already in use, then finds the client with the call's
 * SIP login, or makes and registers a MediaWCSClient backed by a RestClient, and starts a
 * SipCallWithMedia on that client's softphone. Lookups walk the clients each time, so there is no
 * call list of its own.
 */
package com.norvanix.server.call;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallWithMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Outgoing SIP calls, each made by the softphone of the client logged in with the call's SIP
 * login; a client is made for a login that has none. The calls are those of the clients' softphones.
 */
public class CallService {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final CallService instance = new CallService();

    public static CallService getInstance() {
        return instance;
    }

    /**
     * Sends the call's INVITE; the call is found by its id when this returns.
     */
    public synchronized SipCall startCall(CallStartup startup) throws UrlConflictException {
        // The check and the start run under the instance lock, so two startCall calls with the
        // same id cannot both pass. findCall is not synchronized, though.
        if (findCall(startup.getCallId()) != null) {
            throw new UrlConflictException("Call-id is already used with other call: " + startup.getCallId());
        }
        try {
            SipCall call = new SipCallWithMedia(startup, clientOf(startup).getSoftphone());
            call.start();
            return call;
        } catch (SoftphoneCallException | WCSClientInitializationException e) {
            // Both checked failures become unchecked, and the message is kept, so a caller sees
            // only UrlConflictException as checked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Linear search over every client; the first softphone holding the id wins, and null means no
     * client has it. Example: with clients A and B, and the id only in B, A's lookup gives null
     * and B's call is returned.
     */
    public SipCall findCall(String callId) {
        for (WCSClient client : WCSClients.getInstance().list()) {
            SipCall call = client.getSoftphone().getCalls().get(callId);
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    /**
     * Each softphone's getAll is already a copy, so the returned list is a snapshot that later
     * hangups do not change.
     */
    public List<SipCall> getCalls() {
        List<SipCall> calls = new ArrayList<>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            calls.addAll(client.getSoftphone().getCalls().getAll());
        }
        return calls;
    }

    private WCSClient clientOf(CallStartup startup) throws WCSClientInitializationException {
        // A client is reused only when one is found under the same SIP login.
        WCSClient client = WCSClients.getInstance().findByLogin(startup.getSipLogin());
        if (client == null) {
            // The REST client gets a random client id at construction; the new client is
            // registered under that id below.
            RestClient restClient = new RestClient(startup.getAppKey());
            Connection connection = new Connection();
            connection.setAppKey(startup.getAppKey());
            connection.setSipLogin(startup.getSipLogin());
            // A fresh random token per new client, used both in the client's config and as its
            // registration token.
            String token = UUID.randomUUID().toString();
            ClientConfig config = new ClientConfig(connection, token, startup.getSipLogin(), startup.getSipDomain());
            client = new MediaWCSClient(config, new MediaConfig(config), restClient, startup.getSipDomain());
            // addOrReplace registers the new client, so the next startCall with the same SIP login
            // finds and reuses it.
            WCSClients.getInstance().addOrReplace(restClient.getClientId(), token, client);
        }
        return client;
    }
}
