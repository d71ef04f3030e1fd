package ex.switchx.control;

import static ex.SfpFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.swing.Button;
import ex.switchx.SwitchSfp;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import switchcard.SwitchCard;
import switchcard.SwitchCardStandIn;

/**
 * Monitor and Control (issue 6, jobs 1-5) from the program's start against the stand-in on 127.0.0.1:7117:
 * standard card in slot 1, template card in slot 2. On both, coil 0 is the first SPDT (K1 / SW1) and coil 9
 * the second throw of the SP4T (MUX / SW2); the standard card also has a latching relay (K4).
 */
class MonitorControlTest
{
    private static SwitchCardStandIn standIn;
    private SwitchSfp sfp;
    private ControlPanel panel;
    private SwitchCard card;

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

    @AfterEach
    void closeProgram() throws Exception
    {
        close(sfp);
    }

    /** Clears the card, starts the program on its slot and waits for the tab in Synchronous Control. */
    private void open(int slot) throws Exception
    {
        // Direct calls on this SwitchCard change the card behind the program's back, the way
        // another client would.
        card = standIn.getChassis().getCard(slot);
        // The previous test's program may still hold the lock; the coils are cleared only after it
        // lets go.
        waitFor(() -> !locked());
        // Four zero words per board clear every coil.
        card.setCoils(false, 0, new int[4 * card.getBoards()]);
        sfp = connect("7117", slot);
        panel = find(sfp, ControlPanel.class);
        // The panel opens in Synchronous Control, which holds the lock once it has settled.
        waitFor(() -> header().equals("Settled") && locked());
    }

    private boolean locked()
    {
        // A fresh owner object: taking the lock with it fails only if some other owner holds the
        // card.
        Object other = new Object();
        try
        {
            card.lock(other);
            // Released at once, so the probe leaves no lock behind.
            card.unlock(other);
            return false;
        }
        catch (SwitchCard.Failure e)
        {
            return true;
        }
    }

    private int coils() throws Exception
    {
        // Word 0 only, which covers coils 0 to 31.
        return card.getCoils(false, 0, 1)[0];
    }

    private String header()
    {
        // The header is the first JLabel in the Apply button's container.
        return find((Container) button(panel, "Apply").getParent(), JLabel.class).getText();
    }

    /** The relay throw with the tool tip on slot 1, or its twin on the template card of slot 2. */
    private Button thro(int slot, String tip)
    {
        // On slot 2 only these four tooltips are translated, which are the ones the tests look up.
        String name = slot == 1 ? tip : Map.of("IN to BUS", "SW1_COM to SW1_NO", "IN to K1_NC", "SW1_COM to SW1_NC",
                "BUS to CH1", "SW2_COM to SW2_T1", "BUS to CH2", "SW2_COM to SW2_T2").get(tip);
        return find(panel, Button.class, b -> name.equals(b.getToolTipText())).get(0);
    }

    private void click(AbstractButton button) throws Exception
    {
        onEdt(() -> {
            button.doClick();
            return null;
        });
        // The program applies the click in the background; waiting here makes the next read see
        // its result.
        waitFor(() -> !sfp.inProgress());
    }

    private void mode(String mode) throws Exception
    {
        click(button(panel, mode));
    }

    /** The opacity of the middle of the button's rollover icon. */
    private static int rolloverAlpha(AbstractButton button)
    {
        Icon icon = button.getRolloverIcon();
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(button, image.createGraphics(), 0, 0);
        // Paints the icon into an ARGB image and takes the top byte of the centre pixel: 255 would
        // be opaque, and 120 is partly see-through.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) >>> 24;
    }

    private static String hex(String text)
    {
        // Drops every non-word character and lowercases, so " 1234 ABCD " becomes "1234abcd".
        return text.replaceAll("\\W", "").toLowerCase();
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void theTabDrawsTheCardAndShowsWhatTheMonitorReads(int slot) throws Exception
    {
        open(slot);
        // Drawn from the display images: a missing image falls back to DefaultRelay / DefaultPio.
        assertEquals(slot == 1 ? 5 : 2, find(panel, ImageRelay.class, r -> true).size());
        assertEquals(slot == 1 ? 3 : 0, find(panel, ImagePio.class, p -> true).size());
        // Nothing was drawn with the DefaultRelay or DefaultPio fallback.
        assertTrue(find(panel, AbstractControllable.class, c -> !(c instanceof ImageRelay || c instanceof ImagePio)).isEmpty());
        // Hovering a throw highlights it: its colours see-through (SPDT), its fill see-through (SP4T).
        assertEquals(120, rolloverAlpha(thro(slot, "IN to BUS")));
        assertEquals(120, rolloverAlpha(thro(slot, "BUS to CH1")));
        if (slot == 1)
        {
            // Without images: a soft PIO whose bits hold a label (negative) entry; a relay with no name nor channels.
            DefaultPio labelled = onEdt(() -> new DefaultPio(sfp, panel, new Pio("P", Pio.Type.soft, "", "", "", false,
                    false, new TreeSet<Integer>(List.of(-1, 24, 25)), -1)));
            assertEquals(2, labelled.outputButtons.length);
            Relay unnamed = new Relay(null, "", "", "", "", false, null, true, false, List.of(new Relay.Connection("",
                    null, List.of(new Relay.Throw(3, -1, true, "", "", null, null, false, false, false)))), null);
            // With no name and empty channel names, the throw's tool tip shows its bit offset, 3.
            assertEquals("3", find(onEdt(() -> new DefaultRelay(sfp, panel, unnamed)), Button.class).getToolTipText());
        }

        // A coil change made by someone else: the monitor shows it settle and the throw it closed. The settling
        // (3.5 s) outlasts the monitor's one-second pause between its event waits.
        card.writeFram(0, 3, new int[] { 3500000 });
        try
        {
            // Coil 0 closes K1 / SW1, which the monitor shows as the IN to BUS throw.
            card.setCoils(false, 0, new int[] { 1 });
            waitFor(() -> header().equals("Settling..."));
            waitFor(() -> header().equals("Settled") && thro(slot, "IN to BUS").isSelected());
        }
        finally
        {
            card.writeFram(0, 3, new int[] { 20000 });
        }
        if (slot == 1)
        {
            // Drives TTL board 0 to 0x5a; the field shows eight hex digits, and the drive is set
            // back to 0 afterwards for the other tests.
            card.setTtlDrive(0, 0x5a);
            DefaultPio ttl = find(panel, DefaultPio.class, p -> p.getTtlBoard() == 0).get(0);
            waitFor(() -> hex(ttl.getOutputField().getText()).equals("0000005a"));
            card.setTtlDrive(0, 0);
        }
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void controlModesLockTheCardAndMonitorOnlyUnlocksIt(int slot) throws Exception
    {
        open(slot);
        Button thro = thro(slot, "IN to BUS");
        assertTrue(thro.isEnabled() && button(panel, "Path").isEnabled());
        mode("Monitor Only");
        // Monitor Only releases the card and disables both the throws and Reset.
        assertFalse(locked() || thro.isEnabled() || button(panel, "Reset").isEnabled());
        mode("Asynchronous Control");
        assertTrue(locked() && thro.isEnabled());
        mode("Synchronous Control");
        assertTrue(locked() && thro.isEnabled());
        mode("Monitor Only");
        assertFalse(locked());
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void synchronousClicksDriveTheCardAndTheDisplayFollowsIt(int slot) throws Exception
    {
        open(slot);
        click(thro(slot, "IN to BUS"));
        click(thro(slot, "BUS to CH2"));
        // Coil 0 (IN to BUS) plus coil 9 (BUS to CH2) gives 0x201; the mask keeps the low 16 bits
        // only.
        assertEquals(0x201, coils() & 0xffff);
        assertTrue(thro(slot, "IN to BUS").isSelected() && !thro(slot, "IN to K1_NC").isSelected());
        click(thro(slot, "BUS to CH1"));
        // Picking CH1 opens coil 9 and closes coil 8, giving 0x101.
        assertEquals(0x101, coils() & 0xffff, "one throw of the SP4T at a time");
        // Cleared outside the program; the display must follow the card.
        card.setCoils(false, 0, new int[] { 0 });
        waitFor(() -> !thro(slot, "IN to BUS").isSelected() && !thro(slot, "BUS to CH1").isSelected());
        if (slot == 1)
        {
            // K4, latching: line 32 sets it, the reset line of its port (39) resets it; also once rebuilt by a zoom.
            click(find(panel, Button.class, b -> "LATCH to LATCH_NO".equals(b.getToolTipText())).get(0));
            // K4 is coil 32, i.e. bit 0 of word 1.
            assertEquals(1, card.getCoils(false, 1, 1)[0]);
            JSpinner zoom = find(panel, JSpinner.class);
            // The zoom rebuilds the relays, so the Reset button is looked up only afterwards.
            onEdt(() -> {
                zoom.setValue(zoom.getNextValue());
                return null;
            });
            List<Button> reset = find(panel, Button.class, b -> "Reset".equals(b.getToolTipText()));
            assertEquals(1, reset.size());
            int pulses = card.getOdometers(new int[] { 39 })[0];
            click(reset.get(0));
            assertEquals(0, card.getCoils(false, 1, 1)[0]);
            assertEquals(pulses + 1, card.getOdometers(new int[] { 39 })[0]);
            waitFor(() -> !reset.get(0).isSelected()
                    && !find(panel, Button.class, b -> "LATCH to LATCH_NO".equals(b.getToolTipText())).get(0).isSelected());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void asynchronousClicksWaitForApplyAndRevertRestoresTheCardState(int slot) throws Exception
    {
        open(slot);
        mode("Asynchronous Control");
        click(thro(slot, "IN to BUS"));
        // In Asynchronous Control a click only marks the change as pending; the coils stay as they
        // were.
        assertEquals("Pending...", header());
        assertEquals(0, coils() & 0xffff);
        click(button(panel, "Apply"));
        waitFor(() -> header().equals("Settled"));
        assertEquals(0x1, coils() & 0xffff);

        click(thro(slot, "BUS to CH2"));
        // The second click opens IN to BUS again, so two changes are pending when Revert restores
        // the card's 0x1.
        click(thro(slot, "IN to BUS"));
        assertEquals("Pending...", header());
        click(button(panel, "Revert"));
        waitFor(() -> header().equals("Settled"));
        assertEquals(0x1, coils() & 0xffff);
        assertTrue(thro(slot, "IN to BUS").isSelected() && !thro(slot, "BUS to CH2").isSelected());
    }

    @Test
    void piosAndTheAttenuatorDriveTheCard() throws Exception
    {
        open(1);
        // The soft PIO has no TTL board (negative); ImageAttenuator is excluded because it is an
        // ImagePio too.
        ImagePio soft = find(panel, ImagePio.class, p -> p.getTtlBoard() < 0 && !(p instanceof ImageAttenuator)).get(0);
        ImagePio ttl = find(panel, ImagePio.class, p -> p.getTtlBoard() == 0).get(0);
        JTextField softField = (JTextField) soft.getOutputField().getComponent();
        JTextField ttlField = (JTextField) ttl.getOutputField().getComponent();
        onEdt(() -> {
            // Spaces around the entry are ignored: 5 on coils 24 to 27 gives 0x5000000, and " 1234
            // abcd " gives 0x1234abcd.
            softField.setText(" 5 ");
            softField.postActionEvent();
            ttlField.setText(" 1234 abcd ");
            ttlField.postActionEvent();
            return null;
        });
        waitFor(() -> (coils() & 0xf000000) == 0x5000000 && card.getTtlDrive(0) == 0x1234abcd);
        waitFor(() -> ttl.outputButtons[0].isSelected()); // the TTL monitor shows the board
        // Adding bit 1 turns 5 into 7, i.e. 0x7000000.
        click(soft.outputButtons[1]); // PIO4 bit 1 (coil 25)
        // Mask button 4 sets mask 0x10; output button 0 clears bit 0, turning 0x1234abcd into
        // 0x1234abcc.
        click(ttl.maskButtons[4]);
        click(ttl.outputButtons[0]);
        waitFor(() -> (coils() & 0xf000000) == 0x7000000 && card.getTtlMask(0) == 0x10
                && card.getTtlDrive(0) == 0x1234abcc);
        waitFor(() -> hex(ttl.getInputField().getText()).equals("00000000") && hex(soft.getInputField().getText()).equals("7"));

        // ATT1 (coils 16-17): 0 dB = 3, 10 dB = 2, 20 dB = 1, 30 dB = 0; picked from its list, and typed.
        ImageAttenuator attenuator = find(panel, ImageAttenuator.class);
        @SuppressWarnings("unchecked")
        JComboBox<String> list = (JComboBox<String>) attenuator.getOutputField().getComponent();
        // The combo box's popup list is reached through its first accessible child.
        JList<?> items = ((ComboPopup) list.getAccessibleContext().getAccessibleChild(0)).getList();
        for (int i = 0; i < list.getItemCount(); i++)
        {
            int item = i;
            onEdt(() -> {
                list.setPopupVisible(true);
                Rectangle cell = items.getCellBounds(item, item);
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                {
                    // A press and a release inside the cell, 2 pixels in from its corner, select
                    // the item as a mouse would.
                    items.dispatchEvent(new MouseEvent(items, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                            cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
                }
                return null;
            });
            // Item text is in dB: "20" gives 3 - 20 / 10 = 1.
            int expected = 3 - Integer.parseInt(list.getItemAt(i)) / 10;
            waitFor(() -> (coils() >> 16 & 3) == expected && !sfp.inProgress());
        }
        onEdt(() -> {
            JTextField typed = (JTextField) list.getEditor().getEditorComponent();
            typed.setText("10.0");
            typed.postActionEvent();
            return null;
        });
        // "10.0" does not equal the listed text "10" yet maps to the same two bits, 2.
        waitFor(() -> (coils() >> 16 & 3) == 2); // not a listed text: summed from the listed settings
    }
}
