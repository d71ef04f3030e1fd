package ex.switchx.control;

import static ex.SfpFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.switchx.SwitchSfp;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import switchcard.SwitchCard;
import switchcard.SwitchCardStandIn;

/** Monitor and Control jobs 6-10 (side pane, Path dialog, Saved States, Reset, Zoom/legend/Debug), from the
 * program's own start against the switch card stand-in on 127.0.0.1:7117. */
class PathAndStatesTest
{
    private static SwitchCardStandIn standIn;

    @BeforeAll
    static void startCard() throws Exception
    {
        standIn = new SwitchCardStandIn().start();
    }

    @AfterAll
    static void stopCard()
    {
        standIn.close();
    }

    private static SwitchCard card(int slot)
    {
        return standIn.getChassis().getCard(slot);
    }

    /** Coil word 0 of the card. */
    private static int coils(int slot) throws Exception
    {
        return card(slot).getCoils(false, 0, 1)[0];
    }

    /** The program on the slot, its control panel in Synchronous Control. */
    private static SwitchSfp open(int slot) throws Exception
    {
        SwitchSfp sfp = connect("7117", slot);
        // An enabled Path button means the control panel is up and has the card.
        waitFor(() -> button(sfp, "Path").isEnabled());
        return sfp;
    }

    /** Clicks the enabled button or menu item, later: some open a modal dialog. */
    private static void click(SwitchSfp sfp, String text) throws Exception
    {
        waitFor(() -> button(sfp, text) != null && button(sfp, text).isEnabled());
        // Clicked later on the event thread, so a modal dialog the click opens does not block the
        // test thread.
        EventQueue.invokeLater(button(sfp, text)::doClick);
    }

    /** The side pane. */
    private static JTextPane side(SwitchSfp sfp)
    {
        return find(find(sfp, ControlPanel.class), JTextPane.class);
    }

    /** Picks the entry of the open option dialog (list or combo box) and presses OK; returns the entries offered. */
    private static String choose(SwitchSfp sfp, String entry) throws Exception
    {
        waitFor(() -> find(sfp, JOptionPane.class) != null);
        JOptionPane pane = find(sfp, JOptionPane.class);
        String offered = onEdt(() -> {
            JList<?> list = find(pane, JList.class);
            JComboBox<?> combo = find(pane, JComboBox.class);
            StringBuilder all = new StringBuilder();
            int size = list != null ? list.getModel().getSize() : combo.getItemCount();
            for (int i = 0; i < size; i++)
            {
                Object item = list != null ? list.getModel().getElementAt(i) : combo.getItemAt(i);
                all.append(item).append('\n');
                // If no item matches, the dialog keeps its default selection when OK is pressed.
                if (item.toString().equals(entry) && list != null)
                {
                    list.setSelectedIndex(i);
                }
                else if (item.toString().equals(entry))
                {
                    combo.setSelectedIndex(i);
                }
            }
            button(pane, "OK").doClick();
            return all.toString();
        });
        // Compared by identity, so two choices in a row (as with Add External Connection) wait for
        // the second dialog and do not pick from the first.
        waitFor(() -> find(sfp, JOptionPane.class) != pane);
        return offered;
    }

    @Test
    void relayInfoLinkAndOdometers() throws Exception
    {
        SwitchSfp sfp = open(2);
        // Every one of the 128 coils gets the count 7, so the form shows value 7 whichever coil
        // SW1 uses.
        int[] coils = IntStream.range(0, 128).toArray();
        card(2).setOdometers(coils, IntStream.range(0, 128).map(i -> 7).toArray());
        onEdt(() -> {
            find(sfp, AbstractButton.class, b -> "SW1".equals(b.getName())).get(0).doClick();
            return null;
        });
        waitFor(() -> side(sfp) != null && side(sfp).getText().contains("Set Odometers"));
        String info = onEdt(() -> side(sfp).getText());
        for (String shown : new String[] { "SW1", "SPDT", "Single-pole double-throw", "Contact rating", "2 A / 250 V",
                "SPDT data sheet", "value=\"7\"" })
        {
            assertTrue(info.contains(shown), shown + " in " + info);
        }
        onEdt(() -> {
            JTextPane pane = side(sfp);
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
                    new java.net.URL("http://example.invalid/spdt.pdf")));
            return null;
        });
        // With no browser available, activating a link must end in this warning naming the link.
        waitFor(() -> status(sfp).equals("Warning: No browser to open http://example.invalid/spdt.pdf"));
        // Set Odometers: the form's field, then its submit button.
        onEdt(() -> {
            JTextPane pane = side(sfp);
            find(pane, javax.swing.JTextField.class).setText("4242");
            button(pane, "Set Odometers").doClick();
            return null;
        });
        // Exactly one of the 128 counts becomes 4242: the form sets only the shown relay's count.
        waitFor(() -> IntStream.of(card(2).getOdometers(coils)).filter(v -> v == 4242).count() == 1);
        // Odometers that cannot be read (the card went away) are not shown as counts to set.
        standIn.close();
        onEdt(() -> {
            find(sfp, AbstractButton.class, b -> "SW1".equals(b.getName())).get(0).doClick();
            return null;
        });
        waitFor(() -> side(sfp).getText().contains("Set Odometers") && !side(sfp).getText().contains("value=\"7\""));
        // An odometer that cannot be read must not be shown as a count of 0.
        assertFalse(onEdt(() -> side(sfp).getText()).contains("value=\"0\""));
        close(sfp);
        standIn = new SwitchCardStandIn().start();
    }

    /** Presses the button of the open Path dialog. */
    private static void pathButton(SwitchSfp sfp, String text) throws Exception
    {
        waitFor(() -> find(sfp, PathDialog.class) != null && button(find(sfp, PathDialog.class), text) != null);
        onEdt(() -> {
            button(find(sfp, PathDialog.class), text).doClick();
            return null;
        });
    }

    /** Opens the Path dialog (modal: its button returns when the dialog closes) and connects the typed path. */
    private static PathDialog connectPath(SwitchSfp sfp, String typed) throws Exception
    {
        EventQueue.invokeLater(button(sfp, "Path")::doClick);
        waitFor(() -> find(sfp, PathDialog.class) != null);
        PathDialog dialog = find(sfp, PathDialog.class);
        onEdt(() -> {
            find(dialog, javax.swing.JTextArea.class).setText(typed);
            return null;
        });
        pathButton(sfp, "Connect");
        return dialog;
    }

    private static void hide(PathDialog dialog) throws Exception
    {
        onEdt(() -> {
            dialog.setVisible(false);
            return null;
        });
    }

    @Test
    void pathDialogConnectsDiscoversReconnectsAndDisconnects() throws Exception
    {
        SwitchSfp sfp = open(1);
        card(1).setCoils(false, 0, new int[] { 0 });
        PathDialog dialog = connectPath(sfp, "IN->CH1");
        // Assumes the dialog's lists are found in this order: possible paths first, established
        // paths second.
        JList<?> possible = find(dialog, JList.class, l -> true).get(0);
        JList<?> established = find(dialog, JList.class, l -> true).get(1);
        // 0x101 is coils 0 and 8: IN to BUS and BUS to CH1.
        waitFor(() -> coils(1) == 0x101 && established.getModel().getSize() == 1);
        assertEquals("IN to CH1", established.getModel().getElementAt(0).toString());
        pathButton(sfp, "Details");
        waitFor(() -> side(sfp) != null && side(sfp).getText().contains("Path Details"));
        // The side pane is HTML, so "->" appears as "-&gt;".
        assertTrue(onEdt(() -> side(sfp).getText()).contains("BUS-&gt;CH1"));
        // Coils cleared directly on the card: Reconnect must drive them again although the path is
        // still listed.
        card(1).setCoils(false, 0, new int[] { 0 }); // behind the panel's back
        pathButton(sfp, "Reconnect");
        waitFor(() -> coils(1) == 0x101);
        pathButton(sfp, "Disconnect");
        waitFor(() -> coils(1) == 0 && established.getModel().getSize() == 0);
        pathButton(sfp, "Help");
        waitFor(() -> side(sfp).getText().contains("Path Help"));
        // Possible Paths: Discover Paths, then connect one of them.
        onEdt(() -> {
            find(dialog, javax.swing.JTabbedPane.class).setSelectedIndex(1);
            return null;
        });
        pathButton(sfp, "Discover Paths");
        // The paths arrive in chunks: wait for the one to pick and for the end of the search (the dialog enabled).
        waitFor(() -> {
            for (int i = 0; i < possible.getModel().getSize(); i++)
            {
                if (possible.getModel().getElementAt(i).toString().equals("CH1 to OUT"))
                {
                    possible.setSelectedIndex(i);
                }
            }
            return !possible.isSelectionEmpty() && dialog.isEnabled();
        });
        pathButton(sfp, "Connect");
        // 0x102 is coils 1 and 8.
        waitFor(() -> coils(1) == 0x102 && established.getModel().getSize() == 1);
        hide(dialog);
        close(sfp);
    }

    @Test
    void savedStatesSaveLoadAndErase() throws Exception
    {
        SwitchSfp sfp = open(2);
        card(2).setCoils(false, 0, new int[] { 1 }); // SW1 to NO, shown by the monitor
        waitFor(() -> find(sfp, ex.swing.Button.class, b -> "SW1_COM to SW1_NO".equals(b.getToolTipText()))
                .get(0).isHigh());
        click(sfp, "Save State");
        String offered = choose(sfp, "2 (empty)");
        // Entries 0 and 1 are named the Power-up and Reset states, and saving offers empty entries
        // as well.
        assertTrue(offered.startsWith("0 (Power-up state, empty)\n1 (Reset state, empty)\n2 (empty)\n"), offered);
        waitFor(() -> card(2).checkSavedStates()[2] == 1);
        assertEquals(1, card(2).getSavedState(2)[0]);
        card(2).saveState(0, new int[] { 0 });
        card(2).setCoils(false, 0, new int[] { 0 });
        click(sfp, "Load State");
        // Loading offers only the states the card holds: 0, saved directly on the card, and 2.
        assertEquals("0 (Power-up state)\n2\n", choose(sfp, "2"));
        waitFor(() -> coils(2) == 1);
        click(sfp, "Erase State");
        choose(sfp, "2");
        waitFor(() -> card(2).checkSavedStates()[2] == 0);
        // Erased so that no saved state outlives the test on the shared card.
        card(2).eraseState(0);
        close(sfp);
    }

    @Test
    void resetLoadsTheResetStateElseClears() throws Exception
    {
        SwitchSfp sfp = open(1);
        card(1).setCoils(false, 0, new int[] { 0 });
        PathDialog dialog = connectPath(sfp, "IN->CH1");
        waitFor(() -> coils(1) == 0x101);
        hide(dialog);
        // A reset state saved directly on the card; Reset must load it rather than clear.
        card(1).saveState(1, new int[] { 0x2 });
        click(sfp, "Reset");
        waitFor(() -> coils(1) == 0x2 && !sfp.inProgress());
        // The paths were dropped with the dialog's list: the same path connects again (onto the reset state).
        connectPath(sfp, "IN->CH1");
        // 0x103 is the reset state 0x2 plus the path's coils 0x101.
        waitFor(() -> coils(1) == 0x103);
        hide(dialog);
        card(1).eraseState(1);
        click(sfp, "Reset");
        // 0x30000 sets coils 16-17 to 3, which is 0 dB on the attenuator.
        waitFor(() -> coils(1) == 0x30000); // the clear state: relays open, attenuator at its clear setting
        close(sfp);
    }

    /** Clicks the Debug menu's item and waits for the side pane to show the text. */
    private static void debug(SwitchSfp sfp, String item, String shown) throws Exception
    {
        click(sfp, item);
        waitFor(() -> side(sfp) != null && side(sfp).getText().contains(shown));
    }

    @Test
    void zoomLegendDebugMenuAndLog() throws Exception
    {
        // Taken a second early so a log file whose time stamp is rounded down still matches below.
        long started = System.currentTimeMillis() - 1000;
        SwitchSfp sfp = start("--host", "127.0.0.1", "--port", "7117", "--slot", "2", "--debug");
        waitFor(() -> button(sfp, "Path") != null && button(sfp, "Path").isEnabled());
        JMenu legend = (JMenu) button(sfp, "Color Legend");
        assertEquals(List.of("Commanded closed", "Read-back indicates closed", "Commanded closed, read-back indicates open"),
                IntStream.range(0, legend.getItemCount()).mapToObj(i -> legend.getItem(i).getText())
                        .collect(Collectors.toList()));
        // Zoom rebuilds the relays at the new scale, showing and controlling the card as before.
        card(2).setCoils(false, 0, new int[] { 1 });
        int small = onEdt(() -> find(sfp, ImageRelay.class).getPreferredSize().width);
        onEdt(() -> {
            find(sfp, JSpinner.class).setValue(Constants.Scale.Large);
            return null;
        });
        Predicate<ex.swing.Button> no = b -> "SW1_COM to SW1_NO".equals(b.getToolTipText());
        // Large scale must double the relay width, to within a pixel of rounding, and keep showing
        // the card's state.
        waitFor(() -> find(sfp, ImageRelay.class, r -> true).size() == 2
                && Math.abs(find(sfp, ImageRelay.class).getPreferredSize().width - 2 * small) <= 1
                && find(sfp, ex.swing.Button.class, no).get(0).isHigh() && button(sfp, "Path").isEnabled());
        onEdt(() -> {
            find(sfp, ex.swing.Button.class, b -> "SW1_COM to SW1_NC".equals(b.getToolTipText())).get(0).doClick();
            return null;
        });
        waitFor(() -> coils(2) == 0);
        // Debug menu: external channels and connections, then a path search shown in the stats.
        click(sfp, "Set As External Channel");
        choose(sfp, "SW1_NC");
        debug(sfp, "Show Connections", "SW1_NC (external)");
        click(sfp, "Add External Connection");
        choose(sfp, "SW1_NO");
        choose(sfp, "SW2_T3");
        debug(sfp, "Show Connections", "SW1_NO to SW2_T3");
        click(sfp, "Remove External Connection");
        choose(sfp, "SW1_NO to SW2_T3");
        debug(sfp, "Show Connections", "SW1_NO (external)");
        hide(connectPath(sfp, "SW1_COM->SW1_NO"));
        // In debug mode the status shows the coil bits that connecting the path set.
        waitFor(() -> coils(2) == 1 && status(sfp).equals("Info: bitSet: 00000001"));
        debug(sfp, "Show Search Stats", "Searches");
        debug(sfp, "Show In Use", "in-use");
        debug(sfp, "Show Search", "throw-to-pole");
        // The debug log holds the session's lines, also across a move to another tab and back.
        JTabbedPane tabs = (JTabbedPane) find(sfp, ControlPanel.class).getParent();
        for (String tab : new String[] { "Device Info", "Monitor and Control" })
        {
            onEdt(() -> {
                tabs.setSelectedIndex(tabs.indexOfTab(tab));
                return null;
            });
        }
        waitFor(() -> button(sfp, "Path").isEnabled());
        hide(connectPath(sfp, "SW2_COM->SW2_T3"));
        // 0x401 is coil 0 plus coil 10 (SW2_T3), so the state from before the tab switch is kept.
        waitFor(() -> status(sfp).equals("Info: bitSet: 00000401"));
        close(sfp);
        // The log file (model and time in its name) is written where the program runs.
        File[] logs = new File(".").listFiles(f -> f.getName().matches("EX7000_.*\\.log")
                && f.lastModified() >= started);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        for (File file : logs)
        {
            file.delete();
        }
        assertTrue(log.contains("SW1_COM->SW1_NO") && log.contains("SW2_COM->SW2_T3"), log);
    }
}
