/*
 * Serves one connected client of a conferencing and messaging server. It covers login on connect,
 * chat messages and their read state, contacts, chats and channels, calendar entries, room
 * creation and joining behind an owner-controlled waiting room, and teardown on disconnect.
 * connection authenticates the user and stores it in the user field. Later requests pass that user
 * to AccessManager, through handleAAA or a direct authorize call, before acting. Persistent data
 * goes through ISFUStorage and live pushes go through ClientRegistry sessions or MessageRouter.
 * Replies and failures reach the client as sfuCallback calls that carry the request's internal
 * message id, so the client can match each answer to its request.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.net.session.RtmfpSession;
import com.norvanix.server.rtmfp.net.session.RtmfpSessionManager;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.format.ConfigFormatter;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.logging.SfuContext;
import com.norvanix.sfu.clients.ClientRegistry;
import com.norvanix.sfu.clients.ClientSession;
import com.norvanix.sfu.messaging.MessageRouter;
import com.norvanix.sfu.access.AccessManager;
import com.norvanix.sfu.access.exceptions.AuthenticationException;
import com.norvanix.sfu.access.exceptions.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.handler.data.Chat;
import com.norvanix.sfu.handler.data.EmptyMessage;
import com.norvanix.sfu.handler.data.Invite;
import com.norvanix.sfu.handler.data.MeetingEventMessage;
import com.norvanix.sfu.handler.data.RoleInfo;
import com.norvanix.sfu.handler.data.RoomConfig;
import com.norvanix.sfu.handler.data.SFUContact;
import com.norvanix.sfu.handler.data.TrackInfo;
import com.norvanix.sfu.handler.data.WaitingRoomConfig;
import com.norvanix.sfu.handler.data.WaitingRoomSubscribe;
import com.norvanix.sfu.handler.data.WaitingRoomUpdate;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.room.access.AuthorizationCallback;
import com.norvanix.sfu.room.access.RoomAccessControl;
import com.norvanix.sfu.room.access.RoomAccessManager;
import com.norvanix.sfu.room.event.ACKEvent;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.CreatedEvent;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.SFUChatLoadedEvent;
import com.norvanix.sfu.room.event.SFUContactInviteEvent;
import com.norvanix.sfu.room.event.SFUContactRemovedEvent;
import com.norvanix.sfu.room.event.SFUContactUpdateEvent;
import com.norvanix.sfu.room.event.SFUMessageStatusEvent;
import com.norvanix.sfu.room.event.SFUPublicChannelsEvent;
import com.norvanix.sfu.room.event.SFUUserCalendarEvent;
import com.norvanix.sfu.room.event.SFUUserChatDeletedEvent;
import com.norvanix.sfu.room.event.SFUUserChatsEvent;
import com.norvanix.sfu.room.event.SFUUserListEvent;
import com.norvanix.sfu.room.event.SFUUserNewChatEvent;
import com.norvanix.sfu.room.event.SFUUserUpdateChatEvent;
import com.norvanix.sfu.room.event.SFUWaitingRoomUpdateEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.SFUMessage;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.room.event.data.SFUMessageStatus;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.SFUUserState;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.storage.ISFUStorage;
import com.norvanix.sfu.storage.UserStorage;
import com.norvanix.sfu.storage.calendar.Calendar;
import com.norvanix.sfu.storage.chat.IChat;
import com.norvanix.sfu.storage.chat.Message;
import com.norvanix.sfu.storage.chat.MessageStatus;
import com.norvanix.sfu.storage.chat.channel.ChannelType;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.contacts.Contact;
import com.norvanix.sfu.storage.contacts.ContactInvite;
import com.norvanix.util.TransferObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for processing client's messages from connector
 */
public class SFUZClientHandler extends AbstractSFUHandler {

    /**
     * Static, so every handler instance shares it. It runs disconnectSync off the caller's thread
     * when ASYNC_DISCONNECT is set, so a slow teardown of the media client or the API notification
     * does not hold up the code that asked for the disconnect.
     */
    private static final ExecutorService disconnectExecutor = ExecutorFactory.newExecutor("DISCONNECT-CLIENT");
    /**
     * Static executor shared by all handlers. It runs the waiting-room actions (approve or reject,
     * move a participant back, subscribe, unsubscribe). The request method returns as soon as its
     * checks pass, and the outcome reaches the client later as an ACK or a failure callback.
     */
    private static final ExecutorService apiExecutor = ExecutorFactory.newExecutor("API-CLIENT");
    /**
     * Read once when the class loads. Changing the setting afterwards has no effect on handlers
     * until the class is loaded again.
     */
    private static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

    /**
     * Name of the client-side method that receives every reply and pushed event sent from this
     * handler, including ACKs, status events and contact or chat updates.
     */
    public static final String SFU_CALLBACK_STRING = "sfuCallback";
    private static Logger mLog = LoggerFactory.getLogger(SFUZClientHandler.class.getSimpleName());

    /**
     * Names of rooms this handler created whose creator has not yet joined. joinRoom removes the
     * name and makes the joiner the owner. destroyRoom accepts the entry in place of an owner or
     * admin role. It is a concurrent set, so adds and removes need no extra locking.
     */
    private final Set<String> pendingOwnership = ConcurrentHashMap.newKeySet();

    /**
     * The user authenticated in connection. It stays null until login succeeds, and most request
     * methods dereference it directly, so they rely on a successful connection having happened
     * first.
     */
    private User user = null;


    @Override
    public Invoker getParent() {
        // The handler acts as its own invoker, so calls are dispatched to this object's own
        // methods.
        return this;
    }

    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments arguments) {
        // This entry point does no work and always completes with false. Login and session setup
        // are done in connection.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Feed IClient object with server param
     *
     * @param transferObject of connect
     */
    @Override
    public boolean connection(IClient client, Connection transferObject) {
        mLog.info("onConnect client: " + client + "; params: " + transferObject);

        // The cast requires the client to implement IWSClient. Any other client type ends this
        // call with a ClassCastException before any check runs.
        IWSClient wsClient = (IWSClient) client;
        String clientDomain = client.getInternalUrl();
        String allowDomains = Settings.ALLOW_DOMAINS.getValue();

        if (allowDomains != null && !"".equals(allowDomains)) {
            String[] domains = allowDomains.split(",");
            int allowed = 0;
            for (String domain : domains) {
                int index = clientDomain.indexOf(domain);
                if (index>=0 && index < 7) {
                    allowed = 1;
                }
            }
            // No listed domain matched, so the connection is refused before any login or token
            // lookup happens.
            if (allowed == 0) {
                log.info("THIS DOMAIN IS NOT ALLOWED!!!");
                return false;
            }
        }
        // With no transfer data the connection is accepted without a login. The user field stays
        // null in that case.
        if (transferObject == null) {
            mLog.info("Connect's transferData are NULL");
            return true;
        }
        WCSClient wcsClient = null;
        String authToken = null;
        // With a token, the client is reconnecting. The stored WCSClient's own connection replaces
        // the incoming object, and the token is rebound to the new client id. An unknown token
        // closes the socket. Without a token, the client id itself becomes the token and a fresh
        // WCSClient is built.
        if (transferObject.getAuthToken() != null) {
            authToken = transferObject.getAuthToken();
            wcsClient = WCSClients.getInstance().findByAuthToken(authToken);
            if (wcsClient == null) {
                client.disconnect(1000, "Wrong auth token for connect");
                return false;
            }
            transferObject = wcsClient.getConnection();
            WCSClients.getInstance().addOrReplace(client.getClientId(), authToken, wcsClient);
        } else {
            authToken = client.getClientId();
            wcsClient = Util.createNewWCSClient(client, transferObject, authToken);
        }
        // The app classes are cleared and the token and ESTABLISHED status are set on whichever
        // connection object was chosen above, before it is reported or stored.
        transferObject.setAppMainClass(null);
        transferObject.setAppCallbackClass(null);
        transferObject.setAuthToken(authToken);
        transferObject.setStatus(ConnectionStatus.ESTABLISHED.toString());

        // Credentials arrive in a nested map under the custom key "custom", with the entries
        // username, nickname and password.
        Map extra = (Map) transferObject.getCustom().get("custom");
        try {
            // After a successful login the session is registered under the user, which is how
            // other handlers later find this client by user id through ClientRegistry.get. A
            // failed login closes with code 1008, the WebSocket policy-violation code.
            this.user = AccessManager.getInstance().login((String) extra.get("username"), (String) extra.get("nickname"), (String) extra.get("password"));
            ClientRegistry.getInstance().register(wsClient, this.user);
        } catch (AuthenticationException authException) {
            mLog.error("Failed to authenticate", authException);
            client.disconnect(1008, authException.getMessage());
            return false;
        }
        // From here on, log output carries the user's id and nickname. Lines logged before this
        // point go through the class-wide mLog instead.
        logFacility = SfuContext.create(this.user.getId(), this.user.getNickName());
        log = logFacility.getLogger(SFUZClientHandler.class);

        try {
            if (transferObject.getRestClientConfig() != null) {
                // The REST client settings are logged, then stripped from the object together with
                // "urlServer" before injectRestContext keeps the object in the session. The status
                // call below reads its config from the session, not from the stripped object.
                mLog.info("RestClientConfig for client " + transferObject.getSessionId() + ":\n"
                        + ConfigFormatter.getInstance().format(transferObject.getRestClientConfig()));
            }
            transferObject.setRestClientConfig(null);
            transferObject.removeCustom("urlServer");
            //keep rest-client configuration in session
            wsClient.injectRestContext(transferObject);
            // The manager API is told about the connection. Its returned Connection is stamped
            // with the user's id and nickname as the SIP login and visible name, plus the user's
            // pmi, and is sent to the client as getUserData. REST or filter errors are swallowed,
            // so the client then gets no getUserData while the connection still succeeds.
            Connection updatedConnection = (Connection) ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "ConnectionStatusEvent", transferObject, true);
            updatedConnection.setSipLogin(this.user.getId());
            updatedConnection.setSipVisibleName(this.user.getNickName());
            TransferObject transferObj = TransferObjectConverter.convert(updatedConnection);
            if (transferObj != null) {
                transferObj.setString("pmi", this.user.getPmi());
            }
            client.call("getUserData", transferObj);
        } catch (RestResponseException | RemoteFilterException e) {
            // ignore
        }

        // Only active when debug is enabled, yet the line is written at info level.
        if (mLog.isDebugEnabled()) {
            mLog.info("Version - " + Config.getInstance().getVersion());
        }
        // The server version is pushed to every client that gets this far, whatever the log level.
        client.call("getVersion", Config.getInstance().getVersion());

        // Binds the WCSClient to the live client object. A reconnect with a token therefore moves
        // the stored session onto the new socket.
        wcsClient.setClientAndSendNotification(client);

        if (mLog.isDebugEnabled()) {
            mLog.info("getRtmpClients " + WCSClients.getInstance());
        }
        mLog.info("Connected client: " + wcsClient.getClientConfig());
        return true;
    }

    /**
     * Stores a chat message and routes a copy to each other member. It then replies with the
     * message's combined delivery state. Any validation, permission or storage error becomes one
     * failure callback, and no status event is sent in that case.
     */
    public void sendMessage(IClient client, SFUMessage message) {
        log.info("sendMessage " + message);
        message.setFrom(this.user.getId());
        // The date the client sent is reused as the end of the publication interval, and the
        // message date is then replaced with the server clock. For example, a client date of null
        // gives an end of 0, and the stored date is the current time in milliseconds.
        long publicationIntervalEnd = message.getDate() != null ? message.getDate() : 0;
        message.setDate(System.currentTimeMillis());

        // Authorization runs before validation, so an unauthorized request with an empty body
        // fails with the authorization message.
        if (!handleAAA(client, this.user, OperationType.SEND_MESSAGE, message, message.getInternalMessageId())) {
            return;
        }

        // This state is reported if the bulk status update below returns false.
        SFUMessageState status = SFUMessageState.NO_DELIVERY_NO_READ;

        try {

            if (message.getBody() == null || message.getBody().isEmpty()) {
                throw new IllegalArgumentException("Message body can't be empty");
            }

            if (message.getChatId() == null || message.getChatId().isEmpty()) {
                throw new IllegalArgumentException("Missing chatId");
            }

            if (message.getId() == null || "".equals(message.getId())) {
                // When the client sent no id, a random UUID becomes the message id. Storage and
                // the reply both use it.
                message.setId(UUID.randomUUID().toString());
            }

            IChat chat = ISFUStorage.instance.getChat(message.getChatId());

            if (chat == null) {
                // A missing chat gets its own failure text and returns at once, without reaching
                // the generic exception handler.
                notifyOperationFailed(client, "", OperationType.SEND_MESSAGE, "Failed to send message, chat doesn't exist", message, message.getInternalMessageId());
                return;
            }

            if (!chat.allowedToSend(this.user.getId())) {
                // The exception thrown here is caught below, and its text is reported to the
                // client as the failure message.
                throw new RuntimeException("Not allowed to send messages in " + chat.getName());
            }

            // The message is stored first, with the state NO_DELIVERY_NO_READ. It exists in the
            // chat even if no member is online.
            ISFUStorage.instance.addMessage(message.getChatId(),
                    new Message(message.getId(), message.getDate(), publicationIntervalEnd, message.getFrom(), SFUMessageState.NO_DELIVERY_NO_READ, message.getBody(), message.getAttachments()));

            Map<String, MessageStatus> messageStatuses = new HashMap();
            // The sender is skipped. Each other member gets a clone addressed to them, and the
            // result is recorded per member. For example, with members A, B and C, sender A, B
            // online and C offline, the map becomes {B: DELIVERED, C: PENDING}.
            for (String member: chat.getMembers()) {

                if (member.equals(message.getFrom())) {
                    continue;
                }

                SFUMessage sfuMessage = message.clone();
                sfuMessage.setTo(member);

                // If the recipient is present within the application, attempt to deliver the message to them.
                if (MessageRouter.getInstance().deliver(sfuMessage)) {
                    messageStatuses.put(member, MessageStatus.DELIVERED);
                } else {
                    messageStatuses.put(member, MessageStatus.PENDING);
                }
            }

            // The combined state is read back from storage only when the bulk update reports
            // success. Otherwise the default set above is returned.
            if (ISFUStorage.instance.updateImMessageStatusBulk(message.getId(), message.getChatId(), messageStatuses)) {
                status = ISFUStorage.instance.getMessageState(message.getId(), message.getChatId());
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.SEND_MESSAGE, e.getMessage(), message, message.getInternalMessageId());
            return;
        }

        // The reply carries the id the server may have generated and the computed state, tagged
        // with the request's internal id so the client can match it to its send.
        SFUMessageStatusEvent sfuMessageStatus = new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), message.getChatId(), true, status, "", message.getDate()));
        sfuMessageStatus.setInternalMessageId(message.getInternalMessageId());
        client.call(SFU_CALLBACK_STRING, sfuMessageStatus);
    }

    /**
     * Marks a message read for the current user. When storage reports a change, it broadcasts the
     * message with its new combined state to all chat members, including the reader.
     */
    public void markMessageRead(IClient client, SFUMessage message) {
        log.info("markMessageRead " + message);

        if (!handleAAA(client, this.user, OperationType.MARK_MESSAGE_READ, message, message.getInternalMessageId())) {
            return;
        }

        try {
            String messageId = message.getId();
            String chatId = message.getChatId();

            // When storage returns false, nothing is broadcast, and the status in the reply is
            // whatever the client sent in the message.
            if (ISFUStorage.instance.markMessageRead(messageId, chatId, this.user.getId())) {
                SFUMessageState status = ISFUStorage.instance.getMessageState(messageId, chatId);

                IChat chat = ISFUStorage.instance.getChat(message.getChatId());

                if (chat != null) {
                    message.setStatus(status);
                    MessageRouter.getInstance().broadcast(message, chat.getMembers());
                }
            }
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.MARK_MESSAGE_READ, e.getMessage(), message, message.getInternalMessageId());
            return;
        }

        // The reply names this message as the last read one, regardless of whether storage changed
        // anything.
        SFUMessageStatusEvent sfuMessageStatus = new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), message.getChatId(), true, message.getStatus(), "", message.getDate()));
        sfuMessageStatus.setInternalMessageId(message.getInternalMessageId());
        sfuMessageStatus.getStatus().setLastReadMessageId(message.getId());

        client.call(SFU_CALLBACK_STRING, sfuMessageStatus);
    }

    /**
     * Mirror of markMessageRead for the unread direction. The reply instead takes the last-read id
     * from the user's stored chat info.
     */
    public void markMessageUnread(IClient client, SFUMessage message) {
        log.info("markMessageUnread " + message);

        if (!handleAAA(client, this.user, OperationType.MARK_MESSAGE_UNREAD, message, message.getInternalMessageId())) {
            return;
        }

        try {
            String messageId = message.getId();
            String chatId = message.getChatId();

            if (ISFUStorage.instance.markMessageUnread(messageId, chatId, this.user.getId())) {
                SFUMessageState status = ISFUStorage.instance.getMessageState(messageId, chatId);

                IChat chat = ISFUStorage.instance.getChat(message.getChatId());

                if (chat != null) {
                    message.setStatus(status);
                    MessageRouter.getInstance().broadcast(message, chat.getMembers());
                }
            }
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.MARK_MESSAGE_UNREAD, e.getMessage(), message, message.getInternalMessageId());
            return;
        }

        // The chat info is read after unmarking, so the reply's last-read id is the user's updated
        // read position, not the message that was just unmarked. This call sits outside the try
        // block, so any error here is not turned into a failure callback.
        UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), message.getChatId());

        SFUMessageStatusEvent sfuMessageStatusEvent = new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), message.getChatId(), true, message.getStatus(), "", message.getDate()));
        sfuMessageStatusEvent.setInternalMessageId(message.getInternalMessageId());
        sfuMessageStatusEvent.getStatus().setLastReadMessageId(chatInfo.getLastReadMessageId());

        client.call(SFU_CALLBACK_STRING, sfuMessageStatusEvent);
    }

    /**
     * Creates a pending, unconfirmed contact link on both users' contact lists and pushes the
     * invite to the invitee if they are online. The inviter gets the invitee's updated state.
     */
    public void inviteContact(IClient client, Invite invite) {
        log.info("Invite contact " + invite);

        if (!handleAAA(client, this.user, OperationType.INVITE_CONTACT, invite, invite.getInternalMessageId())) {
            return;
        }

        try {
            // The server assigns a fresh invite id and sets the sender to the current user,
            // overriding whatever the client sent in those fields.
            invite.setId(UUID.randomUUID().toString());
            invite.setFrom(this.user.getId());

            // Both contact entries share one ContactInvite and start unconfirmed. Each user's list
            // stores the other party under that party's id.
            ContactInvite contactInvite = new ContactInvite(invite.getFrom(),invite.getTo(),invite.getId());
            Contact contactTo = new Contact(invite.getTo(), false, contactInvite);
            Contact contactFrom = new Contact(invite.getFrom(), false, contactInvite);

            ISFUStorage.instance.addContact(invite.getFrom(), contactTo);
            ISFUStorage.instance.addContact(invite.getTo(), contactFrom);

            ClientSession cs = ClientRegistry.getInstance().get(invite.getTo());

            if (cs != null) {
                SFUContactInviteEvent invEvent = new SFUContactInviteEvent(new Invite(invite.getFrom(), invite.getTo(), invite.getId()));
                cs.getClient().call(SFU_CALLBACK_STRING, invEvent);
            }
            // The inviter's reply shows the invitee as seen from the inviter's contact list, so it
            // includes the new unconfirmed invite.
            SFUContactUpdateEvent event = new SFUContactUpdateEvent(getUserState(invite.getTo()));
            event.setInternalMessageId(invite.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.INVITE_CONTACT, e.getMessage(), invite, invite.getInternalMessageId());
        }
    }

    /**
     * A false result from storage is reported as an unconfirmed contact. The reply is the
     * contact's state from the current user's point of view.
     */
    public void addContactToFavourites(IClient client, SFUContact contact) {

        if (!handleAAA(client, this.user, OperationType.ADD_CONTACT_TO_FAVOURITES, contact, contact.getInternalMessageId())) {
            return;
        }

        try {
            if (ISFUStorage.instance.addContactToFavourites(this.user.getId(), contact.getId())) {
                SFUContactUpdateEvent event = new SFUContactUpdateEvent(getUserState(contact.getId()));
                event.setInternalMessageId(contact.getInternalMessageId());

                client.call(SFU_CALLBACK_STRING, event);

            } else {
                notifyOperationFailed(client, "", OperationType.ADD_CONTACT_TO_FAVOURITES, "Contact is not confirmed", contact, contact.getInternalMessageId());
            }
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.ADD_CONTACT_TO_FAVOURITES, e.getMessage(), contact, contact.getInternalMessageId());
        }
    }

    /**
     * Mirror of addContactToFavourites. A false result from storage again yields the
     * unconfirmed-contact failure.
     */
    public void removeContactFromFavourites(IClient client, SFUContact contact) {

        if (!handleAAA(client, this.user, OperationType.REMOVE_CONTACT_FROM_FAVOURITES, contact, contact.getInternalMessageId())) {
            return;
        }

        try {
            if (ISFUStorage.instance.removeContactFromFavourites(this.user.getId(), contact.getId())) {
                SFUContactUpdateEvent event = new SFUContactUpdateEvent(getUserState(contact.getId()));
                event.setInternalMessageId(contact.getInternalMessageId());

                client.call(SFU_CALLBACK_STRING, event);

            } else {
                notifyOperationFailed(client, "", OperationType.REMOVE_CONTACT_FROM_FAVOURITES, "Contact is not confirmed", contact, contact.getInternalMessageId());
            }
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CONTACT_FROM_FAVOURITES, e.getMessage(), contact, contact.getInternalMessageId());
        }
    }

    /**
     * Removes the contact link in both directions. The other party, if online, is told about the
     * removal and sees this user from their own side. The caller gets the contact's state from the
     * caller's side.
     */
    public void removeContact(IClient client, SFUContact contact) {

        if (!handleAAA(client, this.user, OperationType.REMOVE_CONTACT, contact, contact.getInternalMessageId())) {
            return;
        }

        try {
            ISFUStorage.instance.removeContact(this.user.getId(), contact.getId());
            ISFUStorage.instance.removeContact(contact.getId(), this.user.getId());
            ClientSession cs = ClientRegistry.getInstance().get(contact.getId());

            if (cs != null) {
                SFUContactRemovedEvent invEvent = new SFUContactRemovedEvent(getUserState(this.user.getId(), contact.getId()));
                cs.getClient().call(SFU_CALLBACK_STRING, invEvent);
            }

            SFUContactRemovedEvent event = new SFUContactRemovedEvent(getUserState(contact.getId()));
            event.setInternalMessageId(contact.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CONTACT, e.getMessage(), contact, contact.getInternalMessageId());
        }
    }

    public void confirmContact(IClient client, Invite invite) {

        if (!handleAAA(client, this.user, OperationType.CONFIRM_CONTACT, invite, invite.getInternalMessageId())) {
            return;
        }

        try {
            // Only the invitee may confirm, so the current user must match the invite's "to"
            // field. Otherwise the thrown error becomes a failure callback.
            if (!this.user.getId().equals(invite.getTo())) {
                throw new IllegalArgumentException("Wrong to field");
            }
            ISFUStorage.instance.confirmContact(new ContactInvite(invite.getFrom(),invite.getTo(),invite.getId()));

            ClientSession cs = ClientRegistry.getInstance().get(invite.getFrom());

            if (cs != null) {
                // The inviter, if online, receives this user's state as seen from the inviter's
                // contact list, which now shows the link confirmed.
                SFUContactUpdateEvent confirmationEvent = new SFUContactUpdateEvent(getUserState(this.user.getId(), invite.getFrom()));
                cs.getClient().call(SFU_CALLBACK_STRING, confirmationEvent);
            }

            SFUContactUpdateEvent event = new SFUContactUpdateEvent(getUserState(invite.getFrom()));
            event.setInternalMessageId(invite.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.CONFIRM_CONTACT, e.getMessage(), invite, invite.getInternalMessageId());
        }
    }

    /**
     * Builds another user's state as seen by the current user.
     */
    private SFUUser getUserState(String userId) {
        return getUserState(userId, this.user.getId());
    }

    /**
     * Combines three sources. Presence comes from ClientRegistry: a registered session means
     * ONLINE, otherwise OFFLINE, overriding the stored state. The contact flags and invite come
     * from fetcherId's contact entry for userId, and are left unset when there is none. The user
     * id must be known to AccessManager.
     */
    private SFUUser getUserState(String userId, String fetcherId) {
        SFUUser user = AccessManager.getInstance().getUser(userId);
        ClientSession cs = ClientRegistry.getInstance().get(userId);
        Contact contact = ISFUStorage.instance.getContacts(fetcherId).get(userId);
        SFUUser sfuUser = new SFUUser(user.getState(), user.getId(), user.getNickname());

        if (cs != null) {
            sfuUser.setState(SFUUserState.ONLINE);
        } else {
            sfuUser.setState(SFUUserState.OFFLINE);
        }

        if (contact != null) {
            sfuUser.setConfirmed(contact.isConfirmed());
            sfuUser.setFavourite(contact.isFavourite());
            sfuUser.setInvite(new Invite(contact.getInvite().getFrom(),contact.getInvite().getTo(),contact.getInvite().getId()));
        }

        return sfuUser;
    }

    /**
     * Forwards a control message to the room the client has joined. It needs both a room and a
     * media session, so it works only after a completed join.
     */
    public void sendControlMessage(IClient client, ControlMessage message) {
        log.info("send control message " + message);

        if (this.room == null || this.mediaSession == null) {
            log.warn("Failed to send control message, bad state");
            notifyOperationFailed(client, "", OperationType.SEND_CONTROL_MESSAGE, "Failed to send control message, bad state", message, message.getInternalMessageId());
            return;
        }

        // The sender is set from the media session's user id, overriding any value the client
        // supplied.
        message.setFrom(this.mediaSession.getUserId());

        // An ACK goes out only when the room reports delivery. A false result becomes a delivery
        // failure callback.
        boolean deliveryStatus = this.room.deliver(this.mediaSession, message);

        if (deliveryStatus) {
            client.call(SFU_CALLBACK_STRING, new ACKEvent(message.getFrom(), message.getInternalMessageId()));
        } else {
            notifyOperationFailed(client, "", OperationType.SEND_CONTROL_MESSAGE, "Failed to deliver control message", message, message.getInternalMessageId());
        }
    }

    public void getUserList(IClient client, EmptyMessage message) {
        log.info("getUserList");

        if (!handleAAA(client, this.user, OperationType.USER_LIST, null, message.getInternalMessageId())) {
            return;
        }

        try {
            // Every user AccessManager knows is reported with presence and contact flags as seen
            // by the current user, through getUserState.
            List<SFUUser> users = AccessManager.getInstance().getUsers();

            List<SFUUser> states = new ArrayList();

            for (SFUUser user: users) {
                states.add(getUserState(user.getId()));
            }

            SFUUserListEvent event = new SFUUserListEvent(states);
            event.setInternalMessageId(message.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.USER_LIST, e.getMessage(), null, message.getInternalMessageId());
        }
    }


    @Override
    public boolean changeQuality(IClient client, TrackInfo trackInfo) {
        // The ACK is sent only when the base class accepted the quality change. It carries the
        // track's room name.
        if (super.changeQuality(client, trackInfo)) {
            client.call(SFU_CALLBACK_STRING, new ACKEvent(trackInfo.getRoomName(), trackInfo.getInternalMessageId()));
            return true;
        }
        return false;
    }


    /**
     * ZClientHandler request to create new room
     * Builtin authentication and authorisation process before any actions
     */
    @Override
    public Room createRoom(IClient client, RoomConfig config) {

        try {
            AccessManager.getInstance().authorize(this.user, OperationType.ROOM_CREATE);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_CREATE, authException.getMessage(), config, null);
            return null;
        }
        if (RoomManager.getInstance().getRoom(config.getName()) != null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_CREATE, "Room already exists", config, null);
            return null;
        }
        Room room = super.createRoom(client, config);
        RoomAccessControl accessControl = RoomAccessManager.getInstance().create(room);
        pendingOwnership.add(room.getName());
        // The invite path is the fixed prefix followed by the access control's room id. For
        // example, a room id of "r1" gives "/zclient-invite/r1".
        client.call(SFU_CALLBACK_STRING, new CreatedEvent(config.getName(), "/zclient-invite/" + accessControl.getRoomId(), config.getInternalMessageId()));
        return room;
    }

    @Override
    public void joinRoom(IClient client, RoomConfig config) {
        log.info("joinRoom " + config);

        try {
            AccessManager.getInstance().authorize(this.user, OperationType.ROOM_JOIN);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, authException.getMessage(), config, config.getInternalMessageId());
            return;
        }

        if (RoomManager.getInstance().getRoom(config.getName()) == null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, "Room does not exist", config, config.getInternalMessageId());
            return;
        }

        // The nickname is forced to the authenticated user's, so participants are named by the
        // server-side identity and not by client input.
        config.setNickname(this.user.getNickName());

        super.joinRoom(client, config);

        // Everything below needs the media session the base join produced. Without one, the method
        // ends with no reply from this class.
        if (this.mediaSession != null) {
            this.mediaSession.setUserId(this.user.getId());
            try {

                // remove returns true only for the first join by the handler that created the
                // room. That join registers the room with RoomManager, adds a listener that tears
                // the room down when it empties, assigns OWNER, and processes the offer.
                if (pendingOwnership.remove(config.getName())) {
                    this.room = RoomManager.getInstance().createRoom(this.mediaSession, config.getName(), config.getPin(), config.getInternalMessageId());
                    this.room.addListener(new RoomListener() {
                        @Override
                        public void joined(Participant participant) {
                        }

                        @Override
                        public void left(Participant participant) {
                            Room room = RoomManager.getInstance().getRoom(config.getName());
                            if (room != null) {
                                mLog.info("Room " + room.getName() + " number of occupants " + room.getParticipantCount());
                                if (room.isVacant()) {
                                    mLog.info("Destroy room because it's vacant " + room.getName());
                                    RoomAccessManager.getInstance().remove(room.getName());
                                    RoomManager.getInstance().destroyRoom(room.getName());
                                }
                            }
                        }

                        @Override
                        public void addTracks(Participant participant, List<MediaTrack> tracks) {
                        }

                        @Override
                        public void removeTracks(Participant participant, List<MediaTrack> tracks) {
                        }
                    });

                    RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(this.room.getName());

                    roomManagement.assignRole(this.mediaSession, Role.OWNER);
                    this.mediaSession.processOffer(config.getSdp());

                } else {
                    // Non-owner path. It needs the room's access control, and the join request is
                    // held back until the offer negotiation settles.
                    RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(config.getName());

                    if (roomManagement != null) {

                        SessionListener roomCreatingListener = new SessionListener() {

                            // Set on the first stable event. isOneTimeListener returns it, so the
                            // listener reports itself one-time only after it has fired once.
                            private boolean served = false;

                            @Override
                            public void onAddRemoteTracks(Participant participant, List<MediaTrack> remote) {
                            }

                            @Override
                            public void onRemoveRemoteTracks(Participant participant, List<MediaTrack> remote) {
                            }

                            @Override
                            public void onNegotiationNeeded(Participant participant, Negotiation negotiation) {
                            }

                            @Override
                            public void onStable(Participant participant) {
                                served = true;
                                // Asks for admission. If authorized, the session is added through
                                // RoomManager and the vacancy listener is attached to the room the
                                // callback supplies. If refused, a failure is sent and the media
                                // session is closed.
                                roomManagement.requestJoin(SFUZClientHandler.this.mediaSession, new AuthorizationCallback() {
                                    @Override
                                    public void onAuthorization(boolean isAuthorizedToUseRoom, final Room room) {

                                        if (isAuthorizedToUseRoom) {

                                            try {
                                                SFUZClientHandler.this.room = RoomManager.getInstance().createRoom(SFUZClientHandler.this.mediaSession, config.getName(), config.getPin(), config.getInternalMessageId());
                                                room.addListener(new RoomListener() {
                                                    @Override
                                                    public void joined(Participant participant) {
                                                    }

                                                    @Override
                                                    public void left(Participant participant) {
                                                        Room room = RoomManager.getInstance().getRoom(config.getName());
                                                        if (room != null) {
                                                            mLog.info("Room " + room.getName() + " number of occupants " + room.getParticipantCount());
                                                            if (room.isVacant()) {
                                                                mLog.info("Destroy room because it's vacant " + room.getName());
                                                                RoomAccessManager.getInstance().remove(room.getName());
                                                                RoomManager.getInstance().destroyRoom(room.getName());
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void addTracks(Participant participant, List<MediaTrack> tracks) {
                                                    }

                                                    @Override
                                                    public void removeTracks(Participant participant, List<MediaTrack> tracks) {
                                                    }
                                                });


                                            } catch (Exception e) {
                                                if (log != null) {
                                                    log.error("Failed to process client's offer", e);
                                                }
                                                mLog.error("Failed to process client's offer", e);
                                                // Here the exception's message is passed as the
                                                // failure's data argument, after a fixed
                                                // description.
                                                notifyOperationFailed(client, room.getName(), OperationType.ROOM_JOIN, "Failed to process client's offer", e.getMessage(), config.getInternalMessageId());
                                            }
                                        } else {
                                            notifyOperationFailed(client, room.getName(), OperationType.ROOM_JOIN, "Authorization failed by owner", null, config.getInternalMessageId());
                                            SFUZClientHandler.this.mediaSession.close();
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onClose(Participant participant) {

                            }

                            @Override
                            public boolean isOneTimeListener() {
                                return served;
                            }
                        };
                        // The listener is registered before the offer is processed, so a stable
                        // state reached during processing is still seen.
                        mediaSession.addListener(roomCreatingListener);
                        mediaSession.processOffer(config.getSdp());

                    } else {
                        // Without access control there is nothing to request admission from, so
                        // the join fails.
                        notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, "Waiting room isn't available", config, config.getInternalMessageId());
                    }
                }


            } catch (Exception e) {
                // Any error in either join path is logged, reported as a ROOM_JOIN failure, and
                // the client is then disconnected with code 1000.
                if (log != null) {
                    log.error("Failed to process client's offer", e);
                }
                mLog.error("Failed to process client's offer", e);
                notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, e.getMessage(), config, config.getInternalMessageId());
                client.disconnect(1000 , e.getMessage());
            }
        }
    }


    /**
     * Lets an owner or admin approve or reject a waiting user. The role check runs on the caller's
     * thread, and the decision runs on apiExecutor.
     */
    public void authorizeWaitingList(IClient client, WaitingRoomUpdate payload) {
        log.info("authorizeWaitingList " + payload);
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(payload.getName());
        // Because && binds tighter than ||, this reads: no access control, or a role that is
        // neither OWNER nor ADMIN.
        if (roomManagement == null || !Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, payload.getName(), OperationType.AUTHORIZE_WAITING_LIST, "Restricted access", payload, payload.getInternalMessageId());
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                // Approval ACKs only when the user was actually waiting. Rejection is ACKed
                // unconditionally after the call returns.
                if (payload.getAuthorized()) {
                    if (roomManagement.approveParticipant(payload.getUserId())) {
                        client.call(SFU_CALLBACK_STRING, new ACKEvent(payload.getName(), payload.getInternalMessageId()));
                    } else {
                        notifyOperationFailed(client, payload.getName(), OperationType.AUTHORIZE_WAITING_LIST, "Participant is not in the waiting room", payload, payload.getInternalMessageId());
                    }
                } else {
                    roomManagement.rejectParticipant(payload.getUserId());
                    client.call(SFU_CALLBACK_STRING, new ACKEvent(payload.getName(), payload.getInternalMessageId()));
                }
            } catch (Exception e) {
                log.error("Can't authorize", e);
                notifyOperationFailed(client, payload.getName(), OperationType.AUTHORIZE_WAITING_LIST, e.getMessage(), payload, payload.getInternalMessageId());
            }
        }, apiExecutor);


    }

    /**
     * Sends a current participant, found by nickname, back through the admission step. The checks
     * are: a room is joined, access control exists, and the caller is owner or admin.
     */
    public void moveToWaitingRoom(IClient client, WaitingRoomSubscribe subscribe) {
        log.info("moveToWaitingRoom " + subscribe);
        if (room == null) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.MOVE_TO_WAITING_ROOM, "Room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, room.getName(), OperationType.MOVE_TO_WAITING_ROOM, "Waiting room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession))  && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, room.getName(), OperationType.MOVE_TO_WAITING_ROOM, "Restricted access", subscribe, subscribe.getInternalMessageId());
            return;
        }
        Participant participant = room.getParticipant(subscribe.getNickname());
        if (participant == null) {
            notifyOperationFailed(client, room.getName(), OperationType.MOVE_TO_WAITING_ROOM, "Participant not found", subscribe, subscribe.getInternalMessageId());
            return;
        }
        
        // Runs on apiExecutor. The participant is removed first, and the pin and name are captured
        // beforehand so the callback can re-add them. The ACK is sent right after the request is
        // made, not after the owner decides.
        CompletableFuture.runAsync(() -> {
            room.removeParticipant(participant);
            String pin = room.getPin();
            String roomName = room.getName();
            roomManagement.requestJoin(participant, new AuthorizationCallback() {
                @Override
                public void onAuthorization(boolean isAuthorizedToUseRoom, final Room authorizedRoom) {

                    // If readmitted, the participant is re-added with a null internal id and a
                    // vacancy listener. If refused, a ROOM_JOIN failure is sent over the
                    // participant's own signaling channel and the participant is closed.
                    if (isAuthorizedToUseRoom) {

                        try {
                            RoomManager.getInstance().createRoom(participant, roomName, pin, null);
                            authorizedRoom.addListener(new RoomListener() {
                                @Override
                                public void joined(Participant participant) {
                                }

                                @Override
                                public void left(Participant participant) {
                                    Room room = RoomManager.getInstance().getRoom(roomName);
                                    if (room != null) {
                                        mLog.info("Room " + room.getName() + " number of occupants " + room.getParticipantCount());
                                        if (room.isVacant()) {
                                            mLog.info("Destroy room because it's vacant " + room.getName());
                                            RoomAccessManager.getInstance().remove(room.getName());
                                            RoomManager.getInstance().destroyRoom(room.getName());
                                        }
                                    }
                                }

                                @Override
                                public void addTracks(Participant participant, List<MediaTrack> tracks) {
                                }

                                @Override
                                public void removeTracks(Participant participant, List<MediaTrack> tracks) {
                                }
                            });
                        } catch (Exception e) {
                            if (log != null) {
                                log.error("Failed to process client's offer", e);
                            }
                            mLog.error("Failed to process client's offer", e);
                        }
                    } else {
                        OperationFailedEvent operationFailedEvent = new OperationFailedEvent(authorizedRoom.getName(), OperationType.ROOM_JOIN, "Authorization failed by owner");
                        participant.getSignaling().send(operationFailedEvent);
                        participant.close();
                    }
                }
            });

            client.call(SFU_CALLBACK_STRING, new ACKEvent(subscribe.getRoomName(), subscribe.getInternalMessageId()));
        }, apiExecutor);


    }

    /**
     * Lets an owner or admin receive a waiting participant's tracks on their own media session. It
     * runs on apiExecutor, and only errors produce a callback.
     */
    public void subscribeToWaitingParticipant(IClient client, WaitingRoomSubscribe subscribe) {
        log.info("subscribeToWaitingParticipant " + subscribe);
        if (room == null) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Waiting room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Restricted access", subscribe, subscribe.getInternalMessageId());
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                roomManagement.subscribeTracks(this.mediaSession, subscribe);
            } catch (Exception e) {
                log.error("Can't subscribe", e);
                notifyOperationFailed(client, subscribe.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, e.getMessage(), subscribe, subscribe.getInternalMessageId());
            }
        }, apiExecutor);

    }

    /**
     * Reverses subscribeToWaitingParticipant under the same checks. It also runs on apiExecutor
     * and reports only errors.
     */
    public void unsubscribeFromWaitingParticipant(IClient client, WaitingRoomSubscribe subscribe) {
        log.info("unsubscribeFromWaitingParticipant " + subscribe);
        if (room == null) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Waiting room is not available", subscribe, subscribe.getInternalMessageId());
            return;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, subscribe.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Restricted access", subscribe, subscribe.getInternalMessageId());
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                roomManagement.unsubscribeTracks(this.mediaSession, subscribe);
            } catch (Exception e) {
                log.error("Can't unsubscribe", e);
                notifyOperationFailed(client, subscribe.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, e.getMessage(), subscribe, subscribe.getInternalMessageId());
            }
        }, apiExecutor);

    }

    /**
     * Switches the waiting room on or off for the joined room. Unlike the other waiting-room
     * operations it runs on the caller's thread. The reply echoes the requested enabled flag.
     */
    public void configureWaitingRoom(IClient client, WaitingRoomConfig config) {
        log.info("configureWaitingRoom " + config);
        if (room == null) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Room is not available", config, config.getInternalMessageId());
            return;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Waiting room is not available", config, config.getInternalMessageId());
            return;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Restricted access", config, config.getInternalMessageId());
            return;
        }
        if (roomManagement.setWaitingRoomEnabled(config.isEnabled())) {
            client.call(SFU_CALLBACK_STRING, new SFUWaitingRoomUpdateEvent(config.getName(), config.getInternalMessageId(), config.isEnabled()));
        } else {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Room is not empty", config, config.getInternalMessageId());
        }

    }

    /**
     * @param trackIds MediaTrack IDs for muting
     */
    @Override
    public boolean muteTrack(IClient client, TrackInfo trackIds) {
        // Muting other tracks is limited to owners and admins. The base class does the mute, and a
        // false result becomes a failure callback.
        log.info("muteTrack " + trackIds);
        if (room == null) {
            notifyOperationFailed(client, trackIds.getRoomName(), OperationType.MUTE_TRACKS, "Room is not available", trackIds, trackIds.getInternalMessageId());
            return false;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, trackIds.getRoomName(), OperationType.MUTE_TRACKS, "Waiting room is not available", trackIds, trackIds.getInternalMessageId());
            return false;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, trackIds.getRoomName(), OperationType.MUTE_TRACKS, "Restricted access", trackIds, trackIds.getInternalMessageId());
            return false;
        }
        if (super.muteTrack(client, trackIds)) {
            client.call(SFU_CALLBACK_STRING, new ACKEvent(trackIds.getRoomName(), trackIds.getInternalMessageId()));
            return true;
        }
        notifyOperationFailed(client, trackIds.getRoomName(), OperationType.MUTE_TRACKS, "Failed to mute tracks", trackIds, trackIds.getInternalMessageId());
        return false;
    }

    /**
     * Gives a participant, found by nickname, a new role. Failures carry a null internal id, while
     * the ACK uses the request's id.
     */
    public void assignRole(IClient client, RoleInfo data) {
        log.info("assignRole " + data);
        if (room == null) {
            notifyOperationFailed(client, data.getRoomName(), OperationType.ASSIGN_ROLE, "Room is not available", data, null);
            return;
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, data.getRoomName(), OperationType.ASSIGN_ROLE, "Waiting room is not available", data, null);
            return;
        }
        if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, data.getRoomName(), OperationType.ASSIGN_ROLE, "Restricted access", data, null);
            return;
        }
        Participant participant = room.getParticipant(data.getNickname());
        if (participant == null) {
            notifyOperationFailed(client, data.getRoomName(), OperationType.ASSIGN_ROLE, "Participant not found", data, null);
            return;
        }
        roomManagement.assignRole(participant, data.getRole());
        client.call(SFU_CALLBACK_STRING, new ACKEvent(data.getRoomName(), data.getInternalMessageId()));
    }

    @Override
    public boolean destroyRoom(IClient client, RoomConfig config) {

        log.info("destroyRoom " + config);

        try {
            AccessManager.getInstance().authorize(this.user, OperationType.ROOM_DESTROY);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_DESTROY, authException.getMessage(), config, config.getInternalMessageId());
            return false;
        }

        if (room == null) {
            if (pendingOwnership.contains(config.getName())) {
                // This also sets the handler's room field to the looked-up room, which may be null
                // if the room is already gone.
                room = RoomManager.getInstance().getRoom(config.getName());
            } else {
                notifyOperationFailed(client, config.getName(), OperationType.ROOM_DESTROY, "Room is not available", config, config.getInternalMessageId());
                return false;
            }
        }
        RoomAccessControl roomManagement = RoomAccessManager.getInstance().get(room.getName());
        if (roomManagement == null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_DESTROY, "Waiting room is not available", config, config.getInternalMessageId());
            return false;
        }
        if (pendingOwnership.contains(config.getName())) {
            pendingOwnership.remove(config.getName());
        } else if (!Role.OWNER.equals(roomManagement.getRole(this.mediaSession)) && !Role.ADMIN.equals(roomManagement.getRole(this.mediaSession))) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_DESTROY, "Restricted access", config, config.getInternalMessageId());
            return false;
        }
        return super.destroyRoom(client, config);
    }

    @Override
    public boolean leaveRoom(IClient client, RoomConfig config) {
        // Plain delegation to the base class, with no extra checks or reply.
        return super.leaveRoom(client, config);
    }

    public void getUserCalendar(IClient client, EmptyMessage message) {
        try {
            AccessManager.getInstance().authorize(this.user, OperationType.USER_CALENDAR);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, "", OperationType.USER_CALENDAR, authException.getMessage(), message, message.getInternalMessageId());
            return;
        }
        // The first request creates an empty per-user storage with a new calendar and an empty
        // map, so the reply always has a calendar.
        UserStorage storage = ISFUStorage.instance.get(this.user.getId());
        if (storage == null) {
            ISFUStorage.instance.add(new UserStorage(this.user.getId(), new Calendar(), new HashMap<>()));
            storage = ISFUStorage.instance.get(this.user.getId());
        }
        SFUUserCalendarEvent event = new SFUUserCalendarEvent(storage.getCalendar());
        event.setInternalMessageId(message.getInternalMessageId());

        client.call(SFU_CALLBACK_STRING, event);
    }

    /**
     * Stores a meeting under the current user after authorization. Storage errors become failures,
     * and success is an ACK with no room name.
     */
    public void addCalendarEvent(IClient client, MeetingEventMessage event) {
        try {
            AccessManager.getInstance().authorize(this.user, OperationType.ADD_CALENDAR_EVENT);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, "", OperationType.ADD_CALENDAR_EVENT, authException.getMessage(), event.getEvent(), event.getInternalMessageId());
            return;
        }
        try {
            ISFUStorage.instance.setMeeting(this.user.getId(), event.getEvent());
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.ADD_CALENDAR_EVENT, e.getMessage(), event.getEvent(), event.getInternalMessageId());
            return;
        }
        client.call(SFU_CALLBACK_STRING, new ACKEvent(null, event.getInternalMessageId()));
    }

    /**
     * Mirror of addCalendarEvent for removal.
     */
    public void removeCalendarEvent(IClient client, MeetingEventMessage event) {
        try {
            AccessManager.getInstance().authorize(this.user, OperationType.REMOVE_CALENDAR_EVENT);
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CALENDAR_EVENT, authException.getMessage(), event.getEvent(), event.getInternalMessageId());
            return;
        }
        try {
            ISFUStorage.instance.removeMeeting(this.user.getId(), event.getEvent());
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CALENDAR_EVENT, e.getMessage(), event.getEvent(), event.getInternalMessageId());
            return;
        }
        client.call(SFU_CALLBACK_STRING, new ACKEvent(null, event.getInternalMessageId()));
    }

    public void getUserChats(IClient client, EmptyMessage message) {

        if (!handleAAA(client, this.user, OperationType.GET_USER_CHATS, null, message.getInternalMessageId())) {
            return;
        }

        try {
            // Returns every chat storage links to the current user, tagged with the request's
            // internal id.
            SFUUserChatsEvent event = new SFUUserChatsEvent(ISFUStorage.instance.getChats(this.user.getId()));
            event.setInternalMessageId(message.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.GET_USER_CHATS, e.getMessage(), null, message.getInternalMessageId());
        }
    }

    public void getPublicChannels(IClient client, EmptyMessage message) {

        if (!handleAAA(client, this.user, OperationType.GET_PUBLIC_CHANNELS, null, message.getInternalMessageId())) {
            return;
        }

        try {
            // The channel list is not filtered by membership, so any authorized user sees all
            // public channels.
            SFUPublicChannelsEvent event = new SFUPublicChannelsEvent(ISFUStorage.instance.getPublicChannels());
            event.setInternalMessageId(message.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.GET_PUBLIC_CHANNELS, e.getMessage(), null, message.getInternalMessageId());
        }
    }

    /**
     * Only members can load a chat. A chat that does not exist also fails this check, because
     * isChatMember treats null as non-member. The favourite flag comes from the user's own chat
     * info, and the messages are copied into a list.
     */
    public void loadChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.LOAD_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            IChat loadedChat = ISFUStorage.instance.getChat(chat.getId());
            if (!isChatMember(loadedChat)) {
                notifyOperationFailed(client, "", OperationType.LOAD_CHAT, "Not a member of the chat", chat, chat.getInternalMessageId());
                return;
            }
            UserSpecificChatInfo userChatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());
            Chat chatWithMessages = new Chat(loadedChat.getId(), loadedChat.getName(), loadedChat.getOwner(), null, loadedChat.getMembers(), new ArrayList(loadedChat.getMessages().values()), loadedChat.isChannel(), userChatInfo.getFavourite());
            SFUChatLoadedEvent event = new SFUChatLoadedEvent(chatWithMessages);
            event.setInternalMessageId(chat.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.LOAD_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
        }
    }

    /**
     * Fills in a missing id and member list and always includes the creator. It stores the chat,
     * or a channel with its type and send settings. It then pushes each online member their own
     * chat info, and only the creator's event carries the internal id.
     */
    public void createChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.CREATE_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        // True unless a non-empty name was supplied. It is stored alongside the chat.
        boolean isNameEmpty = true;

        if (chat.getId() == null || chat.getId().isEmpty()) {
            chat.setId(UUID.randomUUID().toString());
        }

        if (chat.getMembers() == null) {
            chat.setMembers(new ArrayList<>());
        }

        if (!chat.getMembers().contains(this.user.getId())) {
            chat.getMembers().add(this.user.getId());
        }

        if (chat.getName() != null && !chat.getName().isEmpty()) {
            isNameEmpty = false;
        }

        try {

            if (chat.isChannel()) {
                com.norvanix.sfu.storage.chat.Chat toSave = new com.norvanix.sfu.storage.chat.Chat(chat.getId(), chat.getName(), isNameEmpty, this.user.getId(),
                        chat.isChannel(), chat.getChannelType(), chat.getChannelSendPolicy(), chat.getSendPermissionList());
                ISFUStorage.instance.createChat(toSave);
            } else {
                ISFUStorage.instance.createChat(new com.norvanix.sfu.storage.chat.Chat(chat.getId(), chat.getName(), isNameEmpty, this.user.getId()));
            }

            // Members are added after the chat exists. Only the creator's favourite flag is taken
            // from the request.
            ISFUStorage.instance.addMembersToChat(chat.getId(), chat.getMembers());

            UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());
            chatInfo.setFavourite(chat.isFavourite());
            ISFUStorage.instance.updateChatInfo(this.user.getId(), chat.getId(), chatInfo);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.CREATE_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
            return;
        }

        try {
            // A notification error is only logged, because the chat is already stored. The
            // creator's acknowledgement is the new-chat event, not an ACK.
            for (String m: chat.getMembers()) {

                UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(m, chat.getId());
                ClientSession cs = ClientRegistry.getInstance().get(m);

                if (cs != null) {
                    SFUUserNewChatEvent event = new SFUUserNewChatEvent(chatInfo);

                    if (m.equals(this.user.getId())) {
                        event.setInternalMessageId(chat.getInternalMessageId());
                    }

                    cs.getClient().call(SFU_CALLBACK_STRING, event);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to notify new chat members", e);
        }
    }

    public void deleteChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.DELETE_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            // The owner is read from the caller's chat info. Members are captured before deletion
            // so they can still be notified afterwards.
            UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());

            if (!this.user.getId().equals(chatInfo.getOwner())) {
                notifyOperationFailed(client, "", OperationType.DELETE_CHAT, "Only owner can delete chat", chat, chat.getInternalMessageId());
                return;
            }

            List<String> members = ISFUStorage.instance.getChat(chat.getId()).getMembers();

            ISFUStorage.instance.deleteChat(chat.getId());

            try {
                // The deletion event carries only the chat id.
                UserSpecificChatInfo userSpecificChatInfo = new UserSpecificChatInfo();
                userSpecificChatInfo.setId(chatInfo.getId());
                notifyUsers(members, new SFUUserChatDeletedEvent(userSpecificChatInfo), chat.getInternalMessageId());
            } catch (Exception e) {
                log.error("Failed to notify that the chat " + chat.getId() + " was removed", e);
            }
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.DELETE_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
            return;
        }

        client.call(SFU_CALLBACK_STRING, new ACKEvent(null, chat.getInternalMessageId()));
    }

    private boolean isChatMember(IChat chat) {
        // Null-safe on both the chat and its member list. For example, a missing chat returns
        // false instead of throwing.
        return chat != null && chat.getMembers() != null && chat.getMembers().contains(this.user.getId());
    }

    /**
     * One event object is reused for all recipients. Its internal id is set right before each
     * call, so only the current user's copy carries the request id.
     */
    private void notifyUsers(List<String> members, AbstractRoomEvent event, String internalMessageId) {

        for (String m : members) {

            ClientSession cs = ClientRegistry.getInstance().get(m);

            if (cs != null) {
                if (m.equals(this.user.getId())) {
                    event.setInternalMessageId(internalMessageId);
                } else {
                    event.setInternalMessageId(null);
                }

                cs.getClient().call(SFU_CALLBACK_STRING, event);
            }
        }
    }

    /**
     * Any member may rename. Each online member then gets their own updated chat info, and the
     * caller also gets an ACK after the notifications.
     */
    public void renameChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.RENAME_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        try {
            if (!isChatMember(ISFUStorage.instance.getChat(chat.getId()))) {
                notifyOperationFailed(client, "", OperationType.RENAME_CHAT, "Only chat members can rename chat", chat, chat.getInternalMessageId());
                return;
            }
            ISFUStorage.instance.renameChat(chat.getId(), chat.getName());
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.RENAME_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
            return;
        }

        try {
            for (String m: ISFUStorage.instance.getChat(chat.getId()).getMembers()) {
                ClientSession cs = ClientRegistry.getInstance().get(m);

                if (cs != null) {
                    cs.getClient().call(SFU_CALLBACK_STRING, new SFUUserUpdateChatEvent(ISFUStorage.instance.getChatInfo(m, chat.getId())));
                }
            }
        } catch (Exception e) {
            log.error("Failed to notify that the chat " + chat.getId() + " was renamed", e);
        }

        client.call(SFU_CALLBACK_STRING, new ACKEvent(null, chat.getInternalMessageId()));
    }

    /**
     * Owner only. Each member listed in the owner's chat info gets their own updated view, and the
     * owner's copy carries the internal id.
     */
    public void updateChannelSendPolicy(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.UPDATE_CHANNEL_SEND_POLICY, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            UserSpecificChatInfo userSpecificChatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());

            if (this.user.getId().equals(userSpecificChatInfo.getOwner())) {
                ISFUStorage.instance.setChatSendPolicy(chat.getId(), chat.getChannelSendPolicy());

                for (String m : userSpecificChatInfo.getMembers()) {
                    UserSpecificChatInfo c = ISFUStorage.instance.getChatInfo(m, chat.getId());
                    SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(c);
                    if (m.equals(this.user.getId())) {
                        event.setInternalMessageId(chat.getInternalMessageId());
                    }

                    ClientSession ms = ClientRegistry.getInstance().get(m);
                    if (ms != null) {
                        ms.getClient().call(SFU_CALLBACK_STRING, event);
                    }
                }

            } else {
                notifyOperationFailed(client, "", OperationType.UPDATE_CHANNEL_SEND_POLICY, "Only owner can change channel's policy", chat, chat.getInternalMessageId());
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.UPDATE_CHANNEL_SEND_POLICY, e.getMessage(), chat, chat.getInternalMessageId());
        }
    }

    /**
     * Same owner check and notify pattern as updateChannelSendPolicy, here adding one member to
     * the channel's send permission list.
     */
    public void addChannelSendPermissionListMember(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.ADD_CHANNEL_SEND_PERMISSION_LIST_MEMBER, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            UserSpecificChatInfo userSpecificChatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());

            if (this.user.getId().equals(userSpecificChatInfo.getOwner())) {
                ISFUStorage.instance.addChannelSendPermissionListMember(chat.getId(), chat.getMember());

                for (String m : userSpecificChatInfo.getMembers()) {
                    UserSpecificChatInfo c = ISFUStorage.instance.getChatInfo(m, chat.getId());
                    SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(c);
                    if (m.equals(this.user.getId())) {
                        event.setInternalMessageId(chat.getInternalMessageId());
                    }

                    ClientSession cs = ClientRegistry.getInstance().get(m);
                    if (cs != null) {
                        cs.getClient().call(SFU_CALLBACK_STRING, event);
                    }
                }

            } else {
                notifyOperationFailed(client, "", OperationType.ADD_CHANNEL_SEND_PERMISSION_LIST_MEMBER, "Only owner can change channel's policy", chat, chat.getInternalMessageId());
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.ADD_CHANNEL_SEND_PERMISSION_LIST_MEMBER, e.getMessage(), chat, chat.getInternalMessageId());
        }
    }

    /**
     * Same as addChannelSendPermissionListMember, but it removes the member from the permission
     * list.
     */
    public void removeChannelSendPermissionListMember(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.REMOVE_CHANNEL_SEND_PERMISSION_LIST_MEMBER, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            UserSpecificChatInfo userSpecificChatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());

            if (this.user.getId().equals(userSpecificChatInfo.getOwner())) {
                ISFUStorage.instance.removeChannelSendPermissionListMember(chat.getId(), chat.getMember());

                for (String m : userSpecificChatInfo.getMembers()) {
                    UserSpecificChatInfo c = ISFUStorage.instance.getChatInfo(m, chat.getId());
                    SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(c);
                    if (m.equals(this.user.getId())) {
                        event.setInternalMessageId(chat.getInternalMessageId());
                    }

                    ClientSession cs = ClientRegistry.getInstance().get(m);
                    if (cs != null) {
                        cs.getClient().call(SFU_CALLBACK_STRING, event);
                    }
                }

            } else {
                notifyOperationFailed(client, "", OperationType.REMOVE_CHANNEL_SEND_PERMISSION_LIST_MEMBER, "Only owner can change channel's policy", chat, chat.getInternalMessageId());
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CHANNEL_SEND_PERMISSION_LIST_MEMBER, e.getMessage(), chat, chat.getInternalMessageId());
        }
    }

    public void addMemberToChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.ADD_MEMBER_TO_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            IChat storedChat = ISFUStorage.instance.getChat(chat.getId());
            // A non-member may add only themselves, and only to a channel whose type is not
            // PRIVATE. For example, user U adding U to a public channel passes, while adding
            // anyone else needs membership.
            boolean selfJoinChannel = storedChat != null && storedChat.isChannel() && !ChannelType.PRIVATE.equals(storedChat.getChannelType())
                    && this.user.getId().equals(chat.getMember());
            if (!isChatMember(storedChat) && !selfJoinChannel) {
                notifyOperationFailed(client, "", OperationType.ADD_MEMBER_TO_CHAT, "Only chat members can add users to chat", chat, chat.getInternalMessageId());
                return;
            }

            ISFUStorage.instance.addMemberToChat(chat.getId(), chat.getMember());

            // The new member gets a new-chat event. Every other member gets an update with their
            // own view, and the caller also gets an ACK.
            UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(chat.getMember(), chat.getId());
            ClientSession newChatMember = ClientRegistry.getInstance().get(chat.getMember());

            if (newChatMember != null) {
                newChatMember.getClient().call(SFU_CALLBACK_STRING, new SFUUserNewChatEvent(chatInfo));
            }

            for (String m : chatInfo.getMembers()) {

                if (m.equals(chat.getMember())) {
                    continue;
                }

                UserSpecificChatInfo c = ISFUStorage.instance.getChatInfo(m, chat.getId());
                SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(c);
                if (m.equals(this.user.getId())) {
                    event.setInternalMessageId(chat.getInternalMessageId());
                }

                ClientSession cs = ClientRegistry.getInstance().get(m);
                if (cs != null) {
                    cs.getClient().call(SFU_CALLBACK_STRING, event);
                }
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.ADD_MEMBER_TO_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
            return;
        }

        client.call(SFU_CALLBACK_STRING, new ACKEvent(null, chat.getInternalMessageId()));
    }

    public void removeMemberFromChat(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.REMOVE_MEMBER_FROM_CHAT, chat, chat.getInternalMessageId())) {
            return;
        }

        try {

            // Removing yourself is always allowed. Removing someone else needs ownership, unless
            // the chat is a channel whose type is not PRIVATE.
            if (!this.user.getId().equals(chat.getMember())) { // Allow self removal from chats

                UserSpecificChatInfo userSpecificChatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());

                if (!this.user.getId().equals(userSpecificChatInfo.getOwner())) {

                    if (!userSpecificChatInfo.isChannel() || ChannelType.PRIVATE.equals(userSpecificChatInfo.getChannelType())) {
                        notifyOperationFailed(client, "", OperationType.REMOVE_MEMBER_FROM_CHAT, "Only owner can remove other users from chat", chat, chat.getInternalMessageId());
                        return;
                    }
                }
            }

            ISFUStorage.instance.removeMemberFromChat(chat.getId(), chat.getMember());

            // The removed user is sent an event holding only the chat id with both flags false.
            UserSpecificChatInfo chatInfo = new UserSpecificChatInfo(chat.getId(), false, false);
            ClientSession oldChatMember = ClientRegistry.getInstance().get(chat.getMember());

            if (oldChatMember != null) {
                oldChatMember.getClient().call(SFU_CALLBACK_STRING, new SFUUserChatDeletedEvent(chatInfo));
            }

            // The remaining members get updates, and there is no separate ACK. The caller's own
            // update carries the internal id only if the caller is still a member.
            for (String m : ISFUStorage.instance.getChat(chat.getId()).getMembers()) {

                UserSpecificChatInfo c = ISFUStorage.instance.getChatInfo(m, chat.getId());
                SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(c);
                if (m.equals(this.user.getId())) {
                    event.setInternalMessageId(chat.getInternalMessageId());
                }

                ClientSession cs = ClientRegistry.getInstance().get(m);
                if (cs != null) {
                    cs.getClient().call(SFU_CALLBACK_STRING, event);
                }
            }

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_MEMBER_FROM_CHAT, e.getMessage(), chat, chat.getInternalMessageId());
            return;
        }
    }

    /**
     * The favourite flag is per user. Only the caller's chat info changes and only the caller is
     * notified.
     */
    public void addChatToFavourites(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.ADD_CHAT_TO_FAVOURITES, chat, chat.getInternalMessageId())) {
            return;
        }

        try {
            UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());
            chatInfo.setFavourite(true);

            ISFUStorage.instance.updateChatInfo(this.user.getId(), chat.getId(), chatInfo);

            SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(chatInfo);
            event.setInternalMessageId(chat.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);

        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.ADD_CHAT_TO_FAVOURITES, e.getMessage(), chat, chat.getInternalMessageId());
        }

    }

    /**
     * Mirror of addChatToFavourites with the flag cleared.
     */
    public void removeChatFromFavourites(IClient client, Chat chat) {

        if (!handleAAA(client, this.user, OperationType.REMOVE_CHAT_FROM_FAVOURITES, chat, chat.getInternalMessageId())) {
            return;
        }

        try {
            UserSpecificChatInfo chatInfo = ISFUStorage.instance.getChatInfo(this.user.getId(), chat.getId());
            chatInfo.setFavourite(false);

            ISFUStorage.instance.updateChatInfo(this.user.getId(), chat.getId(), chatInfo);

            SFUUserUpdateChatEvent event = new SFUUserUpdateChatEvent(chatInfo);
            event.setInternalMessageId(chat.getInternalMessageId());

            client.call(SFU_CALLBACK_STRING, event);
        } catch (Exception e) {
            notifyOperationFailed(client, "", OperationType.REMOVE_CHAT_FROM_FAVOURITES, e.getMessage(), chat, chat.getInternalMessageId());
        }
    }

    /**
     * Authentication and authorisation process before handling user's request
     * @param user current user
     * @param operationType type of managing action
     * @param data incoming command object
     * @param internalMessageId messageID from incoming message
     */
    private boolean handleAAA(IClient client, User user, OperationType operationType, Object data, String internalMessageId) {
        // Returns true when the operation is allowed. Otherwise it sends a failure carrying the
        // denial message and returns false, and callers stop at once.
        try {
            AccessManager.getInstance().authorize(user, operationType);
            return true;
        } catch (AuthorizationException authException) {
            notifyOperationFailed(client, "", operationType, authException.getMessage(), data, internalMessageId);
            return false;
        }

    }

    /**
     * Default disconnect, close media session and hand over task to release resources
     * @param reason for disconnect
     */
    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {

        if (this.user != null) {
            ClientRegistry.getInstance().unregister(this.user.getId());
        }

        if (this.mediaSession != null) {
            this.mediaSession.close();
            this.mediaSession = null;
        }

        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient != null) {
            if (ASYNC_DISCONNECT) {
                return disconnectAsync(wcsClient, reason);
            } else {
                return disconnectSync(wcsClient, reason);
            }
        }
        return CompletableFuture.completedFuture(false);
    }

    private CompletableFuture<Boolean> disconnectAsync(WCSClient wcsClient, String reason) {
        // Blocks a disconnectExecutor thread on the synchronous teardown. Any exception comes back
        // wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return disconnectSync(wcsClient, reason).get();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, disconnectExecutor);
    }

    /**
     * Closes the user's log context, removes and closes a media client, and reports DISCONNECTED
     * to the manager API without waiting. A keep-alive client then has its WebSocket channel
     * dropped and keeps its session; any other client is released.
     */
    private CompletableFuture<Boolean> disconnectSync(WCSClient client, String reason) {
        mLog.info("Disconnect client: " + client);

        if (logFacility != null) {
            logFacility.close();
        }

        if (client != null) {
            if (client instanceof MediaWCSClient) {
                WCSClients.getInstance().remove(client.getClient().getClientId());
                MediaWCSClient mediaWCSClient = (MediaWCSClient) client;
                mediaWCSClient.close();
            }
            IClient rawClient = client.getClient();
            Status status = new Status();
            status.setAppKey(rawClient.getAppKey());
            status.setSessionId(rawClient.getClientId());
            status.setStatus(ConnectionStatus.DISCONNECTED.toString());
            ManagerApiConnection.instance().notifyApiAsync(
                    rawClient.getRestClientConfig(), "ConnectionStatusEvent", status, false);

            if (client.getClientConfig().isKeepAlive()) {
                if (rawClient instanceof WSClient) {
                    WSClients.getInstance().removeClient(((WSClient)rawClient).getChannel());
                }
                client.disconnectForKeepAlive(reason);
            } else {
                client.release();
            }
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.completedFuture(false);
    }


    /**
     * Handles a pong reply from a WebSocket or RTMFP client
     */
    public void pong(IClient client, CallArguments arguments) {
        // A WebSocket pong goes to WSClients by channel. An RTMFP pong clears the pending ping
        // flag on its session, and an unknown session is only logged.
        if (client instanceof WSClient) {
            WSClients.getInstance().handlePong(((WSClient)client).getChannel());
        } else if (client instanceof RtmfpClient) {
            int sessionId = ((RtmfpClient) client).getSessionId();
            RtmfpSession session = RtmfpSessionManager.getInstance().getSession(sessionId);
            if (session != null) {
                session.setPingPending(false);
            } else {
                mLog.warn("Session not found with id " + sessionId + " for pong");
            }
        }
    }
}
