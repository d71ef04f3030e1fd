package ex.switchx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.platform.Errors;
import ex.platform.FlashInputStream;
import ex.platform.FlashOutputStream;
import ex.platform.PlatformCore;
import ex.spec.Switch;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.Image;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import switchcard.SwitchCardStandIn;

/** SwitchCore and PlatformCore over ex.Client against the switch card stand-in (standard card in slot 1). */
class SwitchCoreTest
{
    /**
     * Every SwitchCore call here addresses chassis 0, slot 1.
     */
    private static final int SLOT = 1, CHASSIS = 0;

    private static SwitchCardStandIn standIn;
    /**
     * One client shared by all tests; only the flash test adds a second connection.
     */
    private static Client client = new Client();

    @BeforeAll
    static void connect() throws Exception
    {
        // Port 7117: the code speaks the binary protocol only there.
        standIn = new SwitchCardStandIn().start();
        client.connect("127.0.0.1", "7117");
    }

    @AfterAll
    static void disconnect()
    {
        client.close();
        standIn.close();
    }

    @Test
    void coilStatesSetAreReadBack() throws Exception
    {
        // Writes one coil word, 0x0f000105, which sets bits 0, 2, 8 and 24 to 27.
        SwitchCore.setCoilStates(client, SLOT, true, new IntegerBitSet(new int[] { 0x0f000105 }), null, CHASSIS, null);
        // Sized to one word, the only one written above, so getCoilStates fills exactly that word.
        IntegerBitSet read = new IntegerBitSet(new int[1]);
        SwitchCore.getCoilStates(client, SLOT, true, read, CHASSIS);
        assertEquals(0x0f000105, read.getValue(0));
        // Once settled the card answers that it is debounced.
        Client.Operation debounced = Client.opCreate(Switch.Resp.switchGetIsDebounced);
        // Both requests go in one exchange: the wait with 5000 as its argument, then the query;
        // the response operations are listed in the same order, and the second one receives the
        // answer.
        client.opSendRecv(SLOT, new Client.Operation[] { Client.opCreate(Switch.Req.switchWaitForDebounce, 5000),
                Client.opCreate(Switch.Req.switchGetIsDebounced) },
                new Client.Operation[] { Client.opCreate(Switch.Resp.switchWaitForDebounce), debounced });
        // Argument 1 of the response holds the debounced flag.
        assertEquals(true, debounced.getArg(1));
    }

    @Test
    void savedStateIsSavedListedAndErased() throws Exception
    {
        // Saves state number 5 as one word 0x3; the test erases it again, so the card is left
        // without state 5.
        SwitchCore.setSavedState(client, SLOT, 5, new IntegerBitSet(new int[] { 0x3 }), CHASSIS);
        assertTrue(stateNumbers().contains(5));
        SwitchCore.eraseState(client, SLOT, 5, CHASSIS);
        assertFalse(stateNumbers().contains(5));
    }

    private static List<Integer> stateNumbers() throws Exception
    {
        // Only the numbers of the listed states are compared; their names are dropped.
        return Arrays.stream(SwitchCore.getSavedStateNames(client, SLOT, false, CHASSIS))
                .map(NamedInteger::intValue).toList();
    }

    @Test
    void configurationAndImageAreReadFromFlash() throws Exception
    {
        SwitchCore.clearCaches();
        Map<String, Document> libraries = SwitchCore.getLibraries(client, SLOT, CHASSIS);
        // Libraries are keyed by file name; the root element's type attribute tells the card
        // definition ("standard") from the library ("library").
        assertEquals("standard", libraries.get("moduleDefinition.dcf").getDocumentElement().getAttribute("type"));
        assertEquals("library", libraries.get("EX7000_library.dcf").getDocumentElement().getAttribute("type"));
        // The SP4T display places its last 12x12 throw at x=105, y=70.
        Image image = SwitchCore.getImage(client, SLOT, "sp4t-1.png", CHASSIS, "sp4t-1");
        // 117 and 82 follow from the last throw: 105 + 12 and 70 + 12.
        assertTrue(image.getWidth(null) >= 117 && image.getHeight(null) >= 82);
    }

    @Test
    void configurationIsWrittenBackWithItsFram() throws Exception
    {
        SwitchCore.clearCaches();
        Map<String, Document> libraries = SwitchCore.getLibraries(client, SLOT, CHASSIS);
        Document configuration = libraries.get("moduleDefinition.dcf");
        // Changes only the in-memory document; setConfiguration then writes it and the libraries
        // back to the card.
        configuration.getElementsByTagName("description").item(0).setTextContent("written back");
        SwitchCore.setConfiguration(client, SLOT, configuration, libraries, 1);

        SwitchCore.clearCaches();
        // Read after clearCaches, so the description checked is the one written to the card.
        Document read = SwitchCore.getConfiguration(client, SLOT, "moduleDefinition.dcf", CHASSIS);
        assertEquals("written back", read.getElementsByTagName("description").item(0).getTextContent());
        // Relay config register: K4 latches with the reset line of port 4, so bank 1 (ports 4-7) is latching with
        // a reset line; banks 0 and 2 are non-latching.
        assertEquals(0x950000, SwitchCore.getFRAM(client, SLOT, 0, 4, 1)[0]);
    }

    @Test
    void anEmptySavedStateAnswersTheCardsStatus()
    {
        // State 77 was never saved, so the card's failure status surfaces as a
        // Client.RetvalException.
        Client.RetvalException e = assertThrows(Client.RetvalException.class,
                () -> SwitchCore.getSavedState(client, SLOT, 77, new IntegerBitSet(), 1, CHASSIS));
        assertEquals(0x8001801b, e.getRetval());
        assertTrue(PlatformCore.getMessage(e).startsWith("Requested Saved State does not exist."));
        // Errors.toString turns a code into its message without contacting the card.
        assertTrue(Errors.toString(0x80098006).startsWith("No counter channels were enabled"));
    }

    @Test
    void aClientConnectsAfterARefusalAndFlashStreamsKeepTheirClients() throws Exception
    {
        Client other = new Client();
        // Nothing listens on port 7999, so connect throws; the same Client object then connects on
        // 7117.
        assertThrows(IOException.class, () -> other.connect("127.0.0.1", "7999"));
        other.connect("127.0.0.1", "7117");
        // Each connection has its own open flash file: each stream writes, reads and closes through its client.
        FlashOutputStream first = new FlashOutputStream(client, SLOT, "first.txt");
        FlashOutputStream second = new FlashOutputStream(other, SLOT, "second.txt");
        first.write('1');
        second.write('2');
        first.close();
        second.close();
        FlashInputStream firstIn = new FlashInputStream(client, SLOT, "first.txt");
        FlashInputStream secondIn = new FlashInputStream(other, SLOT, "second.txt");
        assertEquals('1', firstIn.read());
        assertEquals('2', secondIn.read());
        firstIn.close();
        secondIn.close();
        // Only the second client is closed; the shared one stays open for the other tests.
        other.close();
    }
}
