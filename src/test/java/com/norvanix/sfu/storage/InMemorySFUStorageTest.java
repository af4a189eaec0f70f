/*
 * Checks InMemorySFUStorage through the ISFUStorage interface: contact confirmation and
 * favourites, channel send policies and membership, and how read and unread marks change a
 * message's state and a member's last read message. Each test works on the fresh storage instance
 * JUnit gives it, so ids can repeat across tests.
 */
package com.norvanix.sfu.storage;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.Message;
import com.norvanix.sfu.storage.chat.MessageStatus;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;
import com.norvanix.sfu.storage.contacts.Contact;
import com.norvanix.sfu.storage.contacts.ContactInvite;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The storage rules that the chat and contact requests rest on.
 */
public class InMemorySFUStorageTest {

    private final ISFUStorage storage = new InMemorySFUStorage();

    @Test
    public void contactIsConfirmedOnlyByItsOwnInvite() {
        // The contact entries on both sides share the one invite from a to b.
        ContactInvite invite = new ContactInvite("a", "b", "i1");
        storage.addContact("a", new Contact("b", false, invite));
        storage.addContact("b", new Contact("a", false, invite));
        // An unconfirmed contact cannot be made a favourite.
        Assert.assertFalse(storage.addContactToFavourites("a", "b"));
        try {
            // Same id i1 but with the roles swapped: the storage rejects it, so only the exact
            // invite confirms.
            storage.confirmContact(new ContactInvite("b", "a", "i1"));
            Assert.fail("the invitee's reversed invite confirmed it");
        } catch (IllegalArgumentException expected) {
        }
        storage.confirmContact(invite);
        // Confirming updates b's entry for a, and the favourite can then be set on a's entry for
        // b.
        Assert.assertTrue(storage.getContacts("b").get("a").isConfirmed());
        Assert.assertTrue(storage.addContactToFavourites("a", "b"));
        Assert.assertTrue(storage.getContacts("a").get("b").isFavourite());
    }

    @Test
    public void channelSendPolicyAndMembers() {
        // A public channel with the OWNER policy, whose fourth argument is a, and a private chat
        // with no send policy; only the first is counted among public channels.
        storage.createChat(new Chat("ch", "news", false, "a", true, ChannelType.PUBLIC, ChannelSendPolicy.OWNER, null));
        storage.createChat(new Chat("p", "team", false, "a", true, ChannelType.PRIVATE, null, null));
        storage.addMembersToChat("ch", Arrays.asList("a", "b", "c"));
        Assert.assertTrue(storage.getChat("ch").allowedToSend("a"));
        Assert.assertFalse(storage.getChat("ch").allowedToSend("b"));
        // Under PERMISSION_LIST only members added to the list may send, so b can and c cannot.
        storage.setChatSendPolicy("ch", ChannelSendPolicy.PERMISSION_LIST);
        storage.addChannelSendPermissionListMember("ch", "b");
        Assert.assertTrue(storage.getChat("ch").allowedToSend("b"));
        Assert.assertFalse(storage.getChat("ch").allowedToSend("c"));
        // Even under EVERYONE a removed member cannot send, and c's chat info and chat list are
        // gone.
        storage.setChatSendPolicy("ch", ChannelSendPolicy.EVERYONE);
        storage.removeMemberFromChat("ch", "c");
        Assert.assertFalse(storage.getChat("ch").allowedToSend("c"));
        Assert.assertNull(storage.getChatInfo("c", "ch"));
        Assert.assertTrue(storage.getChats("c").isEmpty());
        Assert.assertEquals(1, storage.getPublicChannels().size());
    }

    @Test
    public void readAndUnreadChangeStateAndLastRead() {
        storage.createChat(new Chat("c", "", true, "a"));
        storage.addMembersToChat("c", Arrays.asList("a", "b", "c"));
        // Message m from a starts with nothing delivered or read.
        storage.addMessage("c", new Message("m", 1, 0, "a", SFUMessageState.NO_DELIVERY_NO_READ, "hi", null));
        Map<String, MessageStatus> statuses = new HashMap<>();
        statuses.put("b", MessageStatus.DELIVERED);
        statuses.put("c", MessageStatus.PENDING);
        // b is DELIVERED and c PENDING, which leads to the PARTIAL states below.
        Assert.assertTrue(storage.updateImMessageStatusBulk("m", "c", statuses));
        // The sender a cannot mark its own message read.
        Assert.assertFalse(storage.markMessageRead("m", "c", "a"));
        Assert.assertTrue(storage.markMessageRead("m", "c", "b"));
        // b has read and c is still pending, so the state is partial delivery with partial read,
        // and b's last read message becomes m.
        Assert.assertEquals(SFUMessageState.PARTIAL_DELIVERY_PARTIAL_READ, storage.getMessageState("m", "c"));
        Assert.assertEquals("m", storage.getChatInfo("b", "c").getLastReadMessageId());
        // Unread undoes both: the read part returns to NO_READ and b's last read message is
        // cleared to null.
        Assert.assertTrue(storage.markMessageUnread("m", "c", "b"));
        Assert.assertEquals(SFUMessageState.PARTIAL_DELIVERY_NO_READ, storage.getMessageState("m", "c"));
        Assert.assertNull(storage.getChatInfo("b", "c").getLastReadMessageId());
    }
}
