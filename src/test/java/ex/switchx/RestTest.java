/*
 * Runs SwitchCore and the program's window over the REST interface on port 80, against chassis 1
 * of the card that SwitchCardStandIn serves. A single shared Client is connected before all tests.
 * Some tests call SwitchCore directly and compare its answers with the card's own state, read
 * through SwitchCard. Others start a window with SfpFixture and click through it on the Swing
 * thread. SwitchCore caches are cleared both before and after the class, so cached answers cannot
 * carry over between this class and others.
 */
package ex.switchx;

import static ex.SfpFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.platform.PlatformCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.control.ControlPanel;
import ex.switchx.control.ImageBoard;
import ex.switchx.control.PerformDialog;
import ex.switchx.control.ReadingPanel;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import switchcard.SwitchCard;
import switchcard.SwitchCardStandIn;

/** The jobs over the REST interface (port 80) against the REST side of the switch card stand-in (chassis 1). */
class RestTest
{
    /**
     * CHASSIS + 1 is used to reach a chassis where no card answers.
     */
    private static final int SLOT = 1, CHASSIS = 1;

    private static SwitchCardStandIn standIn;
    private static SwitchCard card;
    /**
     * Used by every direct SwitchCore call in the class; it is connected in startCard and closed
     * in stopCard.
     */
    private static Client client = new Client();

    @BeforeAll
    static void startCard() throws Exception
    {
        // Port 80: SwitchCore.query speaks REST only there.
        standIn = new SwitchCardStandIn().startRest(80, CHASSIS);
        card = standIn.getChassis().getCard(SLOT);
        client.connect("127.0.0.1", "80");
        // Cleared after connecting, so nothing cached earlier can answer for this card.
        SwitchCore.clearCaches();
    }

    @AfterAll
    static void stopCard()
    {
        client.close();
        standIn.close();
        SwitchCore.clearCaches();
    }

    @Test
    void deviceInfoShowsFpgaAndCpldAndTheMonitorEndsOffItsTab() throws Exception
    {
        SwitchSfp sfp = connect("80", SLOT);
        InfoPanel info = find(sfp, InfoPanel.class);
        JTextPane text = find(info, JTextPane.class);
        onEdt(() -> {
            ((JTabbedPane) info.getParent()).setSelectedComponent(info);
            return null;
        });
        // The HTML is filled in later, so the text is polled until the firmware line appears.
        waitFor(() -> text.getText().contains("Firmware Version"));
        for (String expected : new String[] { "FPGA Version: <tt>" + card.getFpgaVersion(),
                "CPLD Version: <tt>" + card.getCpldVersion(), "Firmware Version: <tt>" + card.getVersion() })
        {
            assertTrue(text.getText().contains(expected), expected + " in " + text.getText());
        }
        // Monitor and Control, shown first, stopped its monitor.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack).anyMatch(
                e -> e.getClassName().startsWith(ControlPanel.class.getName() + "$") && e.getMethodName().equals("run"))));
        close(sfp);
    }

    @Test
    void configurationIsReadFromItsOwnChassis() throws Exception
    {
        Document dcf = SwitchCore.getConfiguration(client, SLOT, "moduleDefinition.dcf", CHASSIS);
        assertEquals("standard", dcf.getDocumentElement().getAttribute("type"));
        // Slot 1 of chassis 2 is another card, and no card answers there.
        assertThrows(ConfigurationException.class,
                () -> SwitchCore.getConfiguration(client, SLOT, "moduleDefinition.dcf", CHASSIS + 1));
    }

    @Test
    void relayOperationSetsTtlAndCoilWordsAndCountsOdometers() throws Exception
    {
        // As Apply does: the TTL boards, then the coils (here of the second word: intStart 1).
        SwitchCore.setTtlStates(client, SLOT, new IntegerBitSet(new int[] { 0x3 }), new IntegerBitSet(new int[] { 0x1 }),
                CHASSIS);
        SwitchCore.setCoilStates(client, SLOT, true, new IntegerBitSet(new int[] { 0x5 }), null, CHASSIS, null);
        int before = SwitchCore.getOdometers(client, SLOT, new int[] { 40 }, CHASSIS)[0];
        // intStart 1 places 0x100 in the second 32-bit word, where bit 8 is coil 32 + 8 = 40, the
        // relay whose odometer is read before and after.
        SwitchCore.setCoilStates(client, SLOT, true, new IntegerBitSet(new int[] { 0x100 }), null, 1, CHASSIS, null);
        IntegerBitSet read = new IntegerBitSet();
        SwitchCore.getCoilStates(client, SLOT, true, read, 1, 1, CHASSIS);
        // The word read from position 1 lands at index 0 of read.
        assertEquals(0x100, read.getValue(0));
        // In the card's own view, word 0 still holds 0x5 from the first write, so writing word 1
        // left it untouched.
        assertArrayEquals(new int[] { 0x5, 0x100, 0, 0 }, card.getCoils(false, 0, 4));
        assertEquals(0x3, card.getTtlDrive(0));
        assertEquals(0x1, card.getTtlMask(0));
        // The monitor's TTL state reads back what another client set on the card.
        card.setTtlDrive(0, 0x5a);
        card.setTtlMask(0, 0xf);
        SwitchCore.TtlState ttl = new SwitchCore.TtlState(1);
        ttl.get(client, SLOT, CHASSIS);
        // The expected input 0xa equals the drive 0x5a ANDed with the mask 0xf.
        assertArrayEquals(new int[] { 0x5a, 0xa, 0xf },
                new int[] { ttl.drives.getValue(0), ttl.inputs.getValue(0), ttl.masks.getValue(0) });
        // Only the write that moved coil 40 counts, so the odometer is exactly one more than
        // before.
        assertEquals(before + 1, SwitchCore.getOdometers(client, SLOT, new int[] { 40 }, CHASSIS)[0]);
        SwitchCore.setOdometers(client, SLOT, new int[] { 9, 2 }, new int[] { 90, 20 }, CHASSIS);
        // The odometers are set for relays 9 and 2 and read back in the reverse order, so the
        // answer follows the order of the request, not of the earlier write.
        assertArrayEquals(new int[] { 20, 90 }, SwitchCore.getOdometers(client, SLOT, new int[] { 2, 9 }, CHASSIS));
    }

    @Test
    void savedStateIsSavedReadListedAndErased() throws Exception
    {
        SwitchCore.setSavedState(client, SLOT, 5, new IntegerBitSet(new int[] { 0x3, 0x10 }), CHASSIS);
        IntegerBitSet read = new IntegerBitSet();
        // State 5 holds two words; the second one, 0x10, is the one checked after the read.
        SwitchCore.getSavedState(client, SLOT, 5, read, CHASSIS);
        assertEquals(0x10, read.getValue(1));
        // Saved states are listed by number; 5 must appear after saving and be gone after erasing.
        assertTrue(Arrays.stream(SwitchCore.getSavedStateNames(client, SLOT, false, CHASSIS)).anyMatch(n -> n.intValue() == 5));
        SwitchCore.eraseState(client, SLOT, 5, CHASSIS);
        assertFalse(Arrays.stream(SwitchCore.getSavedStateNames(client, SLOT, false, CHASSIS)).anyMatch(n -> n.intValue() == 5));
    }

    @Test
    void aRefusedRequestAndABinaryFrameFailFast() throws Exception
    {
        // The card answers 400 for an empty saved state: the program's caller gets an IOException.
        assertThrows(IOException.class, () -> SwitchCore.getSavedState(client, SLOT, 77, new IntegerBitSet(), CHASSIS));
        // A self-test query answered with an error (404: no card at chassis 2) reads as no self test.
        assertFalse(EXP2Restful.switchGetSelfTestSupported(client, SLOT, CHASSIS + 1));
        // Helpers that still send binary frames (unlock on leaving a control mode) fail at once.
        assertTimeoutPreemptively(Duration.ofSeconds(3), () -> {
            // A separate Client, so the failed binary exchange leaves the shared client untouched
            // for the other tests.
            Client binary = new Client();
            binary.connect("127.0.0.1", "80");
            // The three-second preemptive timeout turns a hang here into a test failure.
            assertThrows(IOException.class, () -> PlatformCore.unlock(binary, SLOT));
            binary.close();
        });
    }

    @Test
    void selfTestFillsTheResultsAndTheBoards() throws Exception
    {
        SwitchSfp sfp = connect("80", SLOT);
        // The click is queued with invokeLater, so a modal dialog it opens does not block the test
        // thread; the same holds for every later click.
        waitFor(() -> button(sfp, "Self Test").isEnabled());
        EventQueue.invokeLater(() -> button(sfp, "Self Test").doClick());
        // The dialog is found by scanning Window.getWindows for a showing PerformDialog, and it
        // must also show Start Test before it is used.
        waitFor(() -> dialog(PerformDialog.class) != null && button(dialog(PerformDialog.class), "Start Test") != null);
        PerformDialog perform = dialog(PerformDialog.class);
        EventQueue.invokeLater(() -> button(perform, "Start Test").doClick());
        // Confirm the front panel cable is off (asked over the window), then dismiss "Self Test Passed" (over the dialog).
        ReadingPanel results = find(perform, ReadingPanel.class);
        waitFor(() -> button(sfp, "Yes") != null);
        EventQueue.invokeLater(() -> button(sfp, "Yes").doClick());
        waitFor(() -> button(results, "OK") != null);
        EventQueue.invokeLater(() -> button(results, "OK").doClick());
        JTextPane statistics = find(results, JTextPane.class);
        waitFor(() -> statistics.getText().contains("Total Relays"));
        // The card's count of tested relays drives both the statistics check and the table loop.
        int relays = card.getSelfTestStatistic("total_switches");
        // Total Passed is printed with %3d, so, for example, 8 relays reads as "Total Passed  :
        // 8".
        assertTrue(relays > 0 && statistics.getText().contains(String.format("Total Passed  : %3d", relays)),
                statistics.getText());
        JTable table = find(perform, JTable.class);
        int[] odometers = card.getSelfTestResult("odo_result");
        for (int i = 0; i < relays; i++)
        {
            // Row i holds relay i: column 1 must match the card's i-th odo_result, and column 7
            // must read Pass.
            assertEquals(odometers[i], table.getValueAt(i, 1));
            assertEquals("Pass", table.getValueAt(i, 7));
        }
        // The main board shows the tested relays (K51... on an SMX-4410) passed, in green.
        ImageBoard main = find(perform, ImageBoard.class);
        // Counts the opaque green labels on the main board, which must equal the number of tested
        // relays.
        assertEquals(relays, find(main, JLabel.class, l -> Color.green.equals(l.getBackground()) && l.isOpaque()).size());
        // A self test whose wait is interrupted is told, and the monitor goes on showing the card.
        card.writeFram(0, 3, new int[] { 250000 });
        EventQueue.invokeLater(() -> button(perform, "Start Test").doClick());
        waitFor(() -> button(sfp, "Yes") != null);
        EventQueue.invokeLater(() -> button(sfp, "Yes").doClick());
        // The interrupt is sent only once the card reports that it is self testing.
        waitFor(card::isSelfTesting);
        // Interrupts each thread running doInBackground of a ControlPanel inner class, the job
        // that waits on the self test.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(ControlPanel.class.getName() + "$")
                    && e.getMethodName().equals("doInBackground")))
            {
                thread.interrupt();
            }
        });
        // The status must carry the interrupt's message, and the card must then finish its test on
        // its own.
        waitFor(() -> status(sfp).equals("Warning: Self test failed: sleep interrupted"));
        waitFor(() -> !card.isSelfTesting());
        card.writeFram(0, 3, new int[] { 20000 });
        // Setting coil word 0 to 1 from the card side must show up in the window as IN to BUS
        // selected, which proves the monitor still reads the card.
        card.setCoils(false, 0, new int[] { 1 });
        waitFor(() -> find(sfp, ex.swing.Button.class, b -> "IN to BUS".equals(b.getToolTipText())).get(0).isSelected());
        onEdt(() -> {
            // close disposes only the window around sfp, so the dialog is hidden first.
            perform.setVisible(false);
            return null;
        });
        close(sfp);
    }

    /**
     * Returns the first showing window of the type in Window.getWindows order, or null; hidden
     * dialogs left from earlier runs are skipped.
     */
    private static <T extends JDialog> T dialog(Class<T> type)
    {
        for (java.awt.Window window : java.awt.Window.getWindows())
        {
            if (type.isInstance(window) && window.isShowing())
            {
                return type.cast(window);
            }
        }
        return null;
    }
}
