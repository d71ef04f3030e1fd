package ex.switchx.control;

import ex.Sfp;
import ex.switchx.SwitchCore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * @class PerformDialog
 * @brief provides a Self test initiate controls and results display.
 */
public class PerformDialog extends JDialog 
{
    /**
    * Default designator for serial version.
    */
    public static final long serialVersionUID = -1;

    /**
    * SFP calls provider used by the self test panels
    */
    private Sfp performDialogSfpCalls = null;

    /**
    * Selected input
    */
    private InputMode inputMode = null;

    /**
    * Dialog background pane
    */
    private Container backPane = null;

    /**
    * Dialog tab button panel
    */
    private JPanel tabButtonPanel = null;

    /**
    * Initiate selftest button
    */
    private AbstractButton initiateButton = null;

    /**
    * Top level tabs
    */
    private JTabbedPane tabPane = null;

    /**
    * Reading panel 
    */
    private ReadingPanel readingPanel = null;

    /**
    * Mainboard panel
    */
    private ImageBoard frameMainBoard = null;

    /**
    * Daughter board panel
    */
    private ImageBoard frameDaughterBoard = null;

    /**
     * Holds relay names
     */
    String[] relayNames_4410 = null;

    /**
     * Defines available modes to initiate selftest.
     * 
     * @enum InputMode
     */
    public static enum InputMode 
    {
    /**
     * Select to initiate SFP switch selftest
     */
    INITIATE("Start Test");

    /**
     * To get relevant string type on access
     */
    private String string;

    /**
     * Constructor to set appropriate mode string type
     */
    private InputMode(String string) 
    {
        this.string = string;
    }

    /**
     * Public interface to return appropriate selected mode string
     * 
     * @param None
     * 
     * @return Mode string
     */
    public String toString() 
    {
        return string;
    }
    }

    /**
     * Public interface for enable/disable relay threshold entry
     */
    @Override
    public void setEnabled(boolean value)
    {
        // Overrides the dialog-wide setter: only the threshold entry is toggled, and the dialog's
        // own enabled state is left unchanged. readingPanel exists only after the constructor's
        // getBackPane call.
        readingPanel.thresholdLimit.setEnabled(value);
    }

    /**
     * Creates a modal dialog with the given title
     * 
     * @param frame - frame, sfpCalls monitor provider to initiate selftest
     * 
     * @return None
     */
    public PerformDialog(Frame frame, String title, Sfp sfpCalls) 
    {
        super(frame, title, true);
        // Stored before getBackPane, which constructs the reading panel and both board panels with
        // it. Assigning it later would hand them null.
        performDialogSfpCalls = sfpCalls;
        // Building the back pane also creates initiateButton, readingPanel and both boards, which
        // the public methods below use without null checks.
        setContentPane(getBackPane());
        setResizable(false);
        pack();
        
        // 192 names, grouped in the order listed rather than by relay number. The array is handed,
        // together with the per-relay value arrays, to the reading panel and both board displays,
        // so their order is what those receive.
        relayNames_4410 = new String[]{"K51A", "K52A", "K53A", "K54A", "K55A", "K56A", "K57A", "K58A", "K59A", "K60A", 
                "K51B", "K52B", "K53B", "K54B", "K55B", "K56B", "K57B", "K58B", "K59B", "K60B", 
                "K61A", "K62A", "K63A", "K64A", "K65A", "K66A", "K67A", "K68A", "K69A", "K70A",
                "K61B", "K62B", "K63B", "K64B", "K65B", "K66B", "K67B", "K68B", "K69B", "K70B",
                "K71A", "K72A", "K73A", "K74A", "K75A", "K76A", "K77A", "K78A", "K79A", "K80A", 
                "K71B", "K72B", "K73B", "K74B", "K75B", "K76B", "K77B", "K78B", "K79B", "K80B",
                "K81A", "K82A", "K83A", "K84A", "K85A", "K86A", "K87A", "K88A", "K89A", "K90A",
                "K81B", "K82B", "K83B", "K84B", "K85B", "K86B", "K87B", "K88B", "K89B", "K90B",
                "K1A", "K2A", "K3A", "K4A", "K5A", "K6A", "K7A", "K8A", "K9A", "K10A", 
                "K1B", "K2B", "K3B", "K4B", "K5B", "K6B", "K7B", "K8B", "K9B", "K10B", 
                "K11A", "K12A", "K13A", "K14A", "K15A", "K16A", "K17A", "K18A", "K19A", "K20A", 
                "K11B", "K12B", "K13B", "K14B", "K15B", "K16B", "K17B", "K18B", "K19B", "K20B", 
                "K21A", "K22A", "K23A", "K24A", "K25A", "K26A", "K27A", "K28A", "K29A", "K30A", 
                "K21B", "K22B", "K23B", "K24B", "K25B", "K26B", "K27B", "K28B", "K29B", "K30B", 
                "K31A", "K32A", "K33A", "K34A", "K35A", "K36A", "K37A", "K38A", "K39A", "K40A", 
                "K31B", "K32B", "K33B", "K34B", "K35B", "K36B", "K37B", "K38B", "K39B", "K40B",
                "K41A", "K42A", "K43A", "K44A", "K45A", "K46A", "K47A", "K48A", "K49A", "K50A", 
                "K41B", "K42B", "K43B", "K44B", "K45B", "K46B", "K47B", "K48B", "K49B", "K50B",
                "K95", "K96", "K97", "K98", "K91", "K92", "K93", "K94", "K99", "K100", "K101", "K102"
                };
    }

    /**
     * Provides test initiate state
     * 
     * @param None
     * 
     * @return InputMode
     */
    public InputMode getInputMode() 
    {
        return inputMode;
    }

    /**
     * Clears the previous test initiate status
     * 
     * @param None
     * 
     * @return None
     */
    public void clearInputMode() 
    {
        inputMode = null;
    }

    /**
     * Updates the perform button text
     * 
     * @param title String to update
     * 
     * @return None
     */
    public void updatePerformButtonText(String title)
    {
        initiateButton.setText(title);
    }

    /**
     * Disables perform button
     * 
     * @param None
     * 
     * @return None
     */
    public void disablePerformButton()
    {
        initiateButton.setEnabled(false);
    }

    /**
     * Enable inttiate button to start selftest
     * 
     * @param None
     * 
     * @return None
     */
    public void enablePerformButton()
    {
        initiateButton.setEnabled(true);
    }

    /**
     * Provides the dialog background pane
     * 
     * @param None
     * 
     * @return Container to background pane
     */
    private Container getBackPane() 
    {
        if (backPane == null) 
        {
            backPane = Box.createVerticalBox();
            backPane.add(getTabButtonPanel());
            backPane.add(getTabPane());
        }

        return backPane;
    }

    /**
     * Provides intiate selftest panel
     * 
     * @param None
     * 
     * @return JPanel to selftest panel
     */
    private JPanel getTabButtonPanel() 
    {
        if (tabButtonPanel == null) 
        {
            tabButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            tabButtonPanel.add(getInitiateButton());
        }

        return tabButtonPanel;
    }

    /**
     * Provides the button that initiates the self test
     * 
     * @param None
     * 
     * @return AbstractButton to initiate the self test
     */
    private AbstractButton getInitiateButton() 
    {
        if (initiateButton == null) 
        {
            initiateButton = new JButton(InputMode.INITIATE.toString());
            // The fixed preferred size keeps the button width steady when updatePerformButtonText
            // changes its label.
            initiateButton.setPreferredSize(new Dimension(150, 25));
            initiateButton.setToolTipText("Initiates the self test");
            initiateButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent event) 
                {
                // Stores the mode and hides the dialog, ending the caller's modal setVisible(true)
                // call. The reading panel is re-enabled afterwards.
                inputMode = InputMode.INITIATE;
                setVisible(false);
                getReadingPanel().setEnabled(true);
                }
            });
        }

        return initiateButton;
    }

    /**
    * Provides the top level tabs.
    * 
    * @return Top level tabs
    */
    private JTabbedPane getTabPane() 
    {
        if (tabPane == null) 
        {
            tabPane = new JTabbedPane();
            // Tab order: results first, then the main and mezzanine board views.
            tabPane.addTab("Results", getReadingPanel());
            tabPane.addTab("Relay location (Main Board)", getMainBoard());
            tabPane.addTab("Relay location (Mezzanine Board)", getMezzanineBoard());
        }

        return tabPane;
    }

    /**
     * Provides results reading panel
     * 
     * @param None
     * 
     * @return ReadingPanel to results panel
     */
    private ReadingPanel getReadingPanel() 
    {
        if (readingPanel == null) 
        {
            readingPanel = new ReadingPanel(performDialogSfpCalls);
        }

        return readingPanel;
    }

    /**
     * Updates selftestpannel with relay values
     * 
     * @param relayOdometer, highPathRes, lowPathRes, relayStatus, relayAgeStatus, relayHighAgeStatus,
     *        relayLowAgeStatus, selftestStatus, thresholdValue
     * 
     * @return None
     */
    public void updateRelay(int[] relayOdometer, int[] highPathRes, int[] lowPathRes, int[] relayStatus,
                    int[] relayAgeStatus, int[] relayHighAgeStatus,
                    int[] relayLowAgeStatus, int selftestStatus, int thresholdValue) 
    {
        /** variable to track overall func switch status */
        boolean funcTestStatus = true;

        /** if board is not availble for functional testing */
        if (selftestStatus != SwitchCore.SELFTEST_FAILED &&
            selftestStatus != SwitchCore.SELFTEST_PASSED ) 
        {
            // Any status other than passed or failed ends here, with no readings or board colours
            // updated. The message dialog blocks until it is dismissed.
            JOptionPane.showMessageDialog(this, String.format("Self Test cannot be performed due to unknown errors\n"));
        } 
        else 
        {
            /** check status of all switches and report connection status */
            for (int i = 0; i < relayStatus.length; i++) 
            {
                // Any open or shorted relay clears funcTestStatus; an empty status array leaves it
                // true.
                if (relayStatus[i] == SwitchCore.SELFTEST_RELAY_OPEN || 
                    relayStatus[i] == SwitchCore.SELFTEST_RELAY_SHORT) 
                {
                    funcTestStatus = false;
                }
            }

            /** keep updating readings panel */
            readingPanel.addReadings(relayNames_4410, relayOdometer, highPathRes, lowPathRes, thresholdValue, relayAgeStatus, relayHighAgeStatus, relayLowAgeStatus, relayStatus);

            /** update relay component color code (to indicate test status) */
            frameMainBoard.updateMainBoardRelayDisplay(relayNames_4410, relayStatus, relayAgeStatus, funcTestStatus);
            frameDaughterBoard.updateDaughterBoardRelayDisplay(relayNames_4410, relayStatus, relayAgeStatus, funcTestStatus);

            /** popup a message indicating the self test is complete */
            if (selftestStatus == SwitchCore.SELFTEST_PASSED) 
            {
                // A passed overall status takes precedence, so this message shows even when a
                // relay was reported open or shorted.
                JOptionPane.showMessageDialog(this, String.format("Self Test Passed\n"));
            }
            else if (!funcTestStatus)
            {
                // Open or shorted relays get this message. Otherwise the status is failed, and the
                // generic fault message follows.
                JOptionPane.showMessageDialog(this, String.format("Self Test has detected few relays as faulty and Path Resistance cannot be measured\n"));
            }
            else
            {
                JOptionPane.showMessageDialog(this, String.format("Self Test has detected few relays as faulty\n"));
            }
        }
    }

    /**
     * Public interface for string format padding and returns formated string
     * 
     * @param padding length number and string to be formated
     * 
     * @return String fomated string
     */
    public String FormatString(int _padnum, String _str)
    {
		final StringBuilder sb = new StringBuilder();
        // Left-pads with '*' to _padnum characters: (6, "ab") gives "****ab". Math.max keeps the
        // size at zero when _str is already that long, so longer strings come back unchanged. A
        // null _str throws NullPointerException.
        final char[] pad = new char[Math.max(0, _padnum - _str.length())];
        Arrays.fill(pad, '*');
		return sb.append(pad).append(_str).toString();
	}

    /**
     * Updates relay statistics 
     * 
     * @param totalSwitches, totaltested, totalPassed, totalFailed, totalshorted, totalOpened,
     *        totalHighVal, totalNotDet, totalUnknown
     * 
     * @return None
     */
    public void updateStatistics(int totalSwitches, int totaltested, int totalPassed, int totalFailed, 
                                int totalshorted, int totalOpened, int totalHighVal, int totalNotDet, int totalUnknown)
    {
        readingPanel.SetTextArea(null);
        String statisticsOutput = String.format("RESULTS \n-------- \n\n");
        readingPanel.SetTextArea(statisticsOutput);

        // %3d right-aligns each count in three characters, so 7 becomes "  7". Values of 1000 or
        // more widen that line.
        statisticsOutput =  String.format("Total Relays  : %3d\r\n", totalSwitches) + 
                            String.format("Total Tested  : %3d\r\n", totaltested) + 
                            String.format("Total Passed  : %3d\n", totalPassed) +
                            String.format("Total Failed  : %3d\n", totalFailed) + 
                            String.format("Total Short   : %3d\n", totalshorted) + 
                            String.format("Total Open    : %3d\n", totalOpened) + 
                            String.format("Total High    : %3d\n", totalHighVal) + 
                            String.format("Total Not Det.: %3d\n", totalNotDet) +
                            String.format("Total Unknown : %3d\n", totalUnknown);
    
        readingPanel.SetTextArea(statisticsOutput);
        readingPanel.setParagraphStyle();
    }
    
    /**
     * Provides Main Board
     * 
     * @param None
     * 
     * @return ImageBoard to channel panel
     */
    private JPanel getMainBoard() 
    {
        if (frameMainBoard == null) 
        {
            // Created once and reused by every updateRelay call.
            frameMainBoard = new ImageBoard(performDialogSfpCalls , SwitchCore.SELFTEST_MAINBOARD);
        }

        return frameMainBoard;
    }
    
    /**
     * Provides Mezzenine Board
     * 
     * @param None
     * 
     * @return ImageBoard to mezzenine panel
     */
    private JPanel getMezzanineBoard() 
    {
        if (frameDaughterBoard == null) 
        {
            // Created once and reused by every updateRelay call.
            frameDaughterBoard = new ImageBoard(performDialogSfpCalls, SwitchCore.SELFTEST_MEZZANINEBOARD);
        }

        return frameDaughterBoard;
    }
}
