/*
 * Builds SampleCard templates from per-port or per-board codes and checks which drive-line bits
 * each reported relay and PIO occupies. It also checks how DriveLine names a bit, and that
 * connecting a path sets the expected coil bit.
 */
package ex.switchx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.path.Channel;
import ex.switchx.path.Connections;
import ex.switchx.path.Connections.ConnectMode;
import ex.util.IntegerBitSet;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Template cards: the relays the card reports are placed by board and port on the drive lines. */
class DriveLineTest
{
    /**
     * Maps each relay and PIO name to a copy of its bit list, so the card can be compared with a
     * plain Map.of in one assertion.
     */
    private static Map<String, List<Integer>> bits(SampleCard card)
    {
        Map<String, List<Integer>> bits = new TreeMap<>();
        for (Relay relay : card.relays) {
            bits.put(relay.name, List.copyOf(relay.bits));
        }
        for (Pio pio : card.pios) {
            bits.put(pio.name, List.copyOf(pio.bits));
        }
        return bits;
    }

    @Test
    void eachPortOwnsEightLinesOfWhichSixDriveRelays() throws Exception
    {
        // Port 0 an SPDT, port 1 an SP4T, port 2 empty: a soft PIO on its lines but the don't-care X1_3.
        SampleCard card = new SampleCard("template", new int[] { 0x01, 0x04, 0x00 });
        assertEquals(Map.of("SW1", List.of(0), "SW2", List.of(8, 9, 10, 11), "PIO3", List.of(16, 17, 18, 19, 20, 21, 23)),
                bits(card));
        assertEquals("K1_7 K1_18 X1_3 R1_3", DriveLine.toString(8) + " " + DriveLine.toString(21) + " "
                + DriveLine.toString(22) + " " + DriveLine.toString(23));

        // Starts from the card's clear state, so the only bit that shows is the one the connection
        // sets.
        IntegerBitSet coils = new IntegerBitSet(card.clearBitSet);
        Channel com = card.baseChannels.get("SW2_COM");
        Channel t3 = card.baseChannels.get("SW2_T3");
        assertNotNull(com);
        Connections.connectMode(coils, new Connections.Path(new Channel[] { com, t3 }), ConnectMode.CONNECT, null);
        // COM to T3 sets bit 10, the third of SW2's bits 8 to 11, which lies in word 0.
        assertEquals(1 << 10, coils.getValue(0));
    }

    @Test
    void eachBoardOwnsOneHundredTwentyEightLines() throws Exception
    {
        SampleCard card = new SampleCard("template", new int[] { 0x04 }, new int[] { 0x01 });
        assertEquals(Map.of("SW1_1", List.of(0, 1, 2, 3), "SW2_1", List.of(128)), bits(card));
        assertEquals("K2_1", DriveLine.toString(128));
        assertNotNull(card.baseChannels.get("SW2_1_NO"));
    }
}
