/*
 * Checks that a reading panel's get action returns at once when its count is empty: the button
 * still reads Get and the SFP reports no job in progress.
 */
package ex.swing;

import static ex.SfpFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ex.switchx.SwitchSfp;
import ex.switchx.control.ReadingPanel;

import org.junit.jupiter.api.Test;

/** Get of a reading panel (the panel's own calls, in this package). */
class AbstractReadingPanelTest
{
    @Test
    void getWithACountThatIsNoNumberEnds() throws Exception
    {
        SwitchSfp sfp = new SwitchSfp();
        ReadingPanel panel = onEdt(() -> new ReadingPanel(sfp));
        onEdt(() -> {
            // An empty count cannot be parsed as a number.
            panel.getCountTextField().setText("");
            panel.getReadingAction().actionPerformed(null);
            return null;
        });
        assertEquals("Get", panel.getGetReadingButton().getText());
        assertFalse(sfp.inProgress());
    }
}
