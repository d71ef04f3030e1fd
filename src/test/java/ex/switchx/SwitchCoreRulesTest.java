package ex.switchx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;
import ex.util.IntegerBitSet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The clear coil words: what Reset writes without a reset state and what every connect starts from. */
class SwitchCoreRulesTest
{
    @Test
    void clearOpensEveryRelayAndSetsTheAttenuatorToItsLowestSetting() throws Exception
    {
        // K1, K2, K3 (NC activeHigh="false") and the MUX at coil 0; ATT1 0 dB = 0x3 on bits 16-17; PIO4 low;
        // K4 (latching) open, its reset line 39 high.
        assertArrayEquals(new int[] { 0x00030000, 0x80 }, new SampleCard("standard").clearBitSet.toArray());
    }

    @Test
    void inverseDrivesComplementsResetLinesAndSkippedInternalRelays() throws Exception
    {
        String dcf = "<vtiSwitch type='standard'><relays>"
                + "<relay name='L1'><connection><common>A</common>"
                + "<throw bitOffset='32' complementOffset='33' type='NO'>B</throw></connection>"
                + "<latchingReset bitOffset='39'/></relay>"
                + "<relay name='N1'><connection><common>C</common><throw bitOffset='40' type='NC'>D</throw>"
                + "</connection></relay>"
                + "<relay name='rdb1' class='internal'><connection><common>E</common>"
                + "<throw bitOffset='70' type='NC'>F</throw></connection></relay>"
                + "</relays></vtiSwitch>";
        Collection<Relay> relays = Configurations.compileAllRelays(
                SwitchCore.parseConfiguration(new ByteArrayInputStream(dcf.getBytes(StandardCharsets.UTF_8))));

        // No PIOs and no attenuators, so only the relays shape the clear words.
        IntegerBitSet clear = SwitchCore.getClearBitSet(relays, List.of(), List.of(), null);
        // Complement of an open NO throw high (33), latching reset line high (39), active-high NC closed (40);
        // the internal relay's bit 70 is not driven but the coil words reach it.
        assertArrayEquals(new int[] { 0, 0x182, 0 }, clear.toArray());
        assertEquals("00000102" + "00000000", SwitchCore.getInvertBitSet(relays).toString());
    }
}
