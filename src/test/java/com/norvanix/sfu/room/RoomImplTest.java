/*
 * Drives RoomImpl through TestParticipant, which plays each client: the tests join participants,
 * take them through publishing and STABLE, and check the events each was sent on its event channel
 * or data channel. A room built by room(...) records the nicknames it reports as left. join(...)
 * keeps the order join, publish, stable that every announced participant goes through. Assertions
 * read event lists by index, so they rely on the order in which the room emits events, with a
 * participant's own JoinedEvent first.
 */
package com.norvanix.sfu.room;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.room.event.AddTracksEvent;
import com.norvanix.sfu.room.event.ACKEvent;
import com.norvanix.sfu.room.event.ControlMessageEvent;
import com.norvanix.sfu.room.event.DetachedEvent;
import com.norvanix.sfu.room.event.JoinedEvent;
import com.norvanix.sfu.room.event.LeftEvent;
import com.norvanix.sfu.room.event.MessageEvent;
import com.norvanix.sfu.room.event.MuteTracksEvent;
import com.norvanix.sfu.room.event.ParticipantListEvent;
import com.norvanix.sfu.room.event.RemoveTracksEvent;
import com.norvanix.sfu.room.event.TrackQualityStateEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.DataChannelMessage;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Joining, leaving and detaching, track forwarding, and the messages between the participants of a
 * room.
 */
public class RoomImplTest {
    /**
     * Filled from the room listener's left callback. JUnit makes a fresh instance for each test
     * method, so every test starts with it empty, which the exact List.of("alice") check in
     * detachKeepsTheSessionOpen needs.
     */
    private final List<String> left = new ArrayList<>();

    /**
     * Builds a room with the given pin (null for none) whose listener only records departures into
     * left; the joined and track callbacks do nothing.
     */
    private RoomImpl room(String pin) {
        RoomImpl room = new RoomImpl("room", pin);
        room.addListener(new RoomListener() {
            public void joined(Participant participant) {
            }

            public void left(Participant participant) {
                left.add(participant.getNickname());
            }

            public void addTracks(Participant participant, List<MediaTrack> tracks) {
            }

            public void removeTracks(Participant participant, List<MediaTrack> tracks) {
            }
        });
        return room;
    }

    /** Joins, then the client's offer brings its tracks and the connection gets stable. */
    static TestParticipant join(Room room, String nickname, TrackKind... kinds) throws RestrictedAccessException {
        TestParticipant p = new TestParticipant(nickname);
        // Passes the room's own pin, so it gets past the pin check, and tags the join with "join-"
        // plus the nickname, which comes back as the internal message id of the JoinedEvent.
        room.join(p, room.getPin(), "join-" + nickname);
        // Publishing fires onAddRemoteTracks while the state is still NEW; only the stable() that
        // follows fires onStable, which is where the tests expect the participant to be announced.
        p.publish(kinds);
        p.stable();
        return p;
    }

    @Test
    public void joinChecksPinAndNickname() throws Exception {
        RoomImpl room = room("1234");
        // With pin 1234, a missing pin and a wrong one are both refused with the same message.
        for (String pin : new String[]{null, "4321"}) {
            try {
                room.join(new TestParticipant("eve"), pin, null);
                Assert.fail("joined with pin " + pin);
            } catch (RestrictedAccessException e) {
                Assert.assertEquals("Wrong pin", e.getMessage());
            }
        }
        TestParticipant alice = join(room, "alice");
        Assert.assertEquals("join-alice", alice.events(JoinedEvent.class).get(0).getInternalMessageId());
        // A taken nickname is refused even with the right pin, and none of the failed attempts
        // changes the count of one.
        try {
            room.join(new TestParticipant("alice"), "1234", null);
            Assert.fail("joined with a taken nickname");
        } catch (RestrictedAccessException e) {
            Assert.assertEquals("Nickname unavailable", e.getMessage());
        }
        Assert.assertEquals(1, room.getParticipantCount());
        // With a null pin the room admits a join whose pin is also null, since join passes
        // room.getPin().
        join(room(null), "bob");
    }

    @Test
    public void tracksAreForwardedAndLeavingIsTold() throws Exception {
        RoomImpl room = room(null);
        TestParticipant alice = join(room, "alice", TrackKind.AUDIO, TrackKind.VIDEO);
        TestParticipant bob = join(room, "bob", TrackKind.VIDEO);
        // Index 1: alice's first JoinedEvent is her own, and the second announces bob.
        Assert.assertEquals("bob", alice.events(JoinedEvent.class).get(1).getName());
        // The list bob receives holds the participants already present, not bob himself.
        Assert.assertEquals(List.of("alice"), bob.events(ParticipantListEvent.class).get(0).getParticipants());
        AddTracksEvent toBob = bob.events(AddTracksEvent.class).get(0);
        Assert.assertEquals("alice", toBob.getInfo().getNickName());
        Assert.assertEquals(2, toBob.getInfo().getTracks().size());
        Assert.assertEquals("bob", alice.events(AddTracksEvent.class).get(0).getInfo().getNickName());
        // Bob's one published video plus copies of alice's audio and video: 1 + 2 = 3.
        Assert.assertEquals(3, bob.getTracks().size());
        // The registry is keyed by the session id, the UUID that getId returns.
        Assert.assertEquals(2, room.getTrackRegistry().getTracksByPin().get(alice.getId()).size());

        // Closing alice's session fires onClose. Bob is then expected to lose her two copied
        // tracks and be told she left, keeping only his own track.
        alice.close();
        Assert.assertEquals(2, bob.events(RemoveTracksEvent.class).get(0).getInfo().getTracks().size());
        Assert.assertEquals("alice", bob.events(LeftEvent.class).get(0).getName());
        Assert.assertEquals(1, bob.getTracks().size());

        // Leaving with a message id sends bob his own LeftEvent carrying that id and closes his
        // session, after which the room holds nobody.
        room.leave(bob, "bye");
        Assert.assertEquals("bye", bob.events(LeftEvent.class).get(1).getInternalMessageId());
        Assert.assertTrue(bob.isClosed());
        Assert.assertTrue(room.isVacant());
        Assert.assertTrue(left.containsAll(List.of("alice", "bob")));
    }

    @Test
    public void joinerWithOnlyADataChannelIsAnnouncedWhenStable() throws Exception {
        RoomImpl room = room(null);
        TestParticipant alice = join(room, "alice", TrackKind.VIDEO);
        // Bob's pending tracks hold only an application track from the start, with no audio or
        // video, and his state stays NEW until stable().
        TestParticipant bob = new TestParticipant("bob") {
            @Override
            public List<MediaTrack> getPendingTracks() {
                return List.of(new MediaTrack("data", "0", TrackKind.APPLICATION, MediaDirection.sendrecv));
            }
        };
        room.join(bob, null, null);
        // Bob is not announced on join even though his pending tracks are already available; the
        // announcement waits for onStable.
        Assert.assertTrue(bob.events(JoinedEvent.class).isEmpty());
        bob.stable();
        Assert.assertEquals("bob", alice.events(JoinedEvent.class).get(1).getName());
        Assert.assertEquals("alice", bob.events(AddTracksEvent.class).get(0).getInfo().getNickName());
    }

    @Test
    public void detachKeepsTheSessionOpen() throws Exception {
        RoomImpl room = room(null);
        TestParticipant alice = join(room, "alice", TrackKind.VIDEO);
        TestParticipant bob = join(room, "bob");
        // Detaching sends alice a DetachedEvent but leaves her session open. Bob sees her tracks
        // removed and her departure just as for a close.
        room.removeParticipant(alice);
        Assert.assertEquals("alice", alice.events(DetachedEvent.class).get(0).getName());
        Assert.assertFalse(alice.isClosed());
        Assert.assertEquals(1, bob.events(RemoveTracksEvent.class).size());
        Assert.assertEquals("alice", bob.events(LeftEvent.class).get(0).getName());
        Assert.assertNull(room.getParticipant("alice"));
        Assert.assertEquals(List.of("alice"), left);
        // Closing afterwards adds no second LeftEvent for bob, so the room no longer reacts to
        // this session.
        alice.close();
        Assert.assertEquals(1, bob.events(LeftEvent.class).size());
    }

    @Test
    public void messagesGoToOneOrAll() throws Exception {
        RoomImpl room = room(null);
        TestParticipant alice = join(room, "alice");
        TestParticipant bob = join(room, "bob");
        TestParticipant carol = join(room, "carol");

        // A data channel message is relayed to every other participant with the sender as from,
        // and the sender gets an ACK carrying its message id, all on data channels.
        alice.send(new DataChannelMessage("m1", "hello", true));
        MessageEvent relayed = (MessageEvent) bob.data.get(0);
        Assert.assertEquals("alice", relayed.getMessage().getFrom());
        Assert.assertEquals("hello", relayed.getMessage().getPayload());
        Assert.assertEquals(1, carol.data.size());
        Assert.assertEquals("m1", ((ACKEvent) alice.data.get(0)).getInternalMessageId());

        // A control message addressed by nickname reaches only that participant, as an event on
        // its event channel; deliver returns false when the nickname is unknown.
        ControlMessage message = new ControlMessage();
        message.setTo("bob");
        Assert.assertTrue(room.deliver(alice, message));
        Assert.assertEquals(1, bob.events(ControlMessageEvent.class).size());
        Assert.assertTrue(carol.events(ControlMessageEvent.class).isEmpty());
        message.setTo("nobody");
        Assert.assertFalse(room.deliver(alice, message));
        // With broadcast set the unknown target no longer matters. The message goes on the data
        // channels of all the others, so bob and carol each hold two data events while alice keeps
        // only her ACK.
        message.setBroadcast(true);
        Assert.assertTrue(room.deliver(alice, message));
        Assert.assertTrue(bob.data.get(1) instanceof ControlMessageEvent);
        Assert.assertEquals(2, carol.data.size());
        Assert.assertEquals(1, alice.data.size());
    }

    @Test
    public void subscriberChoosesTheLayerAndMuteReachesEveryCopy() throws Exception {
        RoomImpl room = room(null);
        // Alice joins and publishes by hand so her video can be made simulcast with layers h and l
        // before stable() lets the room forward it.
        TestParticipant alice = new TestParticipant("alice");
        room.join(alice, null, null);
        MediaTrack video = alice.publish(TrackKind.VIDEO).get(0);
        video.setSimulcast(true);
        video.setSimulcastLayers(List.of("h", "l"));
        alice.stable();
        TestParticipant bob = join(room, "bob");
        MediaTrack copy = bob.getTracks().get(0);
        // Bob's copy starts at the first listed layer.
        Assert.assertEquals("h", copy.getQuality());
        Assert.assertEquals(2, bob.events(TrackQualityStateEvent.class).get(0).getInfo().getTracks().size());

        // The layer is chosen by the source track's id, which the copy shares; an unknown id
        // returns false.
        Assert.assertTrue(room.changeQuality(bob, video.getId(), "l", "0"));
        Assert.assertEquals("l", copy.getQuality());
        Assert.assertFalse(room.changeQuality(bob, "unknown", "l", null));

        // Bob mutes alice's track through the room. Both the source and bob's copy become mute,
        // and alice, the publisher, receives a MuteTracksEvent naming herself with the muted
        // track.
        room.muteTrack(bob, video.getId(), true);
        Assert.assertTrue(video.isMute() && copy.isMute());
        MuteTracksEvent muted = alice.events(MuteTracksEvent.class).get(0);
        Assert.assertEquals("alice", muted.getInfo().getNickName());
        Assert.assertTrue(muted.getInfo().getTracks().iterator().next().isMute());
    }
}
