package ex.switchx.configure;

import ex.switchx.configuration.Relay;

import javax.swing.JComboBox;

/**
 * A pin of a device being configured: its name, its throw type when it is a
 * throw, and the combo box that picks the channel wired to it.
 */
public class Pin
{
    private final String pinName;
    private final Relay.Throw.Type type;
    private final JComboBox<String> channelsComboBox = new JComboBox<String>();

    public Pin(String pinName)
    {
        this(pinName, null);
    }

    public Pin(String pinName, Relay.Throw.Type type)
    {
        this.pinName = pinName;
        this.type = type;
    }

    public String getPinName()
    {
        return pinName;
    }

    public JComboBox<String> getChannelsComboBox()
    {
        return channelsComboBox;
    }
}
