package ex.switchx.control;

import ex.Client;
import ex.Client.RetvalException;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Platform;
import ex.spec.Switch;
import ex.swing.FlowBreak;
import ex.swing.FlowPanel;
import ex.swing.FormSubmitListener;
import ex.swing.MenuButton;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.SwitchCore.CoilState;
import ex.switchx.SwitchCore.DisplayEntry;
import ex.switchx.SwitchCore.TtlState;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.configuration.Root;
import ex.switchx.configuration.SystemInfo;
import ex.switchx.control.Constants.Mode;
import ex.switchx.control.Constants.Scale;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.ConnectionException;
import ex.switchx.path.Connections;
import ex.switchx.path.Connections.ChannelNameComparator;
import ex.switchx.path.Connections.ConnectMode;
import ex.switchx.path.Connections.DummyConnection;
import ex.switchx.path.Connections.Path;
import ex.switchx.path.Connections.Stats;
import ex.switchx.path.MetaChannel;
import ex.util.Arrays;
import ex.util.DebugLog;
import ex.util.DebugLog.DebugListener;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SpinnerListModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

import org.w3c.dom.Document;

/** Switch control panel. */
public class ControlPanel extends JPanel implements SfpPanel {
    
    // Serialization version.
    public static final long serialVersionUID = -1L;

    /** Number of seconds to wait for monitor events.  <p>
     * @see ex.spec.Platform.Req#eventWait */
    private static int MONITOR_TIMEOUT_SEC = 3;
    
    /** Number of nanoseconds to wait for monitor events.  <p>
     * @see ex.spec.Platform.Req#eventWait */
    private static int MONITOR_TIMEOUT_NSEC = 0;
    
    /** Period of monitor tasks in milliseconds. */
    private static int MONITOR_TASK_PERIOD = 2000;
    
    /** Event mask to wait for switch settling. */
    private static int SETTLING_MASK = 1;
    
    /** Minimum divider size of the split pane in pixels. */
    private static int MIN_DIVIDER_SIZE = 6;
    
    /** Resize weight of the split pane when divider is visible. */
    private static double RESIZE_WEIGHT = 0.6;
    
    /** Maximum divider proportion of the split pane when divider
     * is visible. */
    private static double MAX_DIVIDER_PROPORTION = 0.8;
    
    /** Limit on the maximum number of paths returned by discover paths. */
    private static int DISCOVER_PATHS_LIMIT = 2000;
    
    /** The enumeration of control modes. */
    private static enum ControlMode {
        /**
         * The labels double as the radio item texts; getSelectedMode maps buttons back by
         * identity, not by label.
         */
        MONITOR("Monitor Only"), SYNC("Synchronous Control"),
        ASYNC("Asynchronous Control"), DISABLED("Disabled");
        
        private String string;
        ControlMode(String string) { this.string = string; }
        public String toString() { return string; }
    }
    
    /** The enumeration of save state modes. */
    private static enum SaveStateMode {
        /**
         * The label is used as the dialog title.
         */
        SAVE("Save State"), LOAD("Load State"), ERASE("Erase State");
        
        private String string;
        SaveStateMode(String string) { this.string = string; }
        public String toString() { return string; }
    }

    /** Pending connection paths. */
    private static class PendingPath {
        /**
         * The mode and path of one async path change, kept so revertPaths can apply the inverse.
         */
        private ConnectMode mode;
        private Path path;
        
        public PendingPath(ConnectMode mode, Path path) {
            this.mode = mode;
            this.path = path;
        }
    }

    /** The Sfp callbacks. */
    private Sfp sfpCalls = null;
    
    /** The flag indicating the panel has been started. */
    private boolean isStarted = false;

    /** The flag indicating the panel is visible. */
    private boolean isVisible = false;

    /** The flag indicating the panel is locked. */
    private boolean isLocked = false;

    /** The flag indicating the panel should be locked at initialize. */
    private boolean initLocked = true;

    /** The flag indicating the panel has been disconnected. */
    private boolean disconnected = true;

    /** The flag indicating the switch is settling. */
    private boolean settling = true;

    /** The flag indicating that asynchronous indicators have been applied. */
    private boolean asyncIndicators = false;

    /** The flag indicating the paths should be sorted in reverse order. */
    private boolean reverseSortPaths = false;
    
    /** The model of the switch in the configuration. */
    private String model = null;
    
    /** The change sequence. */
    private AtomicInteger changeSeq = new AtomicInteger();
    
    /** The current control mode. */
    private ControlMode currentControlMode = null;
    
    /** The flag indicating the self-test is running. */
    private boolean isSelfTestRunning = false;
    
    /** The flag indicating self test is supported. */
    private boolean isSelfTestSupported = false;

    /** The flag indicating the self-test is executed. */
    private boolean isSelfTestExecuted = false;

    /** The bit set that limits the IO space. */
    private IntegerBitSet clearBitSet = null;

    /** The pending coil state bit set. */
    private IntegerBitSet pendingBitSet = null;
    
    /** The applied coil state bit set. */
    private IntegerBitSet appliedBitSet = null;
    
    /** The reset mask bit set. */
    private IntegerBitSet resetMask = null;

    /** The reset mask bit set for clear state only. */
    private IntegerBitSet clearResetMask = null;
    
    /** The base channels keyed by name. */
    private Map<String, BaseChannel> baseChannels = null;

    /** The meta channels keyed by name. */
    private Map<String, MetaChannel> metaChannels = null;

    /** The external dummy connections. */
    private Collection<DummyConnection> externalConnections = null;

    /** The pending connection paths. */
    private List<PendingPath> pendingPaths = null;

    /** The configuration displays. */
    private Collection<DisplayEntry> displays = null;
    
    /** The controllables corresponding the configuration. */
    private Collection<Controllable> controllables = null;

    /** The form action URL to listener mappings. */
    private HashMap<String, FormSubmitListener> formListeners = null;
    
    /** The change listener for all controllables. */
    private ChangeListener changeListener = null;
    
    /** The timer for the monitor task. */
    private Timer timer = null;
    
    /** The debug connection statistics. */
    private Stats searchStats = null;
    
    /** The debug log file. */
    private DebugLog log = null;

    /** The debug log file date. */
    Calendar logDate = new GregorianCalendar();
    
    /** The dedicated client of the monitor thread. */
    private Client monitorClient = null;

    /** The monitor thread for the coil states. */
    private Thread monitorThread = null;

    /** The monitor timer task for the TTL states. */
    private TimerTask monitorTask = null;

    /** The tool bar. */
    private JToolBar toolBar = null;

    /** The help menu button. */
    private AbstractButton helpMenu = null;
    
    /** The color legend menu button. */
    private AbstractButton colorMenu = null;

    /** The mode menu button. */
    private AbstractButton modeMenu = null;

    /** The mode button group. */
    private ButtonGroup modeGroup = null;

    /** The monitor mode menu button. */
    private JRadioButtonMenuItem monitorModeButton = null;

    /** The sync mode menu button. */
    private JRadioButtonMenuItem syncModeButton = null;

    /** The async mode menu button. */
    private JRadioButtonMenuItem asyncModeButton = null;

    /** The mode change item listener. */
    private ItemListener modeListener = null;

    /** The save state menu button. */
    private AbstractButton saveStateMenu = null;

    /** The save state menu item button. */
    private AbstractButton saveStateButton = null;

    /** The load state menu item button. */
    private AbstractButton loadStateButton = null;

    /** The erase state menu item button. */
    private AbstractButton eraseStateButton = null;

    /** The self-test button. */
    private AbstractButton selftestButton = null;
    
    /** The self-test dialog. */
    private PerformDialog performDialog = null;
    
    /** The path button. */
    private AbstractButton pathButton = null;

    /** The path dialog. */
    private PathDialog pathDialog = null;
    
    /** The debug menu button. */
    private AbstractButton debugMenu = null;
    
    /** The show stats menu item button. */
    private AbstractButton showStatsButton = null;

    /** The clear stats menu item button. */
    private AbstractButton clearStatsButton = null;

    /** The show search menu item button. */
    private AbstractButton showSearchButton = null;

    /** The show in-use menu item button. */
    private AbstractButton showInUseButton = null;

    /** The show connections menu item button. */
    private AbstractButton showConnectionsButton = null;

    /** The set external channel menu item button. */
    private AbstractButton setExternalChannelButton = null;

    /** The clear external channel menu item button. */
    private AbstractButton clearExternalChannelButton = null;

    /** The add external connection menu item button. */
    private AbstractButton addExternalConnectionButton = null;

    /** The remove external connection menu item button. */
    private AbstractButton removeExternalConnectionButton = null;

    /** The reset system state button. */
    private AbstractButton resetButton = null;

    /** The main and side split pane. */
    private JSplitPane splitPane = null;

    /** The main panel. */
    private JPanel mainPanel = null;

    /** The header panel. */
    private JPanel headerPanel = null;

    /** The header label. */
    private JLabel headerLabel = null;

    /** The apply button. */
    private AbstractButton applyButton = null;

    /** The revert button. */
    private AbstractButton revertButton = null;

    /** The zoom button. */
    private JSpinner zoomButton = null;

    /** The zoom listener. */
    private ChangeListener zoomListener = null;

    /** The center scroll pane. */
    private JScrollPane centerScrollPane = null;

    /** The center panel. */
    private JPanel centerPanel = null;

    /** The center panel layout. */
    private LayoutManager centerPanelLayout = null;

    /** The side show info scroll pane. */
    private JScrollPane infoScrollPane = null;
    
    /** The html info pane. */
    private JTextPane infoPane = null;
    
    /** The html info link listener. */
    private HyperlinkListener infoLinkListener = null;
    
    /** The control panel constructor. */
    public ControlPanel(Sfp sfpCalls, boolean initLocked) {
        this.sfpCalls = sfpCalls;
        this.initLocked = initLocked;
        initialize();
    }
    
    /** Initialize the content panel. */
    private void initialize() {
        setLayout(new BorderLayout());
        add(getToolBar(), BorderLayout.NORTH);
        add(getSplitPane(), BorderLayout.CENTER);
        // The callback only marks the panel; the reload happens at the next start().
        sfpCalls.onDisconnect(new Runnable() {
            public void run() {
                disconnected = true;
            }
        });
    }
    
    /** Start the monitor/control. */
    public void start() {
        isStarted = true;
        // disconnected starts true and is set again by the onDisconnect callback. So the first
        // start, and every start after a disconnect, reloads the configuration; other starts only
        // re-apply the selected mode.
        if (disconnected) {
            // Cleared before the load begins, so a second start while loading does not begin
            // another load.
            disconnected = false;
            
            sfpCalls.progressStart();
            // The configuration is fetched off the event thread. Components are rebuilt in done(),
            // on the event thread, only after the fetch succeeds.
            new SwingWorker<Void, Void>() {
                public Void doInBackground() throws ConfigurationException,
                        IOException {
                    // Get configuration.
                    initConfiguration();
                    return null;
                }
                
                public void done() {
                    sfpCalls.progressFinish();
                    try {
                        get();
                        // Set up user interface.
                        clearInfo();
                        // Components must exist before resetControlMode sets their mode, listeners
                        // and enabled state.
                        initComponents();
                        resetControlMode();                        
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    catch (ExecutionException e) {
                        // After a failed load disconnected stays false, so a later start only
                        // re-applies the mode with the old components.
                        sfpCalls.statusWarning("Failed to start monitor/control: "
                                + PlatformCore.getMessage(e));
                    }
                }
            }.execute();
        }
        else {
            resetControlMode();
        }
    }

    /** Return the started property. 
     * @return the started property.
     */
    public boolean isStarted() {
        return isStarted;
    }
    
    /** Stop the panel as the current page is moved off. */
    public void stop() {
        isStarted = false;
        // DISABLED stops the monitor and disables the components. It does not unlock the card or
        // remove the async change listener.
        setControlMode(ControlMode.DISABLED);
        // Closing the log makes the next getDebugLog open a new one. If close fails, the reference
        // is kept.
        if (log != null) {
            try {
                log.close();
                log = null;
            }
            catch (IOException e) {
                // Ignore.
            }
        }
    }
    
    /** Close the panel as the card panel is rebuilt (a disconnect has occurred). */
    public void close() {
        stopMonitor();
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and getTimer builds
            // a new one on the next startMonitorTask.
            timer.cancel();
            timer = null;
        }
        if (log != null) {
            try {
                log.close();
                log = null;
            }
            catch (IOException e) {
                // Ignore.
            }
        }
    }
    
    /** Notify the panel of it's visible status.
     * @param value - true if panel is now visible.
     */
    public void visible(boolean value) {
        isVisible = value;
        // Hiding always stops both monitors, whatever the mode.
        if (!value) {
            stopMonitor();
        }
        else if (isStarted()) {
            // Only MONITOR and SYNC poll the device. ASYNC keeps the monitor off (setControlMode
            // stops it), and DISABLED shows nothing.
            ControlMode mode = getControlMode();
            if ((mode == ControlMode.MONITOR) || (mode == ControlMode.SYNC)) {
                startMonitor();
            }
        }
    }
    
    /** Notify the panel that it has been locked.
     * @param value - true if panel is now locked.
     */
    public void locked(boolean value) {
        isLocked = value;
        // Selecting the monitor button fires the mode listener, which runs doModeChange(MONITOR).
        // If it was already selected, no item event fires and the mode stays as it is.
        if (!value) {
            // Panel is no longer locked. Force monitor mode.
            getMonitorModeButton().setSelected(true);
        }
    }

    /** Reflow the components in the panel.
     * @param component - the component that has resized.
     */
    public void reflow(Component component) {
        getCenterPanel().revalidate();
    }

    /** Add a form action URL to listener mapping to listen for form submissions.
     * @param target - the form action target URL.
     * @param handler - the form submission listener.
     */
    public void addFormListner(String target, FormSubmitListener handler) {
        getFormListners().put(target, handler);
    }

    /** Show information in the side info pane.
     * @param html - the HTML text to display.
     */
    public void showInfo(String html) {
        // Text is compared before it is set, so repeating the same HTML keeps the reader's scroll
        // position.
        String currentText = getInfoPane().getText();
        // Points the side viewport back at the info pane if something else was put there.
        if (getSideScrollPane().getViewport().getView()
                != getInfoPane()) {
            getSideScrollPane().setViewportView(getInfoPane());
        }
        if (!currentText.equals(html)) {
            getInfoPane().setText(html);
            // Jumping to the top is skipped while the user drags the scroll bar.
            if (!getSideScrollPane().getVerticalScrollBar().getValueIsAdjusting()) {
                getInfoPane().setCaretPosition(0);
            }
        }
        // clearInfo hides the side pane with a zero divider; the first show makes the divider
        // grabbable again.
        if (getSplitPane().getDividerSize() < MIN_DIVIDER_SIZE) {
            getSplitPane().setDividerSize(MIN_DIVIDER_SIZE);
        }
        // A resize weight of exactly 1.0 marks the pane as hidden (set by clearInfo and
        // getSplitPane). The first show lets the left side take 60% of extra space and lays out at
        // preferred sizes.
        if (getSplitPane().getResizeWeight() == 1.0) {
            getSplitPane().setResizeWeight(RESIZE_WEIGHT);
            getSplitPane().resetToPreferredSizes();
        }
        else if (getSplitPane().getDividerLocation() >=
                getSplitPane().getMaximumDividerLocation()) {
            // If the divider was pushed to its maximum, it is pulled back to 80% of the width so
            // the info is visible.
            getSplitPane().setDividerLocation(MAX_DIVIDER_PROPORTION);
        }
    }

    /** Clear the info panel. */
    private void clearInfo() {
        getInfoPane().setText("");
        // A zero divider and weight 1.0 together hide the side pane; showInfo tests for weight 1.0
        // to undo this. The field is used directly, which relies on the constructor having built
        // the split pane.
        splitPane.setDividerSize(0);
        splitPane.setResizeWeight(1.0);
        getSplitPane().resetToPreferredSizes();
    }

    /** Fetch the system configuration from the server. */
    private void initConfiguration() throws ConfigurationException, IOException {
        // Runs on a SwingWorker thread; every collection cleared here is rebuilt below from the
        // new configuration.
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        int chassis = sfpCalls.getChassis();
        
        // External connections, dialog paths and pending paths refer to channels about to be
        // replaced, so they are dropped first.
        getExternalConnections().clear();
        getPathDialog().clear();
        getPendingPaths().clear();
        getDisplays().clear();
        
        SwitchCore.clearCaches();
        Map<String, Document> libraryMap = SwitchCore.getLibraries(client, slot, chassis);
        // The module definition is one entry of the library map; all values, this one included,
        // serve as the library set.
        Document configuration = libraryMap.get("moduleDefinition.dcf");
        Collection<Document> libraries = libraryMap.values();
        
        SystemInfo systemInfo = Configurations.compileSystemInfo(configuration);
        if (systemInfo != null) {
            model = systemInfo.model;
            reverseSortPaths = systemInfo.reversePaths;
        }
        else {
            // Without system info a fixed default model is assumed, and reverseSortPaths keeps its
            // previous value.
            model = "EX7000"; // If no system info, assume EX7000.
        }
        Collection<Relay> relays = Configurations.compileAllRelays(configuration);
        Collection<Attenuator> attenuators = Configurations.compileAllAttenuators(libraries);
        Collection<Pio> pios = Configurations.compileAllPios(libraries);
        Map<String, RelayDefinition> relayDefinitions = Configurations.compileRelayDefinitions(libraries, relays);
        Map<String, AttenuatorDefinition> attenuatorDefinitions = 
                Configurations.compileAttenuatorDefinitions(libraries, attenuators);
        
        // If a template, make a card specific configuration.
        Root.Type type = Configurations.getType(configuration);
        // For a template, relays and PIOs read from the card's relay ids are added to those
        // compiled from the configuration.
        if (type == Root.Type.template) {
            Map<Integer, String> relayDefinitionRemaps = Configurations.compileRelayDefinitionRemap(libraries);
            // The second pass fills the same relayDefinitions map with remapped definitions before
            // getRelayIds uses it.
            Configurations.compileRelayDefinitions(libraries, relayDefinitionRemaps, relayDefinitions);
            
            // Get the port remaps from the libraries.
            Map<Integer, Integer> portRemaps = Configurations.compilePortRemaps(libraries);
            
            List<List<RelayDefinition>> relayIds = SwitchCore.getRelayIds(client, slot, relayDefinitionRemaps,
                    relayDefinitions, chassis);
            relays.addAll(SwitchCore.getRelaysFromIds(relayIds, portRemaps, model));
            pios.addAll(SwitchCore.getPiosFromIds(relayIds, portRemaps, model));
        }
        
        Collection<ex.switchx.configuration.Channel> channels = Configurations.compileAllChannels(configuration);
        
        // Build the base switch channels.
        baseChannels = new HashMap<String, BaseChannel>();
        SwitchCore.addChannels(baseChannels, relays, channels);
        channels = null; // Drop reference.

        // Build the meta switch channels.
        Collection<Multiwire> multiwires = Configurations.compileAllMultiwires(configuration);
        metaChannels = new HashMap<String, MetaChannel>();
        // Meta channels are built over the base channels, so the base map has to be filled first.
        SwitchCore.addMultiwireChannels(baseChannels, metaChannels, multiwires);
        multiwires = null; // Drop reference.
        
        // Create valid switch bit set.
        clearBitSet = SwitchCore.getClearBitSet(relays, pios, attenuators, attenuatorDefinitions);
        // clearBitSet fixes the size of every coil bit set; pending and applied start as copies of
        // it.
        pendingBitSet = new IntegerBitSet(clearBitSet);
        appliedBitSet = new IntegerBitSet(clearBitSet);
        
        // Get the displays.
        displays = SwitchCore.getDisplays(Configurations.compileAllDisplays(libraries),
                relays, relayDefinitions, attenuators, attenuatorDefinitions, pios);
        
        // If in debug mode, initialize the search stats.
        if (sfpCalls.isDebug()) {
            // searchStats exists only in debug mode. The debug menu that reads it is only added
            // then too, and Connections calls receive null otherwise.
            searchStats = new Stats();
        }
        
        // Determine if card supports self test.
        isSelfTestSupported = EXP2Restful.switchGetSelfTestSupported(client, slot, chassis);
    }
    
    /** Initialize the components in the content panel. */
    private void initComponents() {
        // The reset masks are rebuilt from scratch, so bits from components removed below do not
        // remain.
        resetMask = null;
        clearResetMask = null;
        getFormListners().clear();
        getControllables().clear();
        // Removes the logo and any previous components.
        getCenterPanel().removeAll();
        
        // Add all the displays.
        Collection<AbstractControllable> relays = new ArrayList<AbstractControllable>();
        Collection<AbstractControllable> ttls = new ArrayList<AbstractControllable>();
        Collection<AbstractControllable> diagrams = new ArrayList<AbstractControllable>();
        Collection<AbstractControllable> rdbs = new ArrayList<AbstractControllable>();
        // The current zoom is read from the spinner, so rebuilt components match it.
        Scale scale = (Scale) getZoomButton().getValue();  
        for (DisplayEntry entry : displays) {
            if (entry.relays.size() > 0) {
                DefaultRelay relay;
                // If loading the image overlay throws an IOException, a plain DefaultRelay shows
                // the same relays.
                try {
                    // Use image overlay.
                    relay = new ImageRelay(sfpCalls, this, entry.relays,
                            scale, entry.display);
                }
                catch (IOException e) {
                    // IO exception, use default implementation.
                    relay = new DefaultRelay(sfpCalls, this, entry.relays);
                }
                relay.getResetMask(getResetMask());
                relay.getClearResetMask(getClearResetMask());
                // RDB is tested before DIAGRAM, so an id containing both goes with the RDBs.
                if (entry.display.id.contains(Display.RDB_ID)) {
                    rdbs.add(relay);
                }
                else if (entry.display.id.contains(Display.DIAGRAM_ID)) {
                    diagrams.add(relay);
                }
                else {
                    relays.add(relay);
                }
            }
            if (entry.attenuator != null) {
                DefaultPio pio;
                try {
                    // Use image overlay.
                    pio = new ImageAttenuator(sfpCalls, this, 
                            entry.attenuator, entry.attenuatorDefinition,
                            scale, entry.display);
                }
                catch (IOException e) {
                    // IO exception, use default implementation.
                    pio = new DefaultPio(sfpCalls, this, entry.attenuator);
                }
                // Attenuators join the relay group, not the TTL group.
                relays.add(pio); // Treat as signal.
            }
            if (entry.pio != null) {
                DefaultPio pio;
                try {
                    // Use image overlay.
                    pio = new ImagePio(sfpCalls, this, entry.pio,
                            scale, entry.display);
                }
                catch (IOException e) {
                    // IO exception, use default implementation.
                    pio = new DefaultPio(sfpCalls, this, entry.pio);
                }
                // Only hard PIOs form the TTL group; other PIOs go with the relays.
                if (entry.pio.type == Pio.Type.hard) {
                    ttls.add(pio);
                }
                else {
                    relays.add(pio);
                }
            }
        }
        
        // Controllables are kept in the order diagrams, relays, TTLs, RDBs, the same order as the
        // layout below.
        getControllables().addAll(diagrams);
        getControllables().addAll(relays);
        getControllables().addAll(ttls);
        getControllables().addAll(rdbs);

        // The center panel starts with FlowPanel's own layout. The leading flow layout is
        // installed on the first rebuild and kept after that.
        if (getCenterPanel().getLayout() != getCenterPanelLayout()) {
            getCenterPanel().setLayout(getCenterPanelLayout());
        }
        for (Component component : diagrams) {
            getCenterPanel().add(component);
        }
        if (diagrams.size() > 0) {
            // A FlowBreak after each non-empty group starts the next group on a new row.
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : relays) {
            getCenterPanel().add(component);
        }
        if (relays.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : ttls) {
            getCenterPanel().add(component);
        }
        if (ttls.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        for (Component component : rdbs) {
            getCenterPanel().add(component);
        }
        if (rdbs.size() > 0) {
            getCenterPanel().add(new FlowBreak());
        }
        
        // Glue is added only when something was added; otherwise a placeholder label marks the
        // empty configuration.
        if (getCenterPanel().getComponentCount() > 0) {
            // Absorb all excess space on right hand side.
            getCenterPanel().add(Box.createGlue());
        }
        else {
            getCenterPanel().add(new JLabel("(no components in configuration)"));
        }
        // For a single component wider than twice the pane height, the view scrolls down to half
        // its height. Example: preferred size 1200 x 800 in a 500-pixel-high pane; 1200 > 1000, so
        // y 400 is scrolled into view.
        if ((getControllables().size() == 1)
                && ((getControllables().iterator()).hasNext())) {
            // No other components in the list. Scroll to show
            // the component half visible in the viewport.
            Controllable controllable = getControllables().iterator().next();
            JViewport viewport = getCenterScrollPane().getViewport();
            Dimension size = ((Component) controllable).getPreferredSize();
            if (size.width > 2 * getCenterScrollPane().getHeight()) {
                viewport.scrollRectToVisible(new Rectangle(
                        0, size.height / 2, 0, 0));
            }
        }
        getCenterPanel().revalidate();
        getCenterPanel().repaint();
    }
    
    /** Set the scale of all the components.
     * @param scale - the new scale.
     */
    private void setAllComponentsScale(Scale scale) {
        // Update all the component values. 
        IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
        // Every current value is copied out first, because initComponents throws the components
        // away.
        IntegerBitSet ttlDrives = new IntegerBitSet();
        IntegerBitSet ttlInputs = new IntegerBitSet();
        IntegerBitSet ttlMasks = new IntegerBitSet();
        // The view origin is saved so zooming keeps the same position.
        Point point = getCenterScrollPane().getViewport().getViewPosition();
        
        getAllComponentsValues(bitSet);
        getAllTtlValues(ttlDrives, ttlMasks);
        for (Controllable controllable : getControllables()) {
            // Only PIOs with a TTL board (index >= 0) contribute inputs.
            if (controllable instanceof DefaultPio && ((DefaultPio) controllable).getTtlBoard() >= 0) {
                ttlInputs.setValue(((DefaultPio) controllable).getTtlBoard(), ((DefaultPio) controllable).getTtlInput());
            }
        }
        initComponents();
        // Re-applies the selected mode to the new components. For SYNC and ASYNC this passes
        // through a lock request that completes later.
        resetControlMode();
        // Restored against the applied set with fixConfidenceValue true, as when pending state is
        // shown.
        setAllComponentsValues(bitSet, getAppliedBitSet(), true);
        setAllTtlValues(ttlDrives, ttlInputs, ttlMasks);
        getCenterScrollPane().getViewport().setViewPosition(point);
    }
    
    /** Add the change listener to all components. */
    private void addAllComponentsListener(ChangeListener listener) {
        for (Controllable controllable : getControllables()) {
            controllable.addChangeListener(listener);
        }
    }
    
    /** Remove the change listener to all components. */
    private void removeAllComponentsListener(ChangeListener listener) {
        for (Controllable controllable : getControllables()) {
            controllable.removeChangeListener(listener);
        }
    }
    
    /** Set the mode on all components.
     * @param value - the new component mode.
     */
    private void setAllComponentsMode(Mode value) {
        for (Controllable controllable : getControllables()) {
            controllable.setMode(value);
        }
    }

    /** Set the enabled status on all components.
     * @param value - true if enabled, false if disabled.
     */
    private void setAllComponentsEnabled(boolean value) {
        for (Controllable controllable : getControllables()) {
            ((Component) controllable).setEnabled(value);
        }
    }
    
    /** Set the values of all the components from the supplied bit sets.
     * @param bitSet - the bit set of the states.
     * @param confidenceBitSet - the bit set of the confidence values.
     */
    private void setAllComponentsValues(IntegerBitSet bitSet,
            IntegerBitSet confidenceBitSet) {
        setAllComponentsValues(bitSet, confidenceBitSet, false);
    }

    /** Set the values of all the components from the supplied bit sets.
     * @param bitSet - the bit set of the states.
     * @param confidenceBitSet - the bit set of the confidence values.
     * @param fixConfidenceValue - true to fix the confidence value if not either
     * <code>passed</code> or <code>failed</code>.
     */
    private void setAllComponentsValues(IntegerBitSet bitSet,
            IntegerBitSet confidenceBitSet, boolean fixConfidenceValue) {
        for (Controllable controllable : getControllables()) {
            setComponentValues(controllable, bitSet, confidenceBitSet,   
                    fixConfidenceValue);
        }
    }
    
    /** Set the values of a component from the supplied bit sets.
     * @param controllable - the controllable component.
     * @param bitSet - a bit set with the proper size.
     * @param confidenceBitSet - a bit set with the proper size, 
     * or null if no confidence values to set.
     * @param fixConfidenceValue - true to fix the confidence value if not either
     * <code>passed</code> or <code>failed</code>.
     */
    private void setComponentValues(Controllable controllable,
            IntegerBitSet bitSet, IntegerBitSet confidenceBitSet,
            boolean fixConfidenceValue) {
        // Values are passed word by word; i is the word index shared by both sets.
        if (confidenceBitSet != null) {
            // Keep the confidence bits in sync with the value bits.
            int i = 0;
            Iterator<Integer> it = bitSet.asList().iterator();
            Iterator<Integer> itt = confidenceBitSet.asList().iterator();
            // Runs until both lists are exhausted; the shorter one is padded by passing null to
            // IntegerBitSet.intValue.
            while (it.hasNext() || itt.hasNext()) {
                controllable.setValue(i,
                        IntegerBitSet.intValue(it.hasNext() ? it.next() : null),
                        IntegerBitSet.intValue(itt.hasNext() ? itt.next() : null),
                        fixConfidenceValue);
                ++i;
            }
        }
        else {
            // Only bit values, no confidence bits.
            int i = 0;
            for (int value : bitSet.asList()) {
                // Without a confidence set, 0 is passed as confidence for every word.
                controllable.setValue(i, value, 0, fixConfidenceValue);
                ++i;
            }
        }
    }
    
    /** Get the values of all the components into the supplied bit set.
     * @param bitSet - the bit set for all the component values.
     */
    private void getAllComponentsValues(IntegerBitSet bitSet) {
        for (Controllable controllable : getControllables()) {
            getComponentValues(controllable, bitSet);
        }
    }
    
    /** Get the values of a component into the supplied bit set.
     * @param controllable - the controllable component.
     * @param bitSet - a bit set with the proper size.
     */
    private void getComponentValues(Controllable controllable, IntegerBitSet bitSet) {
        int i = 0;
        // Iterates a toArray snapshot while setValue writes into bitSet. Each controllable gets
        // the current word and returns the word to store, so calling this for each controllable in
        // turn lets all of them update the same words.
        for (int value : bitSet.toArray()) {
            bitSet.setValue(i, controllable.getValue(i, value));
            ++i;
        }
    }
    
    /** Get the values of all the ttl components into the supplied bit sets.
     * @param ttlDrives - the bit set for all the ttl drive values.
     * @param ttlMasks - the bit set for all the ttl mask values.
     */
    private void getAllTtlValues(IntegerBitSet ttlDrives,
            IntegerBitSet ttlMasks) {
        for (Controllable controllable : getControllables()) {
            if (controllable instanceof DefaultPio) {
                getTtlValues((DefaultPio) controllable, ttlDrives, ttlMasks);
            }
        }
    }
    
    /** Get the ttl values of a pio component into the supplied bit sets.
     * @param pio - the pio component.
     * @param ttlDrives - the bit set for all the ttl drive values.
     * @param ttlMasks - the bit set for all the ttl mask values.
     */
    private void getTtlValues(DefaultPio pio,
            IntegerBitSet ttlDrives, IntegerBitSet ttlMasks) {
        int board = pio.getTtlBoard();
        // A negative board marks a PIO with no TTL board; it contributes nothing.
        if (board >= 0) {
            ttlDrives.setValue(board, pio.getTtlDrive());
            ttlMasks.setValue(board, pio.getTtlMask());
        }
    }
    
    /** Set the ttl values on all the ttl components.
     * @param ttlDrives - the ttl drive bit set. 
     * @param ttlInputs - the ttl input bit set.
     * @param ttlMasks - the ttl input mask bit set.
     */
    private void setAllTtlValues(IntegerBitSet ttlDrives,
            IntegerBitSet ttlInputs, IntegerBitSet ttlMasks) {
        for (Controllable controllable : getControllables()) {
            if (controllable instanceof DefaultPio) {
                setTtlValues((DefaultPio) controllable, ttlDrives, ttlInputs,
                        ttlMasks);
            }
        }
    }
    
    /** Set the ttl values on a pio component.
     * @param pio - the pio component.
     * @param ttlDrives - the ttl drives bit set.
     * @param ttlInputs - the ttl input bit set.
     * @param ttlMasks - the ttl inputs masks bit set.
     */
    private void setTtlValues(DefaultPio pio, IntegerBitSet ttlDrives,
            IntegerBitSet ttlInputs, IntegerBitSet ttlMasks) {
        int i = 0;
        Iterator<Integer> it = ttlDrives.asList().iterator();
        Iterator<Integer> itt = ttlInputs.asList().iterator();
        Iterator<Integer> ittt = ttlMasks.asList().iterator();
        // Stops at the end of the shorter of inputs and masks. Drives may be shorter, and are then
        // set only for the words they have.
        while (itt.hasNext() && ittt.hasNext()) {
            // Only set the drive bit if it exists.
            if (it.hasNext()) {
                pio.setTtlDrive(i, it.next());
            }
            pio.setTtlInput(i, itt.next());
            pio.setTtlMask(i, ittt.next());
            ++i;
        }
    }
    
    /** Answer true if any of the components in the switch card need a
     * state with a confidence value.
     */
    private boolean doesAnyComponentNeedConfidence() {
        for (Controllable controllable : getControllables()) {
            if (controllable.hasConfidenceValues()) {
                return true;
            }
        }
        return false;
    }
    
    /** Return the change listener.  If on asynchronous pending state, the
     * component listeners goes to this listener. 
     * @return the change listener.
     */
    private ChangeListener getChangeListener() {
        // This listener is attached to the components only in ASYNC mode, and removed in MONITOR
        // and SYNC.
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    Object source = event.getSource();
                    if (source instanceof Controllable) {
                        // In ASYNC mode a click only writes the component's bits into the pending
                        // set; nothing reaches the device until Apply.
                        getComponentValues((Controllable) source, getPendingBitSet());
                        // With several components, all are redrawn from the merged pending set, so
                        // every one shows the same pending state, not only the one clicked. A
                        // single component already shows its own state.
                        if (getControllables().size() > 1) {
                            // Force the component state to the proper pending state.
                            setAllComponentsValues(getPendingBitSet(), getAppliedBitSet(), true);
                        }
                    }
                    // Runs for every event, including one from a source that is not a
                    // Controllable.
                    updatePendingState();
                }
            };
        }
        return changeListener;
    }
    
    /** Update the state when the pending state changes. */
    private void updatePendingState() {
        getHeaderLabel().setText("Pending...");
        getApplyButton().setEnabled(true);
        getRevertButton().setEnabled(true);
        setAsyncIndicators(true);
    }
    
    /** Set the asynchronous indicators.
     * @param value - the new state of the indicators.
     */
    private void setAsyncIndicators(boolean value) {
        // Acts only on a change, so repeated updatePendingState calls do not redraw every
        // component.
        if (value != asyncIndicators) {
            asyncIndicators = value;
            
            for (Controllable controllable : getControllables()) {
                if (controllable instanceof DefaultRelay) {
                    ((DefaultRelay) controllable).setTempIndicatedEnabled(value);
                }
                // Force the component state to the proper pending state.
                if (value) {
                    // When turning the indicators on, each component is also set to the pending
                    // state against the applied one.
                    setComponentValues(controllable, getPendingBitSet(), getAppliedBitSet(), true);
                }
            }
        }
    }
    
    /** Return the reference to the clear bit set. 
     * @return the clear bit set.
     */
    private IntegerBitSet getClearBitSet() {
        // These lazily created empty sets are a fallback before initConfiguration; after it, the
        // fields hold sets sized from the configuration.
        if (clearBitSet == null) {
            clearBitSet = new IntegerBitSet();
        }
        return clearBitSet;
    }
    
    /** Return the reference to the pending bit set. 
     * @return the pending bit set.
     */
    private IntegerBitSet getPendingBitSet() {
        if (pendingBitSet == null) {
            pendingBitSet = new IntegerBitSet();
        }
        return pendingBitSet;
    }
    
    /** Return the reference to the applied bit set. 
     * @return the applied bit set.
     */
    private IntegerBitSet getAppliedBitSet() {
        if (appliedBitSet == null) {
            appliedBitSet = new IntegerBitSet();
        }
        return appliedBitSet;
    }
    
    /** Return the reference to the reset bit set mask for all relays.
     * @return the reset mask bit set.
     */
    private IntegerBitSet getResetMask() {
        if (resetMask == null) {
            resetMask = new IntegerBitSet();
        }
        return resetMask;
    }

    /** Return the reference to the reset bit set mask for clear relays. 
     * @return the reset mask bit set.
     */
    private IntegerBitSet getClearResetMask() {
        if (clearResetMask == null) {
            clearResetMask = new IntegerBitSet();
        }
        return clearResetMask;
    }
    
    /** Return the reference to the external connections. 
     * @return the external connections.
     */
    private Collection<DummyConnection> getExternalConnections() {
        if (externalConnections == null) {
            externalConnections = new ArrayList<DummyConnection>();
        }
        return externalConnections;
    }

    /** Return the reference to the pending paths. 
     * @return the pending paths.
     */
    private List<PendingPath> getPendingPaths() {
        if (pendingPaths == null) {
            pendingPaths = new ArrayList<PendingPath>();
        }
        return pendingPaths;
    }

    /** Return the reference to the displays. 
     * @return the displays.
     */
    private Collection<DisplayEntry> getDisplays() {
        if (displays == null) {
            displays = new ArrayList<DisplayEntry>();
        }
        return displays;
    }

    /** Return the reference to the controllables. 
     * @return the controllables.
     */
    private Collection<Controllable> getControllables() {
        if (controllables == null) {
            controllables = new ArrayList<Controllable>();
        }
        return controllables;
    }

    /** Return the reference to the form action mappings. 
     * @return the form action mappings.
     */
    private HashMap<String, FormSubmitListener> getFormListners() {
        if (formListeners == null) {
            formListeners = new HashMap<String, FormSubmitListener>();
        }
        return formListeners;
    }

    /** Return the timer.
     * @return the timer.
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /** Start the monitor task and the monitor thread. */
    private void startMonitor() {
        startMonitorTask();
        startMonitorThread();
    }

    /** Start the monitor task. */
    private void startMonitorTask() {
        if (monitorTask == null) {
            final TtlState state = new TtlState(SwitchCore.getTtlCount(getDisplays()));
            final AtomicInteger updateSeq = new AtomicInteger();
            final Runnable update = new Runnable() {
                public void run() {
                    // Only update if no changes during the retrieve.
                    if (updateSeq.get() >= changeSeq.get()) {
                        // Same guard as the coil monitor. TTL values read before a stateChanged()
                        // call are not painted over the newer component state.
                        setAllTtlValues(state.drives, state.inputs, state.masks);
                    }
                }
            };
            
            monitorTask = new TimerTask() {
                public void run() {
                    try {
                        // Only IOException is caught. A failure from any step, including getting
                        // the client, is skipped and the next period tries again.
                        Client client = sfpCalls.getConnectedClient();
                        int slot = sfpCalls.getSlot();
                        
                        // Get state on the current thread.
                        updateSeq.set(changeSeq.get());
                        // The sequence is captured just before this read. Swapping the two steps
                        // would let a change made during the read go unnoticed. This runs on the
                        // Timer thread, so the Swing update is handed to the event queue.
                        state.get(client, slot, sfpCalls.getChassis());

                        // Once complete, switch to event queue.
                        EventQueue.invokeLater(update);
                    }
                    catch (IOException e) {
                        // Ignore failures. Will try again in the next period.
                    }
                }
            };
            // The first run comes after one period, then one run every MONITOR_TASK_PERIOD (2000
            // ms). The task keeps the TtlState created with it, sized from the displays at that
            // moment.
            getTimer().schedule(monitorTask, MONITOR_TASK_PERIOD, MONITOR_TASK_PERIOD);
        }
    }

    /** Start the monitor thread. */
    private void startMonitorThread() {
        if (monitorThread == null) {
            // A fresh Client for each monitor thread. The blocking event wait runs on this
            // duplicated connection, not the shared one, and stopMonitor ends the wait by closing
            // it.
            monitorClient = new Client();
            monitorThread = new Thread(new Runnable() {
                public void run() {
                    // The word count is the clear set length divided by INT_BITS; a length of
                    // three INT_BITS words gives 3. Whether confidence values are read is decided
                    // once per thread, from the components present now.
                    final CoilState state = new CoilState(
                            getClearBitSet().length() / IntegerBitSet.INT_BITS,
                            doesAnyComponentNeedConfidence());
                    final AtomicInteger updateSeq = new AtomicInteger();
                    // The request and response operations are created once and reused on every
                    // pass; only the request arguments change.
                    final Client.Operation req = Client.opCreate(Platform.Req.eventWait);
                    final Client.Operation resp = Client.opCreate(Platform.Resp.eventWait);
                    final Runnable update = new Runnable() {
                        public void run() {
                            // Stale-read guard. updateSeq holds changeSeq as it was before the
                            // read. If stateChanged() ran while the read was in flight, changeSeq
                            // is now larger and this result is dropped, so it cannot overwrite the
                            // user's newer change; the next pass reads again. Example: captured 4,
                            // a click during the read makes it 5, 4 >= 5 fails, and nothing is
                            // shown.
                            if (updateSeq.get() >= changeSeq.get()) {
                                getHeaderLabel().setText(settling ? "Settling..." : "Settled");
                                setAllComponentsValues(state.bitSet, state.confidenceBitSet);
                            }
                        }
                    };
                    
                    // Only differences from a captured value matter, so zeroing the sequence here
                    // cannot block an update. A capture taken before the reset is larger than the
                    // new value and still passes the check.
                    changeSeq.set(0);
                    
                    int slot = sfpCalls.getSlot();
                    Client client = null;
                    Client eventClient = null;
                    try {
                        // client serves the state reads; eventClient, a duplicate of the
                        // connection, carries only the event wait. If either cannot be obtained,
                        // the thread warns and ends before the loop.
                        client = sfpCalls.getConnectedClient(); 
                        sfpCalls.dupConnectedClient(monitorClient);
                        eventClient = monitorClient;
                    }
                    catch (IOException e) {
                        sfpCalls.statusWarning("Monitor failed to start: "
                                + PlatformCore.getMessage(e));
                        return;
                    }
                    
                    try {
                        // stopMonitor closes eventClient; over REST nothing else ends the loop.
                        while (eventClient.isConnected()) {
                            // Delay so the loop runs no more than
                            // once per second.
                            try {
                                // Throttles the loop to at most one pass per second, even when the
                                // wait returns at once. An interrupt is swallowed, so interrupting
                                // this thread does not end it.
                                Thread.sleep(1000);
                            }
                            catch (Exception e) {}
                            // Start event monitor with settling flag
                            req.setArgs(slot, MONITOR_TIMEOUT_SEC, MONITOR_TIMEOUT_NSEC,
                                    true, settling ? 0 : SETTLING_MASK, settling ? SETTLING_MASK : 0);
                            // req has just been given its arguments. The two mask arguments swap
                            // with settling: SETTLING_MASK goes in the last place while settling,
                            // and in the place before once settled. Over the socket protocol the
                            // wait is sent here and received after the state read, so the wait and
                            // the read overlap. Over REST nothing is sent here, and settling is
                            // polled below instead.
                            if (EXP2Restful.Card_Use_RestAPI(eventClient) == false) {
                                eventClient.opSend(0, req);
                                eventClient.send();
                            }
                            try {
                                // While a self test runs, the state read and its display update
                                // are skipped, but the loop and the settling check go on.
                                if (isSelfTestRunning == false) {
                                    // Get state on the current thread.
                                    updateSeq.set(changeSeq.get());
                                    state.get(client, slot, false, sfpCalls.getChassis());
                                    
                                    // Once complete, switch to event queue.
                                    EventQueue.invokeLater(update);
                                }
                            }
                            catch (RetvalException e) {
                                // A RetvalException from the state read is only shown and the loop
                                // continues. Other I/O failures leave the loop through the outer
                                // handlers.
                                sfpCalls.statusWarning("Monitor error: "
                                        + PlatformCore.getMessage(e));
                            }
                            // Now wait for the event to complete.
                            try {
                                // Wait for operation to finish
                                if (EXP2Restful.Card_Use_RestAPI(eventClient))  {
                                    if (isSelfTestRunning == false) {
                                        String cmd_resp;
                                        int chassis = sfpCalls.getChassis();
                                        Client.Operation Op = Client.opCreate(Switch.Req.switchGetIsDebounced);
                                        EXP2Restful.RestREQ restReq = EXP2Restful.EXP_2_Rest(Op, slot, chassis);
                                        cmd_resp = EXP2Restful.send_rest_req(eventClient, restReq, Op);
                                        // Only the exact reply "False" means settling. Any other
                                        // reply, null included, counts as settled.
                                        settling = "False".equals(cmd_resp);
                                    }
                                }
                                else    {
                                    // Collects the reply to the request sent before the state
                                    // read. Argument 1 carries the event bits, and a set settling
                                    // bit means the switch is still settling.
                                    eventClient.opRecv(0, resp);
                                    int event = (Integer) resp.getArg(1);
                                    settling = (event & SETTLING_MASK) != 0;
                                }
                            }
                            catch (RetvalException e) {
                                // This one return value is tolerated and the loop goes on to the
                                // next pass. Any other return value warns and ends the thread.
                                if (((Integer) e.getRetval()).intValue() != -2147450876) {
                                    sfpCalls.statusWarning(
                                            "Monitor failed: " + PlatformCore.getMessage(e));
                                    return;
                                }
                            }
                        }
                    }
                    catch (SocketException e) {
                        // Dedicated socket to this thread has closed, just return.
                    }
                    catch(IOException e) {
                        // The normal end is either eventClient reporting it is disconnected, or
                        // the SocketException caught silently above once stopMonitor closes the
                        // dedicated client. Any other I/O failure ends the monitor with a warning.
                        sfpCalls.statusWarning("Monitor failed: "
                                + PlatformCore.getMessage(e));
                    }
                }
            });
            monitorThread.start();
        }
    }

    /** Stop the monitor task and the monitor thread. */
    private void stopMonitor() {
        if (monitorTask != null) {
            // Cancelling stops future runs; a run already in progress finishes and may still queue
            // one update.
            monitorTask.cancel();
            monitorTask = null;
        }

        // Closing the dedicated client is what releases a monitor thread blocked in the event
        // wait. It has to come before the join, or the join could run to its timeout. The field is
        // not cleared; startMonitorThread creates a new Client each time.
        if (monitorClient != null) {
            monitorClient.close();
        }
        if (monitorThread != null) {
            try {
                // Waits at most 5000 ms. The reference is cleared whether or not the thread has
                // ended by then.
                monitorThread.join(5000);
            }
            catch (InterruptedException e) {}
            monitorThread = null;
        }
    }
    
    /** The child component has changed state. */
    public void stateChanged() {
        // Called by the child components when their state changes. Any monitor read in flight at
        // that moment is discarded when it arrives (see the update guards).
        changeSeq.getAndIncrement();
    }
    
    /** Return the reference to the tool bar. 
     * @return the tool bar.
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(getModeMenu());
            toolBar.add(getSaveStateMenu());
            toolBar.add(getSelftestButton());
            toolBar.add(getPathButton());
            // The debug menu, which uses searchStats, is added only in debug mode.
            if (sfpCalls.isDebug()) {
                toolBar.add(getStatsMenu());
            }
            toolBar.add(getResetButton());
            toolBar.add(getHelpMenu());
        }
        return toolBar;
    }

    /** Return the reference to the help menu button. 
     * @return the help menu.
     */
    private AbstractButton getHelpMenu() {
        if (helpMenu == null) {
            helpMenu = new MenuButton("Help");
            JPopupMenu menu = ((MenuButton) helpMenu).getPopupMenu();
            menu.add(getColorMenu());
        }
        return helpMenu;
    }

    /** Return the reference to the color legend menu item button. 
     * @return the color legend menu item button.
     */
    private AbstractButton getColorMenu() {
        if (colorMenu == null) {
            colorMenu = new JMenu("Color Legend");
            
            RectangularShape rectangle = new Rectangle2D.Double();
            int size = colorMenu.getFont().getSize();
            colorMenu.add(new JMenuItem("Commanded closed",
                    new ShapeIcon(rectangle, size, size, new Color(Constants.ACTIVE_COLOR)))
            );
            colorMenu.add(new JMenuItem("Read-back indicates closed",
                    new ShapeIcon(rectangle, size, size, new Color(Constants.INDICATED_COLOR)))
            );
            colorMenu.add(new JMenuItem("Commanded closed, read-back indicates open",
                    new ShapeIcon(rectangle, size, size, new Color(Constants.FAULTY_COLOR)))
            );
        }
        return colorMenu;
    }
    
    /** Return the reference to the mode menu button. 
     * @return the mode menu.
     */
    private AbstractButton getModeMenu() {
        if (modeMenu == null) {
            modeMenu = new MenuButton("Control Mode");
            // Stays disabled until setControlMode runs.
            modeMenu.setEnabled(false); // Enabled when a control mode is set. 
            JPopupMenu menu = ((MenuButton) modeMenu).getPopupMenu();
            menu.add(getMonitorModeButton());
            menu.add(getSyncModeButton());
            menu.add(getAsyncModeButton());
            getModeGroup().add(getMonitorModeButton());
            getModeGroup().add(getSyncModeButton());
            getModeGroup().add(getAsyncModeButton());
        }
        return modeMenu;
    }

    /** Return the reference to the mode button group. 
     * return the mode button group.
     */
    private ButtonGroup getModeGroup() {
        if (modeGroup == null) {
            modeGroup = new ButtonGroup();
        }
        return modeGroup;
    }

    /** Return the reference to the monitor mode menu item button. 
     * @return the monitor mode menu item button.
     */
    private AbstractButton getMonitorModeButton() {
        if (monitorModeButton == null) {
            monitorModeButton = new JRadioButtonMenuItem(ControlMode.MONITOR.toString());
            // Exactly one of monitor and sync is preselected, depending on initLocked; async never
            // is. The selection happens before the listener is added, so no mode change fires at
            // creation.
            if (initLocked != true) {
                monitorModeButton.setSelected(true);
            }
            monitorModeButton.addItemListener(getModeListener());
        }
        return monitorModeButton;
    }
    
    /** Return the reference to the sync mode menu item button. 
     * @return the sync mode menu item button.
     */
    private AbstractButton getSyncModeButton() {
        if (syncModeButton == null) {
            syncModeButton = new JRadioButtonMenuItem(ControlMode.SYNC.toString());
            if (initLocked == true) {
                syncModeButton.setSelected(true);
            }
            syncModeButton.addItemListener(getModeListener());
        }
        return syncModeButton;
    }

    /** Return the reference to the async mode menu item button. 
     * @return the async mode menu item button.
     */
    private AbstractButton getAsyncModeButton() {
        if (asyncModeButton == null) {
            asyncModeButton = new JRadioButtonMenuItem(ControlMode.ASYNC.toString());
            asyncModeButton.addItemListener(getModeListener());
        }
        return asyncModeButton;
    }

    /** Return the reference to the mode item listener. 
     * @return the mode item listener.
     */
    private ItemListener getModeListener() {
        if (modeListener == null) {
            modeListener = new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    // Deselect events fire too. The mode is read from the buttons, and an event
                    // with no button selected is skipped.
                    ControlMode mode = getSelectedMode();
                    if (mode != null) {
                        doModeChange(mode);
                    }
                }
            };
        }
        return modeListener;
    }
    
    /** Return the mode selected in the mode menu. 
     * @return the selected mode.
     */
    private ControlMode getSelectedMode() {
        if (getMonitorModeButton().isSelected()) {
            return ControlMode.MONITOR;
        }
        else if (getSyncModeButton().isSelected()) {
            return ControlMode.SYNC;
        }
        else if (getAsyncModeButton().isSelected()) {
            return ControlMode.ASYNC;
        }
        return null;
    }
    
    /** Return the reference to the way the control is in currently. 
     * @return the control mode.
     */
    private ControlMode getControlMode() {
        return currentControlMode;
    }
    
    /** Reset the control mode to current value. */
    private void resetControlMode() {
        // Re-runs the selected mode. For SYNC and ASYNC this also re-locks the card and reverts
        // pending paths; the mode is applied when that request completes.
        ControlMode mode = getSelectedMode();
        if (mode != null) {
            doModeChange(mode);
        }
    }

    /** Change control mode to the supplied value. */
    private void setControlMode(ControlMode mode) {
        // Handle mode specific parameters first.
        switch (mode) {
            // Every case sets the same controls, so the toolbar state depends only on the mode.
            // MONITOR and SYNC start the monitor only while the panel is visible.
            // currentControlMode is stored after the switch.
            case MONITOR:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                getSelftestButton().setEnabled(false);
                getPathButton().setEnabled(false);
                getResetButton().setEnabled(false);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                setAllComponentsMode(Mode.DISPLAY);
                removeAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                if (isVisible == true) {
                    startMonitor();
                }
                break;

            case SYNC:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                // The self-test button is enabled only when the card reports support; MONITOR and
                // DISABLED always disable it.
                if (isSelfTestSupported) {
                    getSelftestButton().setEnabled(true);
                }
                getPathButton().setEnabled(true);
                getResetButton().setEnabled(true);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                setAllComponentsMode(Mode.ACTIVE);
                // Without the listener, SYNC components no longer feed the pending set.
                removeAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                if (isVisible == true) {
                    startMonitor();
                }
                break;

            case ASYNC:
                getModeMenu().setEnabled(true);
                getSaveStateMenu().setEnabled(true);
                if (isSelfTestSupported) {
                    getSelftestButton().setEnabled(true);
                }
                getPathButton().setEnabled(true);
                getResetButton().setEnabled(true);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(true);
                getHeaderLabel().setText("");
                setAllComponentsMode(Mode.PASSIVE);
                addAllComponentsListener(getChangeListener());
                setAllComponentsEnabled(true);
                // Monitor updates would replace the pending state that ASYNC shows with the device
                // state.
                stopMonitor();
                break;

            // Reached for DISABLED. Components keep their mode and listeners; they are only
            // disabled.
            default:
                getModeMenu().setEnabled(false);
                getSaveStateMenu().setEnabled(false);
                getSelftestButton().setEnabled(false);
                getPathButton().setEnabled(false);
                getResetButton().setEnabled(false);
                getApplyButton().setEnabled(false);
                getRevertButton().setEnabled(false);
                getZoomButton().setEnabled(false);
                getHeaderLabel().setText("Idle");
                setAllComponentsEnabled(false);
                stopMonitor();
                break;
        }
        // Set the control mode in case checked again.
        currentControlMode = mode;
    }

    /** Return the reference to the save state menu button. 
     * @return the save state menu.
     */
    private AbstractButton getSaveStateMenu() {
        if (saveStateMenu == null) {
            saveStateMenu = new MenuButton("Saved States");
            saveStateMenu.setEnabled(false); // Enabled when a control mode is set. 
            JPopupMenu menu = ((MenuButton) saveStateMenu).getPopupMenu();
            menu.add(getSaveStateButton());
            menu.add(getLoadStateButton());
            menu.add(getEraseStateButton());
        }
        return saveStateMenu;
    }
    
    /** Return the reference to the save state menu item button. 
     * @return the save state menu item button.
     */
    private AbstractButton getSaveStateButton() {
        if (saveStateButton == null) {
            saveStateButton = new JMenuItem("Save State");
            saveStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doSaveStateDialog(SaveStateMode.SAVE);
                }
            });
        }
        return saveStateButton;
    }

    /** Return the reference to the load state menu item button. 
     * @return the load state menu item button.
     */
    private AbstractButton getLoadStateButton() {
        if (loadStateButton == null) {
            loadStateButton = new JMenuItem("Load State");
            loadStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doSaveStateDialog(SaveStateMode.LOAD);
                }
            });
        }
        return loadStateButton;
    }

    /** Return the reference to the erase state menu item button. 
     * @return the erase state menu item button.
     */
    private AbstractButton getEraseStateButton() {
        if (eraseStateButton == null) {
            eraseStateButton = new JMenuItem("Erase State");
            eraseStateButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doSaveStateDialog(SaveStateMode.ERASE);
                }
            });
        }
        return eraseStateButton;
    }

    /** Return the reference to self test button. 
     * @return the self test button.
     */
    private AbstractButton getSelftestButton() {
        if (selftestButton == null) {
            selftestButton = new JButton("Self Test");
            selftestButton.setEnabled(false);
            selftestButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Display the self test dialog.
                    getSelftestDialog().setLocationRelativeTo(getRootPane());
                    // The dialog is shown again after each test until it is closed without
                    // INITIATE. clearInputMode resets the choice, so the next pass does not start
                    // another test.
                    for (;;) {
                        getSelftestDialog().setVisible(true);
                        Object mode = getSelftestDialog().getInputMode();
                        if (mode != PerformDialog.InputMode.INITIATE) {
                            // Nothing left to do, dialog was dismissed.
                            break;
                        }
                        // Initiate the self test.
                        doPerform();
                        getSelftestDialog().clearInputMode();
                    }
                }
            });
        }
        return selftestButton;
    }

    /** Create the self-test dialog. 
     * @return the self-test dialog.
     */
    private PerformDialog getSelftestDialog() {
        if (performDialog == null) {
            Component parent = getRootPane();
            performDialog = new PerformDialog(
                    JOptionPane.getFrameForComponent(parent), "Self Test", sfpCalls);
        }
        return performDialog;
    }

    /** Perform the self-test. */
    private void doPerform() {
        sfpCalls.progressStart();
        // Disable perform Button
        getSelftestDialog().updatePerformButtonText("Test in progress");
        getSelftestDialog().disablePerformButton();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException, InterruptedException {
                try {
                    Client client = sfpCalls.getConnectedClient();
                    int slot = sfpCalls.getSlot();
                    int chassis = sfpCalls.getChassis();
                    boolean waitforSelftestComplete = true;

                    int dialogResult = JOptionPane.showConfirmDialog (ControlPanel.this,
                            "Please disconnect the frontpanel cable before proceeding...\n" +
                                    "'Yes' to Continue and 'No'/'Cancel' to Abort");
                    // Only Yes runs the test. No, Cancel or closing the dialog leave
                    // isSelfTestExecuted false, and done() then reads no results.
                    if(dialogResult == JOptionPane.YES_OPTION){
                        isSelfTestExecuted = true;
                    }
                    else {
                        isSelfTestExecuted = false;
                    }
                    
                    if (isSelfTestExecuted) {
                        // Disable self test dialog, no actions for self test.
                        getSelftestDialog().setEnabled(false);
                        // Set before initiating, so the monitor thread stops its state reads for
                        // the whole test.
                        isSelfTestRunning = true;
                        // Run and wait for self test complete
                        EXP2Restful.switchSelfTestInitiate(client, slot, chassis);
                        
                        // Polls every 300 ms until the card no longer reports a test in progress.
                        while (waitforSelftestComplete) {
                            Thread.sleep(300);
                            waitforSelftestComplete = EXP2Restful.switchWaitforSelfTestInProgress(client, slot, chassis);
                        }
                        
                        isSelfTestRunning = false;
                        // Enable self test dialog
                        getSelftestDialog().setEnabled(true);
                    }
                }
                catch(IOException | InterruptedException e) {
                    // The flag and the dialog are restored on failure too, before the exception
                    // reaches done().
                    isSelfTestRunning = false;
                    getSelftestDialog().setEnabled(true);
                    throw e;
                }                
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                // Enable perform Button & update perform button text
                getSelftestDialog().updatePerformButtonText("Start Test");
                // The perform button is restored whatever the outcome.
                getSelftestDialog().enablePerformButton();
                try {
                    get();

                    Client client = sfpCalls.getConnectedClient();
                    int slot = sfpCalls.getSlot();
                    int chassis = sfpCalls.getChassis();
                    // Results are read only after a confirmed run.
                    if (isSelfTestExecuted) {
                        // Get and update self test test result
                        getSelftestDialog().updateRelay(
                                EXP2Restful.switchGetSelfTestRelayOdometer(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestHighPathRes(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestLowPathRes(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestRelayStatus(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestRelayPathResStatus(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestHighPathResVariation(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestLowPathResVariation(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestStatus(client, slot, chassis),
                                EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis));
                        // Get and update switch test statistics
                        getSelftestDialog().updateStatistics(
                                EXP2Restful.switchGetTotal_Switches(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Tested(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Passed(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Failed(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Shorted(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Opened(client, slot, chassis),
                                EXP2Restful.switchGetTotal_HighVal(client, slot, chassis),
                                EXP2Restful.switchGetTotal_NotDetermined(client, slot, chassis),
                                EXP2Restful.switchGetTotal_Unknown(client, slot, chassis));
                    }
                }
                catch (InterruptedException e) {
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning("Self test failed: " + PlatformCore.getMessage(e));
                }
                catch (IOException e) {
                    sfpCalls.statusWarning("Failed to read self test results: " + PlatformCore.getMessage(e));
                }
                catch (NumberFormatException e) {
                    // A result the card refuses (no 200) comes as no number
                    sfpCalls.statusWarning("Failed to read self test results: " + e.getMessage());
                }
            }
        }.execute();
    }

    /** Return the reference to path button. 
     * @return the path button.
     */
    private AbstractButton getPathButton() {
        if (pathButton == null) {
            pathButton = new JButton("Path");
            pathButton.setEnabled(false);
            pathButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Display the path dialog.
                    getPathDialog().setLocationRelativeTo(getRootPane());
                    for (;;) {
                        getPathDialog().setVisible(true);
                        Object mode = getPathDialog().getInputMode();
                        // Each action runs, the choice is cleared, and the dialog is shown again.
                        // Any other mode, including a dismissed dialog, ends the loop.
                        if (mode == PathDialog.InputMode.CONNECT) {
                            // Attempt connect.
                            Object input = getPathDialog().getTopInput();
                            // A String is typed text still to be parsed; an array holds paths
                            // chosen from the discovered list.
                            if (input instanceof String) {
                                doConnect((String) input);
                            }
                            else if (input instanceof Object[]) {
                                Object[] inputs = (Object[]) input;
                                // Entries that are not Path objects leave null slots; the connect
                                // workers skip null paths.
                                Path[] paths = new Path[inputs.length];
                                for (int i = 0; i < inputs.length; ++i) {
                                    if (inputs[i] instanceof Path) {
                                        paths[i] = (Path) inputs[i]; 
                                    }
                                }
                                doConnect(paths, ConnectMode.CONNECT);
                            }
                        }
                        else if (mode == PathDialog.InputMode.HELP) {
                            doConnectHelp();
                        }
                        else if (mode == PathDialog.InputMode.DISCOVER) {
                            doDiscoverPaths();
                        }
                        else if (mode == PathDialog.InputMode.INFO) {
                            Object[] inputs = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputs.length];
                            for (int i = 0; i < inputs.length; ++i) {
                                if (inputs[i] instanceof Path) {
                                    paths[i] = (Path) inputs[i]; 
                                }
                            }
                            doConnectInfo(paths);
                        }
                        else if (mode == PathDialog.InputMode.RECONNECT) {
                            Object[] inputs = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputs.length];
                            for (int i = 0; i < inputs.length; ++i) {
                                if (inputs[i] instanceof Path) {
                                    paths[i] = (Path) inputs[i]; 
                                }
                            }
                            doConnect(paths, ConnectMode.RECONNECT);
                        }
                        else if (mode == PathDialog.InputMode.DISCONNECT) {
                            Object[] inputs = getPathDialog().getBottomInput();
                            Path[] paths = new Path[inputs.length];
                            for (int i = 0; i < inputs.length; ++i) {
                                if (inputs[i] instanceof Path) {
                                    paths[i] = (Path) inputs[i]; 
                                }
                            }
                            doConnect(paths, ConnectMode.DISCONNECT);
                        }
                        else {
                            // Nothing left to do, dialog was dismissed.
                            break;
                        }
                        getPathDialog().clearInputMode();
                    }
                }
            });
        }
        return pathButton;
    }
    
    /** Return the reference to the connection dialog. 
     * @return the connection dialog.
     */
    private PathDialog getPathDialog() {
        if (pathDialog == null) {
            Component parent = getRootPane();
            pathDialog = new PathDialog(
                    JOptionPane.getFrameForComponent(parent), "Paths");
        }
        return pathDialog;
    }

    /** Return the reference to the stats menu button. 
     * @return the stats menu button.
     */
    private AbstractButton getStatsMenu() {
        if (debugMenu == null) {
            debugMenu = new MenuButton("Debug");
            JPopupMenu menu = ((MenuButton) debugMenu).getPopupMenu();
            menu.add(getShowStatsItem());
            menu.add(getClearStatsItem());
            menu.addSeparator();
            menu.add(getShowSearchItem());
            menu.add(getShowInUseItem());
            menu.add(getShowConnectionsItem());
            menu.addSeparator();
            menu.add(getSetExternalChannelButton());
            menu.add(getClearExternalChannelButton());
            menu.addSeparator();
            menu.add(getAddExternalConnectionButton());
            menu.add(getRemoveExternalConnectionButton());
        }
        return debugMenu;
    }

    /** Return the reference to the show stats menu item button. 
     * @return the show stats menu item button.
     */
    private AbstractButton getShowStatsItem() {
        if (showStatsButton == null) {
            showStatsButton = new JMenuItem("Show Search Stats");
            showStatsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // searchStats is set here, because this menu exists only in debug mode.
                    showInfo(searchStats.toString());
                }
            });
        }
        return showStatsButton;
    }
    
    /** Return the reference to the clear stats menu item button. 
     * @return the clear stats menu item button.
     */
    private AbstractButton getClearStatsItem() {
        if (clearStatsButton == null) {
            clearStatsButton = new JMenuItem("Clear Search Stats");
            clearStatsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    searchStats.clear();
                }
            });
        }
        return clearStatsButton;
    }
    
    /** Return the reference to the show search menu item button. 
     * @return the show search menu item button.
     */
    private AbstractButton getShowSearchItem() {
        if (showSearchButton == null) {
            showSearchButton = new JMenuItem("Show Search");
            showSearchButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showInfo(Connections.showSearch());
                }
            });
        }
        return showSearchButton;
    }

    /** Return the reference to the show in-use menu item button. 
     * @return the show in-use menu item button.
     */
    private AbstractButton getShowInUseItem() {
        if (showInUseButton == null) {
            showInUseButton = new JMenuItem("Show In Use");
            showInUseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showInfo(Connections.showInUse(
                            baseChannels.values(), metaChannels.values()));
                }
            });
        }
        return showInUseButton;
    }

    /** Return the reference to the show connections menu item button. 
     * @return the show connections menu item button.
     */
    private AbstractButton getShowConnectionsItem() {
        if (showConnectionsButton == null) {
            showConnectionsButton = new JMenuItem("Show Connections");
            showConnectionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showInfo(Connections.showConnections(
                            baseChannels.values(), metaChannels.values()));
                }
            });
        }
        return showConnectionsButton;
    }

    /** Return the reference to the set external channel menu item button. 
     * @return the set external channel menu item button.
     */
    private AbstractButton getSetExternalChannelButton() {
        if (setExternalChannelButton == null) {
            setExternalChannelButton = new JMenuItem("Set As External Channel");
            setExternalChannelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setExternal(showChannelDialog("Set As External Channel",
                            sortExternalChannels(false).toArray()), true);
                }
            });
        }
        return setExternalChannelButton;
    }

    /** Return the reference to the clear external channel menu item button. 
     * @return the clear external channel menu item button.
     */
    private AbstractButton getClearExternalChannelButton() {
        if (clearExternalChannelButton == null) {
            clearExternalChannelButton = new JMenuItem("Set As Internal Channel");
            clearExternalChannelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setExternal(showChannelDialog("Set As Internal Channel",
                            sortExternalChannels(true).toArray()), false);
                }
            });
        }
        return clearExternalChannelButton;
    }

    /** Return the reference to the add external connection menu item button. 
     * @return the add external connection menu item button.
     */
    private AbstractButton getAddExternalConnectionButton() {
        if (addExternalConnectionButton == null) {
            addExternalConnectionButton = new JMenuItem("Add External Connection");
            addExternalConnectionButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Only channels already marked external are offered, at both ends.
                    List<?> channels = sortExternalChannels(true);
                    Object input = showChannelDialog("From Channel:", channels.toArray());
                    if (input instanceof BaseChannel) {
                        BaseChannel baseChannel = (BaseChannel) input;
                    
                        // A base channel connects only to another base channel; meta channels are
                        // removed from the second list.
                        channels.removeAll(metaChannels.values());
                        input = showChannelDialog("From channel "
                                + baseChannel + " to channel:", channels.toArray());
                        if (input instanceof BaseChannel) {
                            BaseChannel otherBaseChannel = (BaseChannel) input;
                            getExternalConnections().add(
                                    Connections.createDummyConnection(baseChannel, otherBaseChannel));
                        }
                    }
                    else if (input instanceof MetaChannel) {
                        MetaChannel metaChannel= (MetaChannel) input;
                        
                        // Limit channels to other meta channels.
                        Iterator<?> it = channels.listIterator();
                        // A meta channel connects only to a matching meta channel; the list is
                        // filtered in place.
                        while (it.hasNext()) {
                            Object object = it.next();
                            if ((!(object instanceof MetaChannel))
                                    || !((MetaChannel) object).matches(metaChannel)) {
                                it.remove();
                            }
                        }
                        input = showChannelDialog("From channel "
                                + metaChannel + " to channel:", channels.toArray());
                        if (input instanceof MetaChannel) {
                            MetaChannel otherMetaChannel = (MetaChannel) input;
                            try {
                                getExternalConnections().add(
                                        Connections.createDummyConnection(metaChannel, otherMetaChannel));
                            }
                            catch (ConnectionException e) {
                                sfpCalls.statusWarning(e.getMessage());
                            }
                        }
                    }
                }
            });
        }
        return addExternalConnectionButton;
    }

    /** Return the reference to the remove external connection menu item button. 
     * @return the remove external connection menu item button.
     */
    private AbstractButton getRemoveExternalConnectionButton() {
        if (removeExternalConnectionButton == null) {
            removeExternalConnectionButton = new JMenuItem("Remove External Connection");
            removeExternalConnectionButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    Object input = showChannelDialog("Remove External Connection",
                            getExternalConnections().toArray());
                    if (input instanceof DummyConnection) {
                        try {
                            Connections.destroyDummyConnection((DummyConnection) input);
                            // Dropped from the list only after the destroy succeeds, so a failed
                            // destroy keeps it listed.
                            getExternalConnections().remove(input);
                        }
                        catch (ConnectionException e) {
                            sfpCalls.statusWarning(e.getMessage());
                        }
                    }
                }
            });
        }
        return removeExternalConnectionButton;
    }
    
    /** Show a dialog of channels to guide the user.
     * @param message - the message to present to the user.
     * @param selectionValues - the selectable channels.
     * @return the selected channel.
     */
    private Object showChannelDialog(String message, Object[] selectionValues) {
        Component root = getToolBar().getRootPane();
        // Returns null when cancelled; callers test the result with instanceof.
        return JOptionPane.showInputDialog(root, message, null,
                JOptionPane.PLAIN_MESSAGE, null, selectionValues, null);
    }

    /** Sort the selected external channels.
     * @param external - true to select existing external channels, 
     * false to select non-external channels.
     * @return the sorted list of channels.
     */
    private List<?> sortExternalChannels(boolean external) {
        List<Channel> channels = new ArrayList<Channel>();
        for (BaseChannel channel : baseChannels.values()) {
            if (channel.isExternal() == external) {
                channels.add(channel);
            }
        }
        for (MetaChannel channel : metaChannels.values()) {
            if (channel.isExternal() == external) {
                channels.add(channel);
            }
        }
        // Base and meta channels are sorted together by name. A mutable list is returned so
        // callers can filter it.
        Collections.sort(channels, new ChannelNameComparator());
        return channels;
    }
    
    /** Set the external state of an object.
     * @param object - the object to change.
     * @param value - true to set object external.
     */
    private void setExternal(Object object, boolean value) {
        // A null from a cancelled dialog is ignored.
        if (object instanceof Channel) {
            ((Channel) object).setExternalOverride(value); 
        }
    }

    /** Return the reference to the reset button. 
     * @return the reset button.
     */
    private AbstractButton getResetButton() {
        if (resetButton == null) {
            resetButton = new JButton("Reset");
            resetButton.setEnabled(false);
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Apply and Revert are disabled because the reset replaces the state any
                    // pending change was based on.
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    doReset();
                }
            });
        }
        return resetButton;
    }
    
    /** Return the reference to the split pane between the main area and
     * side info pane. 
     * @return the split pane.
     */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setOneTouchExpandable(true);
            // The side pane stays hidden until showInfo; a zero divider and weight 1.0 give all
            // space to the main panel.
            splitPane.setDividerSize(0);
            splitPane.setResizeWeight(1.0);
            splitPane.setLeftComponent(getMainPanel());
            splitPane.setRightComponent(getSideScrollPane());
        }
        return splitPane;
    }

    /** Return the reference to the main panel of the switch page. 
     * @return the main panel.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
            mainPanel.add(getCenterScrollPane(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /** Return the reference to the header panel in the main panel.
     * @return the header panel.
     */
    private JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerPanel = new JPanel();
            headerPanel.setLayout(new GridBagLayout());
            int x = 0;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = x++;
            gridBagConstraints.gridy = 0;
            headerPanel.add(getApplyButton(), gridBagConstraints);
            gridBagConstraints.gridx = x++;
            gridBagConstraints.gridy = 0;
            headerPanel.add(getRevertButton(), gridBagConstraints);
            // Only the label takes extra width; fill and weight are reset afterwards, so the zoom
            // spinner keeps its preferred size.
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.gridx = x++;
            gridBagConstraints.gridy = 0;
            headerPanel.add(getHeaderLabel(), gridBagConstraints);
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.gridx = x++;
            gridBagConstraints.gridy = 0;
            headerPanel.add(getZoomButton(), gridBagConstraints);
        }
        return headerPanel;
    }

    /** Return the reference to the apply button in the header panel.
     * @return the apply button.
     */
    private AbstractButton getApplyButton() {
        if (applyButton == null) {
            applyButton = new JButton("Apply");
            applyButton.setEnabled(false);
            applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    // Pending paths are cleared before sending, so a later Revert does not undo
                    // paths that were applied.
                    getPendingPaths().clear();
                    doSetState();
                }
            });
        }
        return applyButton;
    }
    
    /** Return the reference to the revert button in the header panel.
     * @return the revert button.
     */
    private AbstractButton getRevertButton() {
        if (revertButton == null) {
            revertButton = new JButton("Revert");
            revertButton.setEnabled(false);
            revertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    getApplyButton().setEnabled(false);
                    getRevertButton().setEnabled(false);
                    doRevertPending();
                }
            });
        }
        return revertButton;
    }

    /** Return the reference to the label in the header panel.
     * @return the label.
     */
    private JLabel getHeaderLabel() {
        if (headerLabel == null) {
            headerLabel = new JLabel();
            headerLabel.setHorizontalAlignment(JLabel.CENTER);
        }
        return headerLabel;
    }

    /** Return the reference to the zoom button in the header panel.
     * @return the zoom button.
     */
    private JSpinner getZoomButton() {
        if (zoomButton == null) {
            zoomButton = new JSpinner();
            zoomButton.setEnabled(false);
            // A list model over all Scale values with a read-only text field, so only those values
            // can be chosen. The default is set before the listener is added, so creation triggers
            // no rebuild.
            zoomButton.setModel(new SpinnerListModel(Scale.values()));
            ((JSpinner.DefaultEditor) zoomButton.getEditor()).getTextField().setEditable(false);
            ((JSpinner.DefaultEditor) zoomButton.getEditor()).getTextField().setColumns(10);
            zoomButton.setValue(Scale.DEFAULT);
            zoomButton.addChangeListener(getZoomListener());
        }
        return zoomButton;
    }

    /** Return the reference to the zoom change listener.
     * @return the zoom change listener.
     */
    private ChangeListener getZoomListener() {
        if (zoomListener == null) {
            zoomListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Every zoom step rebuilds all components.
                    setAllComponentsScale((Scale) getZoomButton().getModel().getValue());
                }
            };
        }
        return zoomListener;
    }

    /** Return the reference to the main center scroll pane.
     * @return the center scroll pane.
     */
    private JScrollPane getCenterScrollPane() {
        if (centerScrollPane == null) {
            centerScrollPane = new JScrollPane();
            centerScrollPane.setViewportView(getCenterPanel());
            centerScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        }
        return centerScrollPane;
    }

    /** Return the reference to the center panel.
     * @return the center panel.
     */
    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new FlowPanel();

            URL url = DefaultSfp.class.getResource("images/VTI_logo_with_shadow.png");
            // The logo is shown only if the resource exists; the first initComponents removes it.
            if (url!= null) {
                Icon icon = new ImageIcon(url, "Vendor Logo");
                if (icon != null) {
                    centerPanel.add(new JLabel(icon));
                }
            }
        }
        return centerPanel;
    }
    
    /** Return the reference to the center panel layout.
     * @return the center panel layout.
     */
    private LayoutManager getCenterPanelLayout() {
        if (centerPanelLayout == null) {
            // Baseline alignment lines up components of different heights within a row.
            centerPanelLayout = new FlowLayout(FlowLayout.LEADING);
            ((FlowLayout) centerPanelLayout).setAlignOnBaseline(true);
        }
        return centerPanelLayout;
    }
    
    /** Return the reference to the side scroll pane.
     * @return the side scroll pane.
     */
    private JScrollPane getSideScrollPane() {
        if (infoScrollPane == null) {
            infoScrollPane = new JScrollPane();
            Dimension size = new Dimension(0, 0);
            // A zero minimum size lets the divider collapse the side pane completely.
            infoScrollPane.setMinimumSize(size);
        }
        return infoScrollPane;
    }

    /** Return the reference to the html info pane.
     * @return the html info pane.
     */
    private JTextPane getInfoPane() {
        if (infoPane == null) {
            infoPane = new JTextPane();
            infoPane.setEditable(false);
            infoPane.setContentType("text/html");
            EditorKit editorKit = infoPane.getEditorKit();
            // With automatic submission off, HTMLEditorKit reports a form submit to the hyperlink
            // listener as a FormSubmitEvent instead of loading the action URL.
            if (editorKit instanceof HTMLEditorKit) {
                ((HTMLEditorKit) editorKit).setAutoFormSubmission(false);
            }
            infoPane.addHyperlinkListener(getInfoLinkListener());
        }
        return infoPane;
    }
    
    /** Return the reference to the html info link listener. 
     * @return the html info link listener.
     */
    private HyperlinkListener getInfoLinkListener() {
        if (infoLinkListener == null) {
            infoLinkListener = new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent event) {
                    // Form submits go to a registered listener and link clicks to showDocument;
                    // entered and exited events are ignored.
                    if (event instanceof FormSubmitEvent) {
                        processFormListners((FormSubmitEvent) event);
                    }
                    else if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        sfpCalls.showDocument(event.getURL());
                    }
                }
            };
        }
        return infoLinkListener;
    }
    
    /** Process the form submission.
     * @param event - the form submission event.
     */
    private void processFormListners(FormSubmitEvent event) {
        if (formListeners != null) {
            // Looked up by the form action target; a submit with no registered listener is
            // dropped.
            FormSubmitListener listener = formListeners.get(event.getTarget());
            if (listener != null) {
                listener.formSubmit(event, parseFormData(event.getData()));
            }
        }
    }

    /** Parse the form data into a hash map.
     * @param data - the form data in the format of <code>name1=value1&name2=value2&name3=value3...</code>.
     * @return the hash map of form names to values.
     */
    private HashMap<String, String> parseFormData(String data) {
        HashMap<String, String> args = new HashMap<String, String>();
        // Values are not URL-decoded here. Each pair is split on '=' and only the first two parts
        // are kept. A name without '=' maps to "", and a repeated name keeps its last value.
        // Example: "a=1&b&c=x=y" gives a="1", b="" and c="x".
        for (String pair : data.split("&")) {
            String[] splitPair = pair.split("=");
            args.put(splitPair[0], (splitPair.length > 1) ? splitPair[1] : "");
        }
        return args;
    }
    
    /** Handle mode changes. Lock or unlock the card as necessary.
     * @param mode - the requested mode change.
     */
    private void doModeChange(ControlMode mode) {
        // SYNC and ASYNC take the card lock; MONITOR and DISABLED give it up.
        if ((mode == ControlMode.SYNC) || (mode == ControlMode.ASYNC)) {
            doLockingModeChange(mode);
        }
        else {
            doUnlockingModeChange(mode);
        }
    }

    /** Handle a locking mode change.
     * @param mode - the requested mode change, can only be SYNC or ASYNC.
     */
    private void doLockingModeChange(ControlMode mode) {
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                try {
                    Client client = sfpCalls.getConnectedClient();
                    int slot = sfpCalls.getSlot();
                    PlatformCore.lock(client, slot);
                }
                catch (RetvalException e) {
                    // A lock already held by this client counts as success.
                    if (((Integer) e.getRetval()).intValue() != Errors.NET_E_YOUR_LOCK) {
                        throw e;
                    }
                }
                // Pending path bits are undone in the pending set before the new mode is shown;
                // revertPathDialog in done() then clears the list.
                revertPaths();
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    revertPathDialog();
                    // The mode is set only after the lock succeeded.
                    setControlMode(mode);
                    if (mode == ControlMode.ASYNC) {
                        // ASYNC starts from the device state, loaded into both the pending and the
                        // applied set.
                        doGetState();
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    Component root = getToolBar().getRootPane();
                    JOptionPane.showMessageDialog(root, 
                            "Lock failed, reverting to monitor mode",
                            "Lock failed", JOptionPane.WARNING_MESSAGE);
                    // Selecting monitor fires the mode listener, which unlocks and switches to
                    // MONITOR.
                    getMonitorModeButton().setSelected(true);
                    return;
                }
            }
        }.execute();
    }
    

    /** Handle a unlocking mode change.
     * @param mode - the requested mode change, can only be MONITOR or DISABLE.
     */
    private void doUnlockingModeChange(ControlMode mode) {
        // isLocked is set from outside through locked(). Then no unlock is sent, and pending paths
        // are left as they are.
        if (isLocked) {
            // We own the lock, no unlock is necessary.
            setControlMode(mode);
        }
        else {
            sfpCalls.progressStart();
            new SwingWorker<Void, Void>() {
                public Void doInBackground() {
                    try {
                        Client client = sfpCalls.getConnectedClient();
                        int slot = sfpCalls.getSlot();
                        // An IOException from the unlock skips revertPaths, but the mode still
                        // changes in done().
                        PlatformCore.unlock(client, slot);
                        revertPaths();
                    }
                    catch (IOException e) {

                    }
                    return null;
                }

                public void done() {
                    sfpCalls.progressFinish();
                    // Runs whether or not the unlock succeeded.
                    revertPathDialog();
                    setControlMode(mode);
                }
            }.execute();
        }
    }
    
    /** Connect help, build information page from help text.
     */
    private void doConnectHelp() {
        showInfo(
                "<html>\n" +
                "<head>\n" +
                "<title>Path Help</title>\n" +
                "</head>\n" +
                "<body>\n" +
                "<h1>Path Help</h1>\n" +
                "<p>Paths are specified as a list of connected channels. When entering " +
                "a path, one can either specify two end-points, or a complete list " +
                "of channels connecting the starting point to the end.</p>\n" +
                "<p>When only two end-points are specified, a search is performed " +
                "to find the shortest complete path between the end-points. If a " +
                "path is found, switches will be closed to establish the path.</p>\n" +
                "<p>When more than two channels are specified, they must define a " +
                "complete path from the starting point to the end. If the path is " +
                "complete, switches will be closed to establish the path.</p>\n" +
                "<h2>Path Format</h2>\n" +
                "<p>Two end-points of a path can be specified as:</p>\n" +
                "<blockquote><pre>A->B</pre></blockquote>\n" +
                "<p>where <em>A</em> and <em>B</em> are channel names.</p>\n" +
                "<p>A complete path can be specified in two ways. Either as:</p>\n" +
                "<blockquote><pre>A->B,\nB->C,\nC->D</pre></blockquote>\n" +
                "<p>or abbreviated as:</p>\n" +
                "<blockquote><pre>A->B->C->D</pre></blockquote>\n" +
                "<p>Multiple paths can be specified in one string by separating " +
                "the paths with semicolons:</p>\n" +
                "<blockquote><pre>A->B;\nB->C, C->D;\nE->F->G</pre></blockquote>\n" +
                "<p>In any path string, spaces and new-lines are allowed around " +
                "channel names.</p>\n" +
                "</body>\n" +
                "</html>"
        );
    }
        
    /** Discover paths. Find all possible paths between external channels.
     */
    private void doDiscoverPaths() {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        // Old results are removed before the new search publishes.
        getPathDialog().removeAllTopElements();
        
        new SwingWorker<Void, Object>() {
            public Void doInBackground() throws ConnectionException {
                int count = 0;
                List<Channel> tempChannels = new ArrayList<Channel>();
                Set<Channel> channels = new LinkedHashSet<Channel>();
                Set<Channel> channelsFound = new HashSet<Channel>();
                Collection<Map<String, ? extends Channel>> channelMaps = new ArrayList<Map<String, ? extends Channel>>();

                // Meta channels are searched first, so their paths lead the result list.
                channelMaps.add(metaChannels);
                channelMaps.add(baseChannels);
                // tempChannels is reused, first for the external channels of this map, then for
                // the matches of each source channel.
                for (Map<String, ? extends Channel> channelMap : channelMaps) {
                    // Add state to linked list.
                    for (Map.Entry<String, ? extends Channel> entry : channelMap.entrySet()) {
                        Channel channel = entry.getValue();
                        // Only external channels are searched, as sources and as targets.
                        if (channel.isExternal()) {
                            // Channels marked external can be seen by paths.
                            tempChannels.add(channel);
                        }
                    }
                    // Sort the channels. Give meta channels precedence over the base channels.
                    Collections.sort(tempChannels, new ChannelNameComparator());
                    // reverseSortPaths reverses only the source order; the matches listed for each
                    // source stay in ascending name order.
                    if (reverseSortPaths) {
                        Collections.reverse(tempChannels);
                    }
                    channels.addAll(tempChannels);
                    tempChannels.clear();
                    
                    // Each channel is removed before its search, so it is never paired with itself
                    // and each pair is reported once, from the earlier channel. Because this loop
                    // empties the set, the base channels in the second pass are searched only
                    // among themselves.
                    Iterator<Channel> it = channels.iterator();
                    while (it.hasNext()) {
                        Channel channel = it.next();
                        it.remove(); // Remove channel to prevent connection to self.
                        Connections.canConnect(channel, channels, channelsFound, searchStats);
                        tempChannels.addAll(channelsFound);
                        channelsFound.clear();
                        Collections.sort(tempChannels, new ChannelNameComparator());
                        for (Channel channelFound : tempChannels) {
                            Path path = new Path(new Channel[] {
                                    channel, channelFound
                            });
                            // count grows with every path. With the limit of 2000, the first 2000
                            // paths are published, then the next one publishes "..." and ends the
                            // search.
                            if (count++ < DISCOVER_PATHS_LIMIT) {
                                publish(path);
                            }
                            else {
                                // Discontinue, too many paths to display.
                                publish("..."); // Show truncated in dialog.
                                return null;
                            }
                        }
                        tempChannels.clear();
                    }
                }
                return null;
            }

            // Batches from publish arrive here on the event thread.
            protected void process(List<Object> paths) {
                // Process from the event queue to keep dialog responsive.
                getPathDialog().addTopElements(paths);
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    get();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Discover paths failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Connect the supplied channel path names.
     * @param connect - the path names to connect.
     */
    private void doConnect(final String connect) {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        
        new SwingWorker<Path[], Void>() {
            public Path[] doInBackground() throws ConnectionException {
                // Paths are split on PATH_DELIMITER and channels on CHANNEL_DELIMITER; the help
                // page shows the accepted forms.
                String[] pathStrings = Arrays.parseList(connect, Constants.PATH_DELIMITER); 
                
                Collection<Path> paths = new ArrayList<Path>();
                for (String pathString : pathStrings) {
                    String[] names = Arrays.parseList(pathString,
                            Constants.CHANNEL_DELIMITER);
                    // Every path needs at least two channels. One bad path or unknown name fails
                    // the whole request before any switch changes.
                    if (names.length <= 0) {
                        throw new ConnectionException("Empty channel list.");
                    }
                    else if (names.length < 2) {
                        throw new ConnectionException("Path '" + pathString + 
                                "' must have more than one channel.");
                    }
                    
                    Channel[] channels = new Channel[names.length];
                    for (int i = 0; i < names.length; ++i) {
                        String name = names[i];
                        // A base channel name takes precedence over a meta channel of the same
                        // name.
                        Channel channel = baseChannels.get(name);
                        if (channel == null) {
                            channel = metaChannels.get(name);
                            if (channel == null) {
                                throw new ConnectionException(
                                        "No connections found to channel '" + name + "'");
                            }
                        }
                        channels[i] = channel;
                    }
                    paths.add(new Path(channels));
                }
                return paths.toArray(new Path[] {});
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    try {
                        // In debug mode the typed text is logged before the connect; a log failure
                        // does not stop the connect.
                        getDebugLog();
                        if (log != null) {
                            log.writeln(connect);
                        }
                    }
                    catch (IOException e) {
                        // Ignore failures.
                    }
                    // Hands the parsed paths to the connect for the current mode, from done() on
                    // the event thread.
                    doConnect(get(), ConnectMode.CONNECT);
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Connect failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Connect the supplied paths.
     * @param paths - the paths to connect.
     * @param connectMode - the connect mode. 
     */
    private void doConnect(final Path[] paths, final ConnectMode connectMode) {
        // Only SYNC and ASYNC connect; in any other mode the request is dropped.
        ControlMode mode = getControlMode();
        if (mode == ControlMode.SYNC) {
            doSyncConnect(paths, connectMode);
        }
        else if (mode == ControlMode.ASYNC) {
            doAsyncConnect(paths, connectMode);
        }
    }

    /** Connect the supplied paths. Live operation.
     * @param paths - the paths to connect.
     * @param mode - the connect mode. 
     */
    private void doSyncConnect(final Path[] paths,
            final ConnectMode mode) {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        
        new SwingWorker<Void, Path>() {
            public Void doInBackground() throws IOException, ConnectionException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                // Starts from a copy of the clear set filled with the live coil states, so the new
                // paths merge with what is already closed. The clear reset mask bits are then
                // removed, so reset values are not sent to the device.
                IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
                
                // Get current states, so merge paths.
                SwitchCore.getCoilStates(client, slot, true, bitSet, chassis); 
                // Remove all reset mask bits: don't send reset values to the device.
                bitSet.andNot(getClearResetMask());
                // On a ConnectionException the remaining paths are skipped, but the paths handled
                // so far are still written to the device. The exception is rethrown only after
                // that write.
                ConnectionException saveException = null;
                try {
                    for (Path path : paths) {
                        if (path != null) {
                            Connections.connectMode(bitSet, path, mode,
                                    searchStats);
                            // Published only after connectMode succeeded, so the dialog lists just
                            // the paths that were applied.
                            publish(path);
                        }
                    }
                }
                catch (ConnectionException e) {
                    // Don't allow this exception to cause the publish to skip, so only
                    // allow the valid paths to set the states. Throw the exception later.
                    saveException = e;
                }
                
                // Apply paths state to the switches.
                SwitchCore.setCoilStates(client, slot, true, bitSet,
                        getClearResetMask(),chassis, getDebugLog());
                
                if (saveException != null) {
                    throw saveException;
                }
                return null;
            }

            protected void process(List<Path> paths) {
                // Process from the event queue to keep dialog responsive.
                if (mode == ConnectMode.CONNECT) {
                    getPathDialog().addBottomElements(paths);
                }
                else if (mode == ConnectMode.DISCONNECT) {
                    // RECONNECT leaves the dialog list as it is.
                    getPathDialog().removeBottomElements(paths);
                }
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    get();
                    if (mode == ConnectMode.CONNECT) {
                        getPathDialog().clearTopInput();
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Connect failed: " + PlatformCore.getMessage(e));
                }
                // The re-read runs after a failure too, because earlier paths may already have
                // been written.
                getHeaderLabel().setText("Settling...");
                doGetState();
            }
        }.execute();
    }
    
    /** Connect the supplied paths. Pending operation.
     * @param paths - the paths to connect.
     * @param mode - the connect mode. 
     */
    private void doAsyncConnect(final Path[] paths,
            final ConnectMode mode) {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        
        new SwingWorker<Void, Path>() {
            public Void doInBackground() throws IOException, ConnectionException {
                for (Path path : paths) {
                    if (path != null) {
                        // Changes only the pending set; the device is untouched until Apply. The
                        // first failing path stops the rest, while earlier paths stay in the
                        // pending set.
                        Connections.connectMode(getPendingBitSet(), 
                            path, mode, searchStats);
                        publish(path);
                    }
                }
                return null;
            }

            protected void process(List<Path> paths) {
                // Process from the event queue to keep dialog responsive.
                for (Path path : paths) {
                    // Only CONNECT and DISCONNECT are recorded for revert, so revertPaths does not
                    // undo a RECONNECT.
                    if ((mode == ConnectMode.CONNECT) || (mode == ConnectMode.DISCONNECT)) {
                        getPendingPaths().add(new PendingPath(mode, path));
                    }
                }
                if (mode == ConnectMode.CONNECT) {
                    getPathDialog().addBottomElements(paths);
                }
                else if (mode == ConnectMode.DISCONNECT) {
                    getPathDialog().removeBottomElements(paths);
                }
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    get();
                    if (mode == ConnectMode.CONNECT) {
                        getPathDialog().clearTopInput();
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Connect failed: " + PlatformCore.getMessage(e));
                }
                // Redrawn even after a failure, since earlier paths are already in the pending
                // set.
                setAllComponentsValues(getPendingBitSet(), getAppliedBitSet(), true);
                updatePendingState();
            }
        }.execute();
    }
    
    /** Revert the pending path operations. */
    private void revertPaths() {
        // Undone newest first, each CONNECT by a DISCONNECT and each DISCONNECT by a CONNECT, so
        // overlapping paths return in reverse order. No stats are kept for the undo. The list is
        // read here and not cleared; revertPathDialog clears it and must run after this.
        ListIterator<PendingPath> it = getPendingPaths().listIterator(
                getPendingPaths().size());
        while (it.hasPrevious()) {
            PendingPath pendingPath = it.previous();
            // Failures of a single undo are ignored and the rest are still undone.
            try {
                if (pendingPath.mode == ConnectMode.CONNECT) {
                    Connections.connectMode(getPendingBitSet(), pendingPath.path,
                            ConnectMode.DISCONNECT, null);
                }
                else if (pendingPath.mode == ConnectMode.DISCONNECT) {
                    Connections.connectMode(getPendingBitSet(), pendingPath.path,
                            ConnectMode.CONNECT, null);
                }
            }
            catch (ConnectionException e) {
                // Ignore the error should not happen.
            }
        }
    }

    /** Revert the path dialog. */
    private void revertPathDialog() {
        // Applies the inverse of each pending path to the dialog list, then forgets all pending
        // paths.
        for (PendingPath pendingPath : getPendingPaths()) {
            if (pendingPath.mode == ConnectMode.CONNECT) {
                getPathDialog().removeBottomElement(pendingPath.path);
            }
            else if (pendingPath.mode == ConnectMode.DISCONNECT) {
                getPathDialog().addBottomElement(pendingPath.path);
            }
        }
        getPendingPaths().clear();
    }

    /** Revert any pending connection operations. 
     */
    private void doRevertPending() {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        
        new SwingWorker<Void, Void>() {
            public Void doInBackground() {
                revertPaths();
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    get();
                    revertPathDialog();
                    // The device state is read again and replaces both the pending and the applied
                    // set. This also discards pending bits the path revert did not reach, such as
                    // component clicks.
                    doGetState();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Connect failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Report the paths information to the user. 
     * @param paths - the paths to report.
     */
    private void doConnectInfo(final Path[] paths) {
        sfpCalls.progressStart();
        getPathDialog().setEnabled(false);
        
        new SwingWorker<String, Void>() {
            public String doInBackground() throws IOException {
                return Connections.showPathInfo(paths);
            }
            
            public void done() {
                sfpCalls.progressFinish();
                getPathDialog().setEnabled(true);
                try {
                    showInfo(get());
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Connect info failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /** Set the switch state from pending bit set. */
    private void doSetState() {
        final IntegerBitSet ttlDrives = new IntegerBitSet();
        final IntegerBitSet ttlMasks = new IntegerBitSet();
        
        // TTL values come from the components, so they are collected on the event thread before
        // the worker starts.
        getAllTtlValues(ttlDrives, ttlMasks);
        
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException,
                    ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                
                // Set the TTL states. Ignore errors.
                try {
                    // A TTL failure does not block the coil write.
                    SwitchCore.setTtlStates(client, slot, ttlDrives, ttlMasks, chassis);
                }
                catch (IOException e) { }

                SwitchCore.setCoilStates(client, slot, true, getPendingBitSet(),
                        getClearResetMask(), chassis, null);
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    getHeaderLabel().setText("Settling...");
                    // Reading back sets both the pending and the applied set to what the device
                    // reports.
                    doGetState();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Set state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** The coil and ttl states as a pair. */
    static class CoilAndTtlState {
        /**
         * Result holder for doGetState, filled on the worker and read in done().
         */
        public CoilState coil = null;
        public TtlState ttl = null;
    }
    
    /** Run get state operation and update the components. */
    private void doGetState() {
        sfpCalls.progressStart();
        new SwingWorker<CoilAndTtlState, Void>() {
            public CoilAndTtlState doInBackground() throws IOException,
                    ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();

                CoilAndTtlState state = new CoilAndTtlState();
                // The coil word count is computed as in the monitor thread.
                state.coil = new CoilState(getClearBitSet().length()
                        / IntegerBitSet.INT_BITS, doesAnyComponentNeedConfidence());
                state.ttl = new TtlState(SwitchCore.getTtlCount(getDisplays()));
                // After this read, both the pending and the applied set take the device state, so
                // a Revert returns to it.
                state.coil.get(client, slot, true, chassis);
                // Update the pending state in case a revert occurs.
                getPendingBitSet().set(state.coil.bitSet);
                getAppliedBitSet().set(state.coil.bitSet);
                // Get the TTL values. Ignore errors.
                try {
                    // A TTL read failure still returns the coil state; the TTL values are then
                    // those of a fresh TtlState.
                    state.ttl.get(client, slot, chassis);
                }
                catch (IOException e) { }
                return state;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    CoilAndTtlState state = get();
                    getHeaderLabel().setText("Settled");
                    // Indicators are turned off before the values are set, so the components show
                    // the device state.
                    setAsyncIndicators(false);
                    setAllComponentsValues(state.coil.bitSet, state.coil.confidenceBitSet);
                    setAllTtlValues(state.ttl.drives, state.ttl.inputs, state.ttl.masks);
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Get state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Handle save state operation dialog.
     * @param saveStateMode the save state mode.
     */
    private void doSaveStateDialog(final SaveStateMode saveStateMode) {
        sfpCalls.progressStart();
        new SwingWorker<NamedInteger[], Void>() {
            public NamedInteger[] doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                return SwitchCore.getSavedStateNames(client, slot,
                        saveStateMode == SaveStateMode.SAVE, chassis);
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    NamedInteger[] names = get();
                    Component root = getToolBar().getRootPane();
                    // With no names there is nothing to choose, and the user is told so.
                    if (names.length > 0) {
                        Object input = JOptionPane.showInputDialog(root,
                                null, saveStateMode.toString(),
                                JOptionPane.PLAIN_MESSAGE, null, names, null
                        );
                        // A cancelled dialog returns null and nothing happens.
                        if (input instanceof NamedInteger) {
                            doSaveState(saveStateMode, ((NamedInteger) input).intValue());
                        }
                    }
                    else {
                        JOptionPane.showMessageDialog(root, "No saved states.");
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Get saved state names failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Handle save state operation for a specific save state number.
     * @param saveStateMode - the save state mode.
     * @param index - the save state index. 
     */
    private void doSaveState(SaveStateMode saveStateMode, int index) {
        ControlMode mode = getControlMode();
        switch (saveStateMode) {
            case SAVE:
                // Saving works in every mode and stores what the components show.
                doSetSavedState(index);
                break;
                
            case LOAD:
                // SYNC loads straight onto the device; ASYNC loads into the pending set for Apply.
                // In MONITOR, loading does nothing.
                if (mode == ControlMode.SYNC) {
                    doLoadState(index);
                }
                else if (mode == ControlMode.ASYNC) {
                    doGetSavedState(index);
                }
                break;
                
            case ERASE:
                doEraseSavedState(index);
                break;
        }
    }

    /** Write the current switch state to device non-volatile memory.
     * @param index - the state index to write.
     */
    private void doSetSavedState(int index) {
        // The snapshot is taken on the event thread before the worker starts, so later clicks do
        // not change what is saved.
        final IntegerBitSet bitSet = new IntegerBitSet(getClearBitSet());
        getAllComponentsValues(bitSet);
        
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                SwitchCore.setSavedState(client, slot, index, bitSet, chassis);
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Set saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Get the saved switch state directly into the pending state.
     * @param index - the state index to read.
     */
    private void doGetSavedState(int index) {
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException,
                    ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                // Reads into the pending set only; Apply sends it.
                SwitchCore.getSavedState(client, slot, index,
                        getPendingBitSet(), chassis);
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    setAllComponentsValues(getPendingBitSet(),
                            getAppliedBitSet(), true);
                    updatePendingState();
                }
                catch (InterruptedException e) {
                    return;
                }
                    catch (ExecutionException e) {
                        sfpCalls.statusWarning(
                                "Get saved state failed: " + PlatformCore.getMessage(e));
                    }
            }
        }.execute();
    }
    
    /** Get and set the saved state.
     * @param index - the state index to load.
     */
    private void doLoadState(int index) {
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException,
                    ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                IntegerBitSet bitSet = 
                        new IntegerBitSet(getClearBitSet());
                SwitchCore.getSavedState(client, slot, index,
                        bitSet, chassis);
                // No read-back follows; in SYNC the running monitor picks up the new state.
                SwitchCore.setCoilStates(client, slot, true,
                        bitSet, getClearResetMask(), chassis, null);
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Load saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /** Handle reset operation. */
    private void doReset() {
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException,
                    ConfigurationException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                IntegerBitSet bitSet =  new IntegerBitSet(getClearBitSet());
                
                try {
                    // A refused reset is ignored; the coil write below still sets the reset state.
                    PlatformCore.reset(client, slot, chassis);
                }
                catch (RetvalException e) {
                    // Ignore reset failures.
                }
                
                // Saved state 1 is used as the reset state when it exists; otherwise the copy of
                // the clear set is written as it is.
                if (SwitchCore.getResetStateExists(client, slot, chassis)) {
                    SwitchCore.getSavedState(client, slot, 1, bitSet, chassis);
                    SwitchCore.setCoilStates(client, slot, true, bitSet,
                            getClearResetMask(), chassis, null);
                }
                else {
                    // No state 1, simulate a reset state (all low).
                    SwitchCore.setCoilStates(client, slot, true, bitSet,
                            getClearResetMask(), chassis, null);
                }
                // Channel bookkeeping is reset so it matches a switch with no paths.
                Connections.reset(baseChannels.values());
                Connections.reset(metaChannels.values());
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                    // Dialog paths and external connections are dropped only after success.
                    getPathDialog().clear();
                    getExternalConnections().clear();
                    // Only ASYNC needs an explicit read; in SYNC the monitor refreshes the view.
                    if (getControlMode() == ControlMode.ASYNC) {
                        doGetState();
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Load reset state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Erase the saved state.
     * @param index - the state index to erase.
     */
    private void doEraseSavedState(int index) {
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                int chassis = sfpCalls.getChassis();
                SwitchCore.eraseState(client, slot, index, chassis);
                return null;
            }
            
            public void done() {
                sfpCalls.progressFinish();
                try {
                    get();
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (ExecutionException e) {
                    sfpCalls.statusWarning(
                            "Erase saved state failed: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
    
    /** Get the debug log, opening a new one if necessary.
     * @return the debug log, or null if not in debug mode.
     * @throws IOException on error opening the log. 
     */
    public DebugLog getDebugLog() throws IOException {
        // Opens a log only in debug mode. Otherwise it returns null, or the log already open.
        if (sfpCalls.isDebug() && (log == null)) {
            final String filename;
        
            // The name uses the model and logDate, which is set when the panel is created, so
            // every log of this panel gets the same name. Calendar months start at 0, hence the
            // +1. Minutes are padded to two digits but the hour is not, so 9:05 gives "9_05".
            filename = String.format("%s_%d_%d_%d__%d_%02d.log",
                    model, logDate.get(Calendar.YEAR), logDate.get(Calendar.MONTH) + 1,
                    logDate.get(Calendar.DATE), logDate.get(Calendar.HOUR_OF_DAY),
                    logDate.get(Calendar.MINUTE));
            try {
                log = new DebugLog(filename);
            }
            catch (IOException e) {
                // The new exception carries the original message only; the cause is not attached.
                throw new IOException("Failed to open debug log file: " + e.getMessage());
            }
            // Each log line is also shown as a status message.
            log.addListener(new DebugListener() {
                public void debugUpdate(String s) {
                    sfpCalls.statusInfo(s);
                }
            });
        }
        return log;
    }
}
