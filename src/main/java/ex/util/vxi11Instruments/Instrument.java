package ex.util.vxi11Instruments;

import ex.Sfp;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One GUI row for an instrument of a given Type: host field, GPIB combo box and status label, plus
 * the driver while connected. Rows that are not used are skipped by connect and discovery.
 */
public class Instrument
{
    public enum Type
    {
        InstrumentTypeCalibrator(0, "Calibrator"),
        InstrumentTypeDmm(1, "External DMM"),
        InstrumentTypeFuncGen(2, "Function Generator");


        //This contraption allows the enum to have multiple values/fields
        private final int intValue;
        private final String stringValue;

        /**
         * Accepts its values in any order. The last Integer and the last String win; a missing one
         * defaults to 0 or "".
         */
        Type(Object... objects)
        {
            Integer intValue = new Integer(0);
            String stringValue = new String();
            for (Object object : objects)
            {
                if (object instanceof Integer)
                {
                    intValue = (Integer) object;
                }
                else if (object instanceof String)
                {
                    stringValue = (String) object;
                }
            }

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue()
        {
            return intValue;
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }


    private JTextField host;
    private JComboBox gpib;
    private JLabel status;
    private Sfp sfpCalls;
    private Type type;
    private boolean used = true;
    private boolean enabled = true;
    public GenericVxi11Driver driver;
    public String calInfo;  //Calibration info string displayed during connection. Cleared on disconnect. Does not itself indicate connection state

    public Instrument(Sfp sfpCalls, Type type)
    {
        this.sfpCalls = sfpCalls;
        this.type = type;
    }

    /**
     * Returns the text field used to enter hostnames or IP addresses for Ethernet
     */
    public JTextField getHost()
    {
        if (host == null)
        {
            // The 6 is the column count, not a character limit.
            host = new JTextField(6);
        }
        return host;
    }

    /**
     * Returns the combo box used to select GPIB addresses
     */
    public JComboBox getGpib()
    {
        if (gpib == null)
        {
            gpib = new JComboBox();
            gpib.setEditable(true);
            // Only the width of 80 is chosen here. getSize() is still zero before layout, and fill
            // BOTH in addInRow stretches the box to the row height.
            Dimension d = gpib.getSize();
            d.width = 80;
            gpib.setPreferredSize(d);
        }
        return gpib;
    }

    /**
     * Returns the status label used to show model details
     */
    public JLabel getStatus()
    {
        if (status == null)
        {
            status = new JLabel("Disconnected");
        }
        return status;
    }

    /**
     * Adds this instrument row to the panel
     */
    public void addInRow(JPanel parent, int row)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 4, 4, 4);
        c.gridwidth = 1;
        c.gridheight = 1;
        c.gridy = row;
        c.gridx = 0;
        parent.add(new JLabel(this.type.toString()), c);

        c.gridx = 1;
        parent.add(this.getHost(), c);

        c.gridx = 2;
        parent.add(this.getGpib(), c);

        c.gridx = 3;
        parent.add(this.getStatus(), c);
    }

    /**
     * Connects to the instrument using the appropriate driver
     * @throws Exception the exception containing the reason for the failed connection.
     */
    public void connect() throws Exception
    {
        // An unused row does not connect, so driver stays null.
        if (!used)
        {
            return;
        }

        //Prevent control changes while connected or connecting
        setEnabled(false);
        
        String hostname = getHost().getText();
        // With no selection this gives "", which the check below rejects.
        String device = Objects.toString(getGpib().getSelectedItem(), "");
        if (hostname.length() < 1)
        {
            throw new Exception("You must specify a hostname to connect to the " + type.toString());
        }

        if (device.length() < 1)
        {
            throw new Exception("You must specify a device address to connect to the " + type.toString());
        }

        //Try to establish a connection using the appropriate driver class function
        String calPrompt;
        // Each branch casts driver back to the class that its connect returned.
        switch (type)
        {
            case InstrumentTypeCalibrator:
                driver = Calibrator.connect(hostname, device);
                calInfo = ((Calibrator)driver).getCalInfo();
                calPrompt = ((Calibrator)driver).getSelfCalPrompt();
                break;

            case InstrumentTypeDmm:
                driver = SlaveDMM.connect(hostname, device);
                calInfo = ((SlaveDMM)driver).getCalInfo();
                calPrompt = ((SlaveDMM)driver).getSelfCalPrompt();
                break;

            case InstrumentTypeFuncGen:
                driver = FunctionGenerator.connect(hostname, device);
                calInfo = ((FunctionGenerator)driver).getCalInfo();
                calPrompt = ((FunctionGenerator)driver).getSelfCalPrompt();
                break;

            default:
                throw new Exception("Invalid device type " + type.toString());
        }

        //Connection was successful, so fill device info
        while (driver.serial == null || driver.serial.length() < 1 || driver.serial.equals("0"))
        {
            //Typically came from a HP3458A that doesn't give us a serial number; the user will need to determine it
            driver.serial = JOptionPane.showInputDialog(String.format(Locale.US,
                    "The %s at TCP::%s::%s did not provide a serial number. Please enter it now.",
                    driver.model,
                    this.getHost().getText(),
                    this.getGpib().getSelectedItem().toString()));

            //If cancel was pushed, bail without allowing connection
            if (driver.serial == null)
            {
                // disconnect closes the driver that was just opened and re-enables the row.
                this.disconnect();
                throw new Exception("Cancelled");
            }
        }


        //Show a popup allowing the user to see and edit the cal information.
        calInfo = JOptionPane.showInputDialog(String.format(Locale.US,
                "The %s returned the following calibration information.\nCorrect it if necessary and click OK.",
                driver.model),
                calInfo);

        //If cancel was pushed, bail without allowing connection
        if (calInfo == null)
        {
            this.disconnect();
            throw new Exception("Cancelled");
        }

        //If the instrument wants us to perform self cal before proceeding, do so now.
        if (calPrompt != null && calPrompt.length() > 0)
        {
            int ret = javax.swing.JOptionPane.showConfirmDialog(null,
                    String.format(Locale.US, "%s: %s", driver.model, calPrompt),
                    String.format(Locale.US, "%s Setup", type.toString()),
                    javax.swing.JOptionPane.OK_CANCEL_OPTION);

            //If user hits cancel or closes the prompt, bail out of this connection attempt
            if (javax.swing.JOptionPane.OK_OPTION != ret)
            {
                this.disconnect();
                throw new Exception("Cancelled");
            }

        }

        //Update the status bar to show information about the instrument, and keep disabled
        getStatus().setText(String.format(Locale.US, "%s,%s,%s,%s",
                driver.manufacturer, driver.model, driver.serial, driver.version));

        // driver is non-null here, so host and GPIB stay disabled even if the row is enabled again
        // later.
        updateEnables();
    }

    private void updateEnables()
    {
        // Fields are editable only when the row is used, enabled and not connected.
        this.getHost().setEnabled(this.used && this.enabled && this.driver == null);
        this.getGpib().setEnabled(this.used && this.enabled && this.driver == null);
    }


    public void setEnabled(boolean en)
    {
        this.enabled = en;
        updateEnables();
    }

    public void setUsed(boolean use)
    {
        this.used = use;
        updateEnables();
    }

    /**
     * Disconnects from the instrument (if connected) and re-enables this instrument row for editing by the user
     */
    public void disconnect()
    {
        // Also runs when not connected; only the controls and status are reset then.
        if (driver != null)
        {
            driver.closeDevice();
            driver = null;
        }

        //Re-enable text fields so the user can edit hosts/gpibs as desired
        setEnabled(true);
        getStatus().setText("Disconnected");
        // Reset to "" rather than null.
        calInfo = "";
    }

    /**
     * Discovers devices on the instrument. If this row is not in use, just returns null.
     *
     * The result of discovery is returned as a Runnable instance that should be executed on the EDT after this thread
     * is finished.
     *
     * @param cache Optional cache of discovered device list for each hostname
     * @return the runnable that is to be executed
     */
    public Runnable discoverDevices(Map<String, Object[]> cache)
    {
        String h = this.getHost().getText();
        // Returns null for a disabled, unused or host-less row, so callers must check for it.
        if (!(this.enabled && this.used) || h.length() < 1)
        {
            return null;
        }

        //Try to short-circuit the discovery if there's a cache available already
        final Object[] devs;
        // The cache is keyed by the host text as typed. Rows sharing a host reuse one probe and
        // one array, including an empty result.
        if (cache != null && cache.containsKey(h))
        {
            devs = cache.get(h);
        }
        else
        {
            //Attempt discovery on GPIB addresses of the first GPIB interface
            devs = GenericVxi11Driver.discoverDevices(h, "gpib0,", 32).toArray();

            //Add the list to the cache
            if (cache != null)
            {
                cache.put(h, devs);
            }
        }

        //Return the discovered devices
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Replaces any address the user typed or picked with the discovered list.
                getGpib().removeAllItems();
                for (Object elem : devs)
                {
                    getGpib().addItem(elem);
                }
            }
        };

    }
}
