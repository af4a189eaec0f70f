/*
 * Checks how Chat.calculateState turns each recipient's message status into one combined delivery
 * and read state. The cases use one- and two-recipient maps, cleared between cases.
 */
package com.norvanix.sfu.storage.test;

import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.MessageStatus;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class ChatDeliveryStateTest {

    private static final String BOB_EMAIL = "bob@users.example";
    private static final String ALICE_EMAIL = "alice@users.example";

    @Test
    public void testDeliveryStateCalculation() {
        Chat chat = new Chat();
        Map<String, MessageStatus> messageStatusHashMap = new HashMap<>();

        //full read
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.READ);
        // A single READ counts as full delivery as well as full read.
        Assert.assertEquals(SFUMessageState.FULL_DELIVERY_FULL_READ, chat.calculateState(messageStatusHashMap));
        messageStatusHashMap.clear();

        //one pending
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.PENDING);
        // A single PENDING status yields neither delivery nor read.
        Assert.assertEquals(SFUMessageState.NO_DELIVERY_NO_READ, chat.calculateState(messageStatusHashMap));
        messageStatusHashMap.clear();

        //one delivered
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.DELIVERED);
        Assert.assertEquals(SFUMessageState.FULL_DELIVERY_NO_READ, chat.calculateState(messageStatusHashMap));
        messageStatusHashMap.clear();

        //two participants partially delivered
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.PENDING);
        messageStatusHashMap.put(ALICE_EMAIL, MessageStatus.DELIVERED);
        // One PENDING and one DELIVERED recipient give partial delivery and no read.
        Assert.assertEquals(SFUMessageState.PARTIAL_DELIVERY_NO_READ, chat.calculateState(messageStatusHashMap));
        messageStatusHashMap.clear();
        //two participants partially read
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.PENDING);
        messageStatusHashMap.put(ALICE_EMAIL, MessageStatus.READ);
        // READ also counts toward delivery, so PENDING plus READ gives partial delivery and
        // partial read.
        Assert.assertEquals(SFUMessageState.PARTIAL_DELIVERY_PARTIAL_READ, chat.calculateState(messageStatusHashMap));
        messageStatusHashMap.clear();

        //two participants delivered read
        messageStatusHashMap.put(BOB_EMAIL, MessageStatus.DELIVERED);
        messageStatusHashMap.put(ALICE_EMAIL, MessageStatus.READ);
        // With DELIVERED plus READ, every recipient has the message, so delivery is full, while
        // only one of the two has read it.
        Assert.assertEquals(SFUMessageState.FULL_DELIVERY_PARTIAL_READ, chat.calculateState(messageStatusHashMap));

    }
}
