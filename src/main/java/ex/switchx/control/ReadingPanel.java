/*
 * Shows self test results for one switch card as a table with a row per relay, with a threshold
 * field and a statistics text pane beside it. Results arrive through addReadings, which rebuilds
 * the table, and through SetTextArea, which appends statistics text; setParagraphStyle then sets
 * their font. Entering a threshold sends it to the card through EXP2Restful, using the slot,
 * chassis and client from the Sfp. The base class's FIFO hooks are overridden to do nothing,
 * because results come only from those calls.
 */
package ex.switchx.control;

import ex.Sfp;
import ex.platform.PlatformCore;
import ex.swing.AbstractReadingPanel;
import ex.util.EXP2Restful;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The self test "Results" tab: a row per relay with its odometer, path
 * resistances and statuses, the contact resistance threshold, and the
 * statistics of the test.
 */
public class ReadingPanel extends AbstractReadingPanel
{
    public static final long serialVersionUID = -1;

    /**
     * Each row built in addReadings gives exactly these eight columns, in this order.
     */
    private static final String[] COLUMN_NAMES = { "Relay", "Odometer", "High Path Res", "Low Path Res",
            "Path Res", "High Path Res Variation", "Low Path Res Variation", "Status" };

    /**
     * Indexed by relay status code through text; codes outside 0 to 4 show as their number.
     */
    private static final String[] RELAY_STATUS = { "Undefined", "Pass", "Short", "Open", "Not Determined" };

    /**
     * Indexed by path resistance status code; codes outside 0 to 3 show as their number.
     */
    private static final String[] PATH_RES_STATUS = { "Undefined", "Pass", "High", "Not Determined" };

    /**
     * Contact resistance threshold of the self test; entering a value sets it on the card.
     * (No initializers: the super constructor creates both through getReadingInfoPanel.)
     */
    public JTextField thresholdLimit;

    private JTextPane statistics;

    public ReadingPanel(Sfp sfpCalls)
    {
        super(sfpCalls, COLUMN_NAMES, "Self Test");
    }

    @Override
    protected JPanel getReadingInfoPanel()
    {
        // Built once; later calls return the same panel.
        if (readingInfoPanel == null)
        {
            readingInfoPanel = new JPanel(new java.awt.GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 4, 4, 4);
            c.gridx = 0;
            c.gridy = 0;
            readingInfoPanel.add(new JLabel("Threshold"), c);
            c.gridx++;
            readingInfoPanel.add(getThresholdLimit(), c);

            c.gridx = 0;
            c.gridy++;
            // The statistics pane and the save button span both grid columns below the threshold
            // row.
            c.gridwidth = 2;
            JScrollPane scroll = new JScrollPane(getStatistics());
            scroll.setPreferredSize(new Dimension(220, 200));
            readingInfoPanel.add(scroll, c);

            c.gridy++;
            readingInfoPanel.add(getSaveToFileButton(), c);
        }
        return readingInfoPanel;
    }

    private JTextField getThresholdLimit()
    {
        if (thresholdLimit == null)
        {
            thresholdLimit = new JTextField(6);
            thresholdLimit.setToolTipText("Path resistance threshold of the self test; press Enter to set it.");
            thresholdLimit.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        // The text is trimmed and parsed as an int. Non-numeric input such as
                        // "12a" throws NumberFormatException and is reported as a warning instead
                        // of being sent.
                        EXP2Restful.switchPutSelfTestThreshold(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                                sfpCalls.getChassis(), Integer.parseInt(thresholdLimit.getText().trim()));
                    }
                    catch (IOException e)
                    {
                        sfpCalls.statusWarning("Failed to set threshold: " + PlatformCore.getMessage(e));
                    }
                    catch (NumberFormatException e)
                    {
                        sfpCalls.statusWarning("Failed to set threshold: " + e.getMessage());
                    }
                }
            });
        }
        return thresholdLimit;
    }

    private JTextPane getStatistics()
    {
        if (statistics == null)
        {
            statistics = new JTextPane();
            statistics.setEditable(false);
        }
        return statistics;
    }

    /**
     * Replaces the table with a row per relay.
     */
    public void addReadings(String[] relayNames, int[] relayOdometer, int[] highPathRes, int[] lowPathRes,
            int thresholdValue, int[] relayAgeStatus, int[] relayHighAgeStatus, int[] relayLowAgeStatus,
            int[] relayStatus)
    {
        // The table is cleared first so the new rows replace the old ones rather than being
        // appended.
        getClearTableAction().actionPerformed(null);
        getThresholdLimit().setText(Integer.toString(thresholdValue));
        // Rows stop at the shorter of relayStatus and relayNames. The other arrays are read at the
        // same index, so each needs at least that many entries.
        for (int i = 0; i < relayStatus.length && i < relayNames.length; ++i)
        {
            // The Path Res column shows relayAgeStatus as text, while the two variation columns
            // show their status numbers unchanged.
            addTableElement(new Object[] { relayNames[i], relayOdometer[i], highPathRes[i], lowPathRes[i],
                    text(PATH_RES_STATUS, relayAgeStatus[i]), relayHighAgeStatus[i], relayLowAgeStatus[i],
                    text(RELAY_STATUS, relayStatus[i]) });
        }
        // One change notice after all rows lets the table redraw once.
        getModel().fireTableDataChanged();
    }

    private static String text(String[] texts, int status)
    {
        // For example, status 2 in RELAY_STATUS gives "Short", while 7 or -1 give "7" or "-1".
        return status >= 0 && status < texts.length ? texts[status] : Integer.toString(status);
    }

    /**
     * Appends the text to the statistics; null clears them.
     */
    public void SetTextArea(String text)
    {
        StyledDocument document = getStatistics().getStyledDocument();
        try
        {
            if (text == null)
            {
                document.remove(0, document.getLength());
            }
            else
            {
                // New text goes at the end with no attributes of its own.
                document.insertString(document.getLength(), text, null);
            }
        }
        catch (BadLocationException ignored)
        {
        }
    }

    /**
     * Sets the statistics in a fixed width font so that their columns line up.
     */
    public void setParagraphStyle()
    {
        SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setFontFamily(style, "Monospaced");
        StyledDocument document = getStatistics().getStyledDocument();
        // The range covers only the text already present, so this call must follow the appends it
        // is meant to style.
        document.setParagraphAttributes(0, document.getLength(), style, false);
        document.setCharacterAttributes(0, document.getLength(), style, false);
    }

    @Override
    protected int retrieveData(int samples)
    {
        // The self test results are not read from a FIFO.
        return 0;
    }

    /**
     * This FIFO hook of the base class adds no rows; results arrive through the public overload
     * instead.
     */
    @Override
    protected int addReadings()
    {
        return 0;
    }

    @Override
    protected void doClearFifo()
    {
    }
}
