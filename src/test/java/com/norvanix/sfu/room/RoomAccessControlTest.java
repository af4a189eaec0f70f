package com.norvanix.sfu.room;

import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.handler.data.WaitingRoomSubscribe;
import com.norvanix.sfu.room.access.AuthorizationCallback;
import com.norvanix.sfu.room.access.RoomAccessControl;
import com.norvanix.sfu.room.access.RoomAccessManager;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.JoinedEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.RoleAssignedEvent;
import com.norvanix.sfu.room.event.SFUWaitingListEvent;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.session.EventChannel;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.token.TokenNotFoundException;
import com.norvanix.sfu.token.TokenStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The waiting room, roles and the invite token of a room, with the room's owner approving.
 */
public class RoomAccessControlTest {
    private static final String ROOM = "waiting";
    private final List<Boolean> decisions = new ArrayList<>();
    private Room room;
    private RoomAccessControl access;
    private TestParticipant owner;

    @Before
    public void ownerCreatesTheRoom() throws Exception {
        owner = new TestParticipant("owner");
        room = RoomManager.getInstance().createRoom(owner, ROOM, "1234", null);
        owner.stable();
        access = RoomAccessManager.getInstance().create(room);
        access.assignRole(owner, Role.OWNER);
    }

    @After
    public void destroy() {
        RoomAccessManager.getInstance().remove(ROOM);
        RoomManager.getInstance().destroyRoom(ROOM);
    }

    /** As the handler does: an approved participant joins the room, a rejected one is closed. */
    private AuthorizationCallback decide(TestParticipant p) {
        return (authorized, r) -> {
            decisions.add(authorized);
            try {
                if (authorized) {
                    RoomManager.getInstance().createRoom(p, r.getName(), r.getPin(), null);
                } else {
                    p.close();
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    private static <T> T last(List<T> events) {
        return events.get(events.size() - 1);
    }

    @Test
    public void approvedParticipantEntersWithItsTracks() {
        TestParticipant bob = new TestParticipant("bob");
        bob.publish(TrackKind.VIDEO);
        bob.stable();
        access.requestJoin(bob, decide(bob));
        Assert.assertEquals(Role.PARTICIPANT, access.getRole(bob));
        Assert.assertEquals(Set.of(new SFUUser("bob@users", "bob")), last(owner.events(SFUWaitingListEvent.class)).getUsers());

        WaitingRoomSubscribe subscribe = new WaitingRoomSubscribe();
        subscribe.setNickname("bob");
        subscribe.setInternalMessageId("s1");
        access.subscribeTracks(owner, subscribe);
        AddTracksEvent preview = owner.events(AddTracksEvent.class).get(0);
        Assert.assertTrue(preview.getInfo().isLocked());
        Assert.assertEquals("s1", preview.getInternalMessageId());
        bob.publish(TrackKind.AUDIO);
        access.unsubscribeTracks(owner, subscribe);
        Assert.assertEquals(1, owner.events(RemoveTracksEvent.class).get(0).getInfo().getTracks().size());
        access.subscribeTracks(owner, subscribe);
        access.assignRole(new TestParticipant("gone") {
            @Override
            public EventChannel getEventChannel() {
                return event -> {
                    if (event instanceof SFUWaitingListEvent) {
                        throw new IllegalStateException("connection lost");
                    }
                };
            }
        }, Role.ADMIN);

        Assert.assertFalse(access.approveParticipant("nobody"));
        Assert.assertTrue(access.approveParticipant("bob@users"));
        Assert.assertEquals(List.of(true), decisions);
        RemoveTracksEvent removed = last(owner.events(RemoveTracksEvent.class));
        Assert.assertTrue(removed.getInfo().isLocked());
        Assert.assertEquals(2, removed.getInfo().getTracks().size());
        Assert.assertTrue(last(owner.events(SFUWaitingListEvent.class)).getUsers().isEmpty());
        Assert.assertEquals("bob", last(owner.events(JoinedEvent.class)).getName());
        AddTracksEvent forwarded = last(owner.events(AddTracksEvent.class));
        Assert.assertFalse(forwarded.getInfo().isLocked());
        Assert.assertEquals("bob", forwarded.getInfo().getNickName());
        Assert.assertSame(bob, room.getParticipant("bob"));
    }

    @Test
    public void rejectedOrClosedParticipantLeavesTheListAndOnlyModeratorsSeeIt() throws Exception {
        TestParticipant admin = RoomImplTest.join(room, "admin");
        access.assignRole(admin, Role.ADMIN);
        Assert.assertEquals(Role.ADMIN, last(admin.events(RoleAssignedEvent.class)).getRole());
        TestParticipant carol = new TestParticipant("carol");
        carol.stable();
        access.requestJoin(carol, (authorized, r) -> decisions.add(authorized));
        Assert.assertEquals(1, admin.events(SFUWaitingListEvent.class).size());
        access.assignRole(admin, Role.PARTICIPANT);
        TestParticipant erin = new TestParticipant("erin");
        access.requestJoin(erin, decide(erin));

        access.rejectParticipant("carol@users");
        access.rejectParticipant("carol@users");
        Assert.assertEquals(List.of(false), decisions);
        Assert.assertEquals(Set.of(new SFUUser("erin@users", "erin")), last(owner.events(SFUWaitingListEvent.class)).getUsers());
        erin.close();
        Assert.assertTrue(access.isWaitingListEmpty());
        Assert.assertTrue(last(owner.events(SFUWaitingListEvent.class)).getUsers().isEmpty());
        Assert.assertEquals(1, admin.events(SFUWaitingListEvent.class).size());

        Assert.assertTrue(access.setWaitingRoomEnabled(false));
        TestParticipant dave = new TestParticipant("dave");
        dave.publish(TrackKind.APPLICATION);
        dave.stable();
        access.requestJoin(dave, decide(dave));
        Assert.assertEquals(List.of(false, true), decisions);
        Assert.assertEquals(3, room.getParticipantCount());
    }

    @Test
    public void closingRejectsThePendingAndDropsTheToken() throws Exception {
        String token = access.getRoomId();
        Assert.assertEquals(ROOM, TokenStore.getInstance().resolve(token));
        TestParticipant eve = new TestParticipant("eve");
        access.requestJoin(eve, decide(eve));
        RoomAccessManager.getInstance().remove(ROOM);
        Assert.assertEquals(List.of(false), decisions);
        Assert.assertTrue(eve.isClosed());
        Assert.assertNull(RoomAccessManager.getInstance().get(ROOM));
        try {
            TokenStore.getInstance().resolve(token);
            Assert.fail("token still resolves");
        } catch (TokenNotFoundException expected) {
        }
    }
}
