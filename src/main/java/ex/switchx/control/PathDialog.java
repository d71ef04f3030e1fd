package ex.switchx.control;

import ex.util.Arrays;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @class PathDialog
 * @brief provides a user specified channel configuration setup.
 */
public class PathDialog extends JDialog 
{
    /**
     * Default designator for serial version.
     */
    public static final long serialVersionUID = -1;

    /**
     * Defines available modes to set channel configuration setup
     * 
     * @enum InputMode
     */
    public static enum InputMode 
    {
        /**
         * Select to connect listed channels (top box).
         */
        CONNECT("Connect"),
        /**
         * Select to connect listed channels (top box) to remove all connected channel mapping (bottom box) first.
         */
        RECONNECT("Reconnect"),
        /**
         * Select to disconnect listed channels (bottom box).
         */
        DISCONNECT("Disconnect"),
        /**
         * Select to report path information for listed channels (bottom box).
         */
        INFO("Details"),
        /**
         * Select to update listed possible paths (top box) from possible connections.
         */
        DISCOVER("Discover Paths"),
        /**
         * Select to open help window
         */
        HELP("Help");

        /**
         * To get relevant string type on access
         */
        private String string;

        /**
         * Constructor to set appropriate string type
         */
        private InputMode(String string) 
        {
            this.string = string;
        }

        /**
         * Provides the display string of the mode
         * 
         * @param None
         * 
         * @return Display string
         */
        public String toString() 
        {
            return string;
        }
    }

    /**
     * Channel information format
     */
    private static final String pathPrototype = "channel_name to channel_name";

    /**
     * Selected channel mode
     */
    private InputMode inputMode = null;

    /**
     * Dialog background pane
     */
    private Container backPane = null;

    /**
     * Top level tabs
     */
    private JTabbedPane tabPane = null;

    /**
     * Switches the help button action when the selected tab changes.
     */
    private ChangeListener tabChangeListener = null;
    
    /**
     * Holds channel information field.
     */
    private JScrollPane textScrollPane = null;

    /**
     * Displays manually entered path information.
     */
    private JTextArea textArea = null;

    /**
     * Holds connection information field.
     */
    private JScrollPane connectListScrollPane = null;

    /**
     * Displays connection information.
     */
    private JList connectList = null;

    /**
     * Supports tab specific button(s).
     */
    private JPanel tabButtonPanel = null;

    /**
     * Selects connect mode.
     */
    private AbstractButton connectButton = null;

    /**
     * Selects help mode (tab 1)
     */
    private AbstractButton helpButton = null;

    /**
     * Provides the help window
     */
    private Action helpAction = null;

    /**
     * Selects discover mode (tab 2)
     */
    private Action discoverAction = null;

    /**
     * Supports the list panel.
     */
    private JPanel listPanel = null;

    /**
     * Holds established connection information field.
     */
    private JScrollPane listScrollPane = null;

    /**
     * Selects connection mappings.
     */
    private JList list = null;

    /**
     * Holds the lists buttons.
     */
    private JPanel listButtonPanel = null;

    /**
     * Selects info mode.
     */
    private AbstractButton connectInfoButton = null;

    /**
     * Selects reconnect mode.
     */
    private AbstractButton reconnectButton = null;

    /**
     * Selects disconnect mode.
     */
    private AbstractButton disconnectButton = null;

    /**
     * Creates a modal dialog with the given title.
     * 
     * @param frame - frame
     * 
     * @return None
     */
    public PathDialog(Frame frame, String title) 
    {
        // Modal dialog: setVisible(true) blocks the caller until a mode button stores inputMode
        // and hides the dialog. The caller then reads getInputMode.
        super(frame, title, true);
        // The whole component tree is built lazily through getBackPane here, so pack below sizes
        // the dialog from those components' preferred sizes.
        setContentPane(getBackPane());
        setResizable(false);
        pack();
    }

    /**
     * Provides the selected input mode. 
     * 
     * @param None
     * 
     * @return Input mode
     */
    public InputMode getInputMode() 
    {
        // Null until a mode button is pressed, and again after clearInputMode. Closing the window
        // through its frame stores no mode, so callers should clear the mode before each showing.
        return inputMode;
    }

    /**
     * Sets the input mode to null. 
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
     * Provides the current user input (first input section). 
     * 
     * @return The current user input
     */
    public Object getTopInput() 
    {
        // The return type depends on the selected tab. The possible-paths tab gives an Object[] of
        // selected values, empty when nothing is selected; the other tab gives the typed String.
        // Callers must test the type.
        return getTabPane().getSelectedComponent() == getConnectListScrollPane() 
            ? (Object)getConnectList().getSelectedValues() : getTextArea().getText();
    }

    /**
     * Clears the current user input and moves the selection to the next line.
     * 
     * @return None
     */
    public void clearTopInput() 
    {
        if (getTabPane().getSelectedComponent() == getConnectListScrollPane()) 
        {
            // Advances to the row after the highest selected one and drops any multiple selection:
            // rows 2 and 5 selected gives row 6. A negative result leaves the selection untouched.
            int index = Arrays.max(getConnectList().getSelectedIndices());

            if (index >= 0) 
            {
                // JList ignores an index at or past the model size, so when the last row was
                // selected it stays selected.
                getConnectList().setSelectedIndex(index + 1);
            }
        }
        else 
        {
            // The text tab has no rows, so clearing it means emptying the typed text.
            getTextArea().setText("");
        }
    }

    /**
     * Provides the current channel mappings selected in the list box (second input section).
     * 
     * @return Current channel mappings selected in the list box
     */
    public Object[] getBottomInput() 
    {
        return getList().getSelectedValues();
    }

    /**
     * Returns a list model that is guaranteed to be a default list model.
     * 
     * @param list - Source object to list model
     * 
     * @return Referenced target object
     */
    private static DefaultListModel getDefaultListModel(JList list) 
    {
        // JList's no-argument constructor installs a read-only model, so the first add replaces it
        // with a DefaultListModel. Elements of a replaced model are not carried over.
        ListModel listModel = list.getModel();

        if (listModel instanceof DefaultListModel) 
        {
            return (DefaultListModel)listModel;
        }

        DefaultListModel defaultListModel = new DefaultListModel();
        list.setModel(defaultListModel);

        return defaultListModel;
    }

    /**
     * Adds the objects to the list of possible paths.
     * 
     * @param objects - Objects
     * 
     * @return None
     */
    public void addTopElements(Iterable<?> objects) 
    {
        DefaultListModel model = getDefaultListModel(getConnectList());

        for (Object object : objects) 
        {
            model.addElement(object);
        }
    }

    /**
     * Removes all elements from the list of possible paths.
     * 
     * @param None
     * 
     * @return None
     */
    public void removeAllTopElements() 
    {
        // Only a DefaultListModel is cleared. Before the first add, the list still holds its
        // initial empty read-only model, so there is nothing to remove.
        ListModel listModel = getConnectList().getModel();

        if (listModel instanceof DefaultListModel) 
        {
            ((DefaultListModel)listModel).removeAllElements();
        }
    }

    /**
     * Adds the object to the list of channel connections.
     * 
     * @return None
     */
    public void addBottomElement(Object object) 
    {
        DefaultListModel model = getDefaultListModel(getList());
        model.addElement(object);

        // Select the first row when nothing is selected, so the bottom buttons act on a row by
        // default.
        if (getList().isSelectionEmpty()) 
        {
            getList().setSelectedIndex(0);
        }
    }

    /**
     * Adds the objects to the list of channel connections.
     * 
     * @return None
     */
    public void addBottomElements(Iterable<?> objects) 
    {
        DefaultListModel model = getDefaultListModel(getList());

        for (Object object : objects) 
        {
            model.addElement(object);
        }

        if (getList().isSelectionEmpty()) 
        {
            getList().setSelectedIndex(0);
        }
    }

    /**
     * Removes the object from the list of channel connections.
     * 
     * @return None
     */
    public void removeBottomElement(Object object) 
    {
        DefaultListModel model = getDefaultListModel(getList());
        // Selected position before removal, or -1 when nothing is selected.
        int index = getList().getSelectedIndex();

        // removeElement drops only the first equal element, and does nothing if the object is
        // absent.
        model.removeElement(object);

        int size = model.getSize();

        // When the selected row is gone, the same position is selected, clamped to the last row.
        // Example: 5 rows with row 4 selected and removed leaves size 4, so row 3 is selected. An
        // emptied list keeps no selection.
        if (size > 0 && index >= 0 && ! getList().isSelectedIndex(index)) 
        {
            getList().setSelectedIndex(index = Math.min(index, size - 1));
        }
    }

    /**
     * Removes the objects from the list of channel connections.
     * 
     * @return None
     */
    public void removeBottomElements(Iterable<?> objects) 
    {
        DefaultListModel model = getDefaultListModel(getList());
        // Selected position before removal, or -1 when nothing is selected.
        int index = getList().getSelectedIndex();

        for (Object object : objects) 
        {
            // Each object removes at most its first equal element; absent objects are skipped.
            model.removeElement(object);
        }

        int size = model.getSize();

        // The same clamping rule as removeBottomElement, applied once after all removals.
        if (size > 0 && index >= 0 && ! getList().isSelectedIndex(index)) 
        {
            getList().setSelectedIndex(index = Math.min(index, size - 1));
        }
    }

    /**
     * Removes all connections channel connections.
     * 
     * @return None
     */
    public void removeAllBottomElements() 
    {
        ListModel listModel = getList().getModel();

        if (listModel instanceof DefaultListModel) 
        {
            ((DefaultListModel)listModel).removeAllElements();
        }
    }

    /**
     * Resets the dialog.
     * 
     * @return None
     */
    public void clear() 
    {
        // Resets the text and both lists, but not inputMode or the selected tab.
        getTextArea().setText("");
        removeAllTopElements();
        removeAllBottomElements();
    }

    /**
     * Provides the dialog background pane.
     * 
     * @return Background pane
     */
    private Container getBackPane() 
    {
        if (backPane == null) 
        {
            // Add order sets the vertical stacking: tabs, the tab buttons, the established-paths
            // list, then its buttons.
            backPane = Box.createVerticalBox();
            backPane.add(getTabPane());
            backPane.add(getTabButtonPanel());
            backPane.add(getListPanel());
            backPane.add(getListButtonPanel());
        }

        return backPane;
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
            // The listener is added before the tabs, so the first addTab, which selects tab 0,
            // fires it during construction. tabPane is already assigned above, so getTabPane
            // inside the listener returns this pane instead of building another.
            tabPane.addChangeListener(getTabChangeListener());
            tabPane.addTab("New Path", getTextScrollPane());
            tabPane.addTab("Possible Paths", getConnectListScrollPane());
        }

        return tabPane;
    }

    /**
     * Provides a listener that shows the discover action on the possible paths tab
     * and the help action otherwise.
     * 
     * @return Tab change listener
     */
    protected ChangeListener getTabChangeListener() 
    {
        if (tabChangeListener == null) 
        {
            tabChangeListener = new ChangeListener() 
            {
                public void stateChanged(ChangeEvent e) 
                {
                    // One button serves both tabs. setAction replaces its text and handler, so it
                    // shows Discover Paths on the possible-paths tab and Help otherwise.
                    getHelpButton().setAction(getTabPane().getSelectedComponent() 
                        == getConnectListScrollPane() ? getDiscoverAction() : getHelpAction());
                }
            };
        }

        return tabChangeListener;
    }

    /**
     * Provides a scroll pane to support manually entered path information.
     * 
     * @return Scroll pane to support manually entered path information
     */
    private JScrollPane getTextScrollPane() 
    {
        if (textScrollPane == null) 
        {
            textScrollPane = new JScrollPane(getTextArea());
            // A permanent vertical scroll bar keeps the pane width from changing once the text
            // passes the four visible rows.
            textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }

        return textScrollPane;
    }

    /**
     * Provides an area to type manually entered path information.
     * 
     * @return Area to type manually entered path information
     */
    private JTextArea getTextArea() 
    {
        if (textArea == null) 
        {
            textArea = new JTextArea();
            // Rows and columns set the preferred size, 4 lines by 25 characters, which pack uses.
            textArea.setRows(4);
            textArea.setColumns(25);
        }

        return textArea;
    }

    /**
     * Provides a scroll pane to list connection information.
     * 
     * @return Scroll pane to list connection information
     */
    private JScrollPane getConnectListScrollPane() 
    {
        if (connectListScrollPane == null) 
        {
            connectListScrollPane = new JScrollPane(getConnectList());
        }

        return connectListScrollPane;
    }

    /**
     * Provides a list of possible connections.
     * 
     * @return List of possible connections
     */
    private JList getConnectList() 
    {
        if (connectList == null) 
        {
            connectList = new JList();
            // Cell size comes from this prototype string rather than from the elements. The list
            // therefore keeps a fixed width even when empty, and longer entries are clipped.
            connectList.setPrototypeCellValue(pathPrototype);
        }

        return connectList;
    }

    /**
     * Provides a tab button panel to support tab specific buttons.
     * 
     * @return Tab button panel to support tab specific buttons
     */
    private JPanel getTabButtonPanel() 
    {
        if (tabButtonPanel == null) 
        {
            tabButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            tabButtonPanel.add(getConnectButton());
            tabButtonPanel.add(getHelpButton());
        }

        return tabButtonPanel;
    }

    /**
     * Provides a connect button.
     * 
     * @return Connect button
     */
    private AbstractButton getConnectButton() 
    {
        if (connectButton == null) 
        {
            connectButton = new JButton(InputMode.CONNECT.toString());
            connectButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent event) 
                {
                    // Each mode button stores its mode and then hides the dialog, which ends the
                    // modal setVisible(true) call in the caller.
                    inputMode = InputMode.CONNECT;
                    setVisible(false);
                }
            });
        }

        return connectButton;
    }

    /**
     * Provides a help button.
     * 
     * @return Help button
     */
    private AbstractButton getHelpButton() 
    {
        // Starts with the help action; the tab change listener swaps in the discover action on the
        // possible-paths tab.
        return helpButton == null ? helpButton = new JButton(getHelpAction()) : helpButton;
    }

    /**
     * Provides supporting help button.
     * 
     * @return Help button
     */
    private Action getHelpAction() 
    {
        if (helpAction == null) 
        {
            helpAction = new AbstractAction(InputMode.HELP.toString()) 
            {
                // AbstractAction is Serializable, so the anonymous subclass declares its own
                // version id.
                public static final long serialVersionUID = -1;
                public void actionPerformed(ActionEvent event) 
                {
                    inputMode = InputMode.HELP;
                    setVisible(false);
                }
            };
        }

        return helpAction;
    }

    /**
     * Provides a discover paths action.
     * 
     * @return Discover paths action
     */
    private Action getDiscoverAction() 
    {
        if (discoverAction == null) 
        {
            discoverAction = new AbstractAction(InputMode.DISCOVER.toString()) 
            {
                public static final long serialVersionUID = -1;
                public void actionPerformed(ActionEvent event) 
                {
                    inputMode = InputMode.DISCOVER;
                    setVisible(false);
                }
            };
        }

        return discoverAction;
    }

    /**
     * Provides the list panel.
     * 
     * @return List panel
     */
    private JPanel getListPanel() 
    {
        if (listPanel == null) 
        {
            listPanel = new JPanel();
            // The empty border carries only the title, with no drawn outline.
            listPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Established Paths"));
            listPanel.add(getListScrollPane());
        }

        return listPanel;
    }

    /**
     * Provides the list scrollpane.
     * 
     * @return List scrollpane
     */
    private JScrollPane getListScrollPane() 
    {
        if (listScrollPane == null) 
        {
            listScrollPane = new JScrollPane(getList());
        }

        return listScrollPane;
    }

    /**
     * Provides the list.
     * 
     * @return List 
     */
    private JList getList() 
    {
        if (list == null) 
        {
            list = new JList();
            list.setPrototypeCellValue(pathPrototype);
        }

        return list;
    }

    /**
     * Provides the list button panel.
     * 
     * @return List Button panel
     */
    private JPanel getListButtonPanel() 
    {
        if (listButtonPanel == null) 
        {
            listButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            listButtonPanel.add(getConnectInfoButton());
            listButtonPanel.add(getReconnectButton());
            listButtonPanel.add(getDisconnectButton());
        }

        return listButtonPanel;
    }

    /**
     * Provides the connect info button.
     * 
     * @return Connect info button
     */
    private AbstractButton getConnectInfoButton() 
    {
        if (connectInfoButton == null) 
        {   
            connectInfoButton = new JButton(InputMode.INFO.toString());
            connectInfoButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent event) 
                {
                    inputMode = InputMode.INFO;
                    setVisible(false);
                }
            });
        }

        return connectInfoButton;
    }

    /**
     * Provides the reconnect button.
     * 
     * @return Reconnect button
     */
    private AbstractButton getReconnectButton() 
    {
        if (reconnectButton == null) 
        {
            reconnectButton = new JButton(InputMode.RECONNECT.toString());
            reconnectButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent event) 
                {
                    inputMode = InputMode.RECONNECT;
                    setVisible(false);
                }
            });
        }

        return reconnectButton;
    }

    /**
     * Provides the disconnect button.
     * 
     * @return Disconnect button
     */
    private AbstractButton getDisconnectButton() 
    {
        if (disconnectButton == null) 
        {
            disconnectButton = new JButton(InputMode.DISCONNECT.toString());
            disconnectButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent event) 
                {
                    inputMode = InputMode.DISCONNECT;
                    setVisible(false);
                }
            });
        }

        return disconnectButton;
    }
}
