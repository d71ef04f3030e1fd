/*
 * Starts the program through SfpFixture against the card that SwitchCardStandIn serves on port
 * 7117, with one instance shared by all tests in the class. Each test polls on the Swing thread
 * for a visible result, such as the slot names, the Device Info HTML or the status line. It then
 * calls close, which waits for any job in progress before disconnecting and disposing the window.
 */
package ex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ex.SfpFixture.*;

import ex.switchx.InfoPanel;
import ex.switchx.SwitchSfp;

import java.awt.EventQueue;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import switchcard.SwitchCardStandIn;

/** The program's start against the switch card stand-in on 127.0.0.1:7117. */
class DefaultSfpTest
{
    private static SwitchCardStandIn standIn;

    @BeforeAll
    static void startCard() throws Exception
    {
        // Started once for the whole class; its slot 1 card supplies the firmware version that the
        // Device Info test expects.
        standIn = new SwitchCardStandIn().start();
    }

    @AfterAll
    static void stopCard()
    {
        standIn.close();
    }

    @Test
    void connectingFindsTheSwitchSlots() throws Exception
    {
        SwitchSfp sfp = connect("7117", 1);
        List<String> slots = sfp.getSlots().stream().map(Slot::toString).collect(Collectors.toList());
        // Both slots hold the same module, so the list has two entries, with slot 1 first.
        assertEquals(List.of("Slot 1 Switch: EX7000", "Slot 2 Switch: EX7000"), slots);
        close(sfp);
    }

    @Test
    void deviceInfoShowsTheModuleAndItsConfiguration() throws Exception
    {
        SwitchSfp sfp = connect("7117", 1);
        InfoPanel info = find(sfp, InfoPanel.class);
        JTabbedPane tabs = (JTabbedPane) info.getParent();
        JTextPane text = find(info, JTextPane.class);
        // Device Info is shown again after another tab.
        for (String tab : new String[] { "Device Info", "Monitor and Control", "Device Info" })
        {
            onEdt(() -> {
                tabs.setSelectedIndex(tabs.indexOfTab(tab));
                return null;
            });
            // On the other tab the firmware line must be gone, so each tab switch is waited for
            // before the next tab is selected.
            boolean shown = tab.equals("Device Info");
            waitFor(() -> text.getText().contains("Firmware Version") == shown);
        }
        String html = text.getText();
        for (String expected : new String[] { "VTI Instruments", "EX7000", "2 SPDT, SP4T mux",
                "Firmware Version: <tt>" + standIn.getChassis().getCard(1).getVersion() })
        {
            assertEquals(true, html.contains(expected), expected + " in " + html);
        }
        close(sfp);
    }

    @Test
    void aFailedConnectionWarns() throws Exception
    {
        // Nothing is expected to answer on port 7999, so only the connection warning can end this
        // wait.
        SwitchSfp sfp = start("--host", "127.0.0.1", "--port", "7999");
        waitFor(() -> status(sfp).startsWith("Warning: Failed to connect to 127.0.0.1"));
        close(sfp);
    }

    @Test
    void enterInTheHostFieldWhileConnectingConnectsOnce() throws Exception
    {
        SwitchSfp sfp = start();
        JTextField host = find(sfp, JTextField.class);
        onEdt(() -> {
            host.setText("127.0.0.1");
            host.postActionEvent();
            // Both events run in one Swing task, so the second arrives while the first connection
            // is still in progress.
            host.postActionEvent();
            return null;
        });
        // The chassis has two switch slots: one dialog asks which to open.
        waitFor(() -> !sfp.inProgress() && button(sfp, "Cancel") != null);
        // A single Cancel button means the two Enter events opened only one slot dialog.
        assertEquals(1, find(sfp, AbstractButton.class, b -> "Cancel".equals(b.getText())).size());
        EventQueue.invokeLater(() -> button(sfp, "Cancel").doClick());
        close(sfp);
    }
}
