/*
 * Tests the path search on a freshly loaded standard card. Each test types paths, connects them
 * into a coil word that starts from the card's clear state, and checks the bits of word 0, the
 * refusals and the counts gathered in Stats. Typed paths become channel arrays through one helper
 * and are then connected, reconnected or disconnected through Connections.connectMode.
 * Connections.reset over both channel maps lets a test start a new scenario. A refused connect
 * must also leave word 0 unchanged.
 */
package ex.switchx.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.switchx.SampleCard;
import ex.switchx.path.Connections.ConnectMode;
import ex.switchx.path.Connections.Path;
import ex.switchx.path.Connections.Stats;
import ex.util.IntegerBitSet;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The path rules of the Path dialog, on the standard card: K1 IN->BUS (bit 0), K2 OUT->BUS (bit 1),
 * MUX BUS->CH1..CH4 (bits 8-11), DPDT K3 HI/LO->A_*(NC)/B_*(NO) (bit 2); clear word 0x30000 (attenuator). */
class ConnectionsTest
{
    private static final int CLEAR = 0x30000;
    private SampleCard card;
    private IntegerBitSet coils;
    /**
     * Shared by every connect in a test, so its counts add up over the whole test; JUnit builds a
     * fresh instance, and so a fresh Stats, for each test method.
     */
    private final Stats stats = new Stats();

    @BeforeEach
    void loadTheStandardCard() throws Exception
    {
        card = new SampleCard("standard");
        // The coils start at the card's clear state, which is why every expected word is CLEAR
        // with the relay bits OR'ed in.
        coils = new IntegerBitSet(card.clearBitSet);
    }

    /** A typed path, looked up as ControlPanel.doConnect does (base channels, then multiwire ones). */
    private Path path(String typed)
    {
        // Splits on "->", "," or a whitespace-bounded "to", so "IN to CH1" and "IN->CH1" give the
        // same names.
        String[] names = ex.util.Arrays.parseList(typed, "\\s*(->|,|\\sto\\s)\\s*");
        Channel[] channels = new Channel[names.length];
        for (int i = 0; i < names.length; i++) {
            Channel channel = card.baseChannels.get(names[i]);
            // A name missing from both maps leaves a null entry in the path.
            channels[i] = channel != null ? channel : card.metaChannels.get(names[i]);
        }
        return new Path(channels);
    }

    private Path connect(String typed) throws ConnectionException
    {
        Path path = path(typed);
        // The path is returned so a test can later reconnect or disconnect exactly the relays it
        // took.
        Connections.connectMode(coils, path, ConnectMode.CONNECT, stats);
        return path;
    }

    private void refused(String typed)
    {
        int before = coils.getValue(0);
        // A refused path must throw and must not have moved any coil on the way, which the word-0
        // comparison below checks.
        assertThrows(ConnectionException.class, () -> connect(typed), typed);
        assertEquals(before, coils.getValue(0), typed + " left the coils alone");
    }

    @Test
    void typedPathIsFoundThroughTheBusAndReconnectAndDisconnectDriveItsCoils() throws Exception
    {
        Path path = connect("IN->CH1");
        // 0x101 is bit 0 (K1) plus bit 8 (MUX to CH1).
        assertEquals(CLEAR | 0x101, coils.getValue(0), "K1 thrown to NO, MUX throw 1");
        assertTrue(Connections.showPathInfo(new Path[] { path }).contains("IN->BUS,\nBUS->CH1"));

        coils.clear(8); // MUX opened by a click on the relay
        // Reconnect sets the path's relays again, here putting bit 8 back.
        Connections.connectMode(coils, path, ConnectMode.RECONNECT, null);
        assertEquals(CLEAR | 0x101, coils.getValue(0));

        Connections.connectMode(coils, path, ConnectMode.DISCONNECT, null);
        assertEquals(CLEAR, coils.getValue(0));
        connect("IN->CH2");
        // 0x201 is K1 plus bit 9, the MUX throw to CH2.
        assertEquals(CLEAR | 0x201, coils.getValue(0), "the relays are free again");
    }

    @Test
    void establishedPathHoldsItsRelaysAndChannelsUntilReset() throws Exception
    {
        connect("IN->CH1");
        refused("IN->CH2");  // K1 and MUX are held
        refused("OUT->CH2"); // would pass through BUS
        refused("IN->HI");   // no route at all
        // Four searches, one per connect attempt; only the first one found a path.
        assertTrue(stats.toString().contains("<th>Searches</th><td>4</td>"));
        assertTrue(stats.toString().contains("<th>Finds</th><td>1</td>"));
        Channel bus = card.baseChannels.get("BUS");
        List<Connection> wired = List.of(bus.getConnections());
        bus.removeConnection(wired.get(0));

        // Both maps are reset, since paths can run through multiwire channels as well as base
        // ones.
        Connections.reset(card.baseChannels.values()); // the Reset job without a reset state
        Connections.reset(card.metaChannels.values());
        assertEquals(wired, List.of(bus.getConnections()), "the bus has its connections back");
        connect("IN->CH2");
    }

    @Test
    void pathMayEndOnAChannelInUseButNotPassThroughIt() throws Exception
    {
        connect("OUT->BUS");
        refused("IN->CH1");
        refused("IN->BUS->CH1");
        connect("IN->BUS");
        // 0x3 is K1 (bit 0) and K2 (bit 1), both on the bus.
        assertEquals(CLEAR | 0x3, coils.getValue(0));
    }

    @Test
    void channelListIsFollowedHopByHop() throws Exception
    {
        connect("IN->BUS->CH2");
        assertEquals(CLEAR | 0x201, coils.getValue(0));
        // The first path still holds K1, MUX and BUS, so this one cannot be routed.
        refused("OUT->CH1->BUS");
    }

    @Test
    void bothPolesOfTheDpdtMoveTogether() throws Exception
    {
        // K3 starts thrown to NO, so the pair-A connect has to clear bit 2.
        coils.set(2);
        Path pairA = connect("DMM->PAIR_A");
        assertEquals(CLEAR, coils.getValue(0), "K3 back to NC for both wires");
        refused("LO->B_LO");
        Connections.connectMode(coils, pairA, ConnectMode.DISCONNECT, null);

        connect("DMM->PAIR_B");
        // 0x4 is bit 2, K3 thrown to NO for pair B.
        assertEquals(CLEAR | 0x4, coils.getValue(0));
        Connections.reset(card.baseChannels.values());
        Connections.reset(card.metaChannels.values());

        connect("HI->A_HI"); // one pole reserves the other pole of the same coil
        refused("LO->A_LO");
    }

    @Test
    void discoverFindsTheExternalChannelsEachChannelReaches() throws Exception
    {
        Set<Channel> external = new LinkedHashSet<>(); // as ControlPanel.doDiscoverPaths
        for (Channel channel : card.metaChannels.values()) {
            if (channel.isExternal()) {
                external.add(channel);
            }
        }
        for (Channel channel : card.baseChannels.values()) {
            if (channel.isExternal()) {
                external.add(channel);
            }
        }
        assertEquals(Set.of("DMM", "PAIR_A", "PAIR_B", "IN", "OUT", "CH1", "CH2", "HI", "LO",
                "A_HI", "A_LO", "B_HI", "B_LO"), names(external));

        // HI is not reached from IN, matching the refusal of IN->HI in the other tests, and BUS is
        // not external.
        assertEquals(Set.of("OUT", "CH1", "CH2"), found(card.baseChannels.get("IN"), external));
        assertEquals(Set.of("PAIR_A", "PAIR_B"), found(card.metaChannels.get("DMM"), external));
    }

    private Set<String> found(Channel start, Set<Channel> ends) throws ConnectionException
    {
        Set<Channel> others = new LinkedHashSet<>(ends);
        // The start is removed so it is not reported as reaching itself.
        others.remove(start);
        Set<Channel> found = new HashSet<>();
        Connections.canConnect(start, others, found, stats);
        return names(found);
    }

    private static Set<String> names(Set<Channel> channels)
    {
        // A sorted set of names compares equal to Set.of by content alone.
        Set<String> names = new TreeSet<>();
        channels.forEach(channel -> names.add(channel.getName()));
        return names;
    }

    @Test
    void externalConnectionJoinsTwoChannelsUntilRemoved() throws Exception
    {
        refused("IN->HI");
        Connections.DummyConnection wire = Connections.createDummyConnection(
                card.baseChannels.get("OUT"), card.baseChannels.get("HI"));
        Path path = connect("IN->HI");
        // The route runs IN->BUS->OUT and then over the external wire to HI.
        assertEquals(CLEAR | 0x3, coils.getValue(0), "K1 and K2 to the bus, OUT wired to HI");
        // The wire cannot be destroyed while a connected path uses it.
        assertThrows(ConnectionException.class, () -> Connections.destroyDummyConnection(wire));

        Connections.connectMode(coils, path, ConnectMode.DISCONNECT, null);
        Connections.destroyDummyConnection(wire);
        refused("IN->HI");

        // Multiwire channels may be joined when their wires are of the same types, in the same order.
        MetaChannel dmm = card.metaChannels.get("DMM");
        assertTrue(dmm.matches(card.metaChannels.get("PAIR_A")));
        assertTrue(dmm.matches(new MetaChannel(dmm.getBaseChannels())));
    }
}
