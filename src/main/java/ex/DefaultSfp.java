/*
 * Runs a soft front panel as a standalone Swing program. It parses the command line and builds a
 * window with a connection bar, a tab pane of slots and a status line. On connect it opens a
 * Client on a background SwingWorker, scans slots 1 to 16 for switches and binds one SFP per
 * picked slot. Slot SFPs are new instances of the same concrete class made by reflection; they
 * share the window SFP's Client and slot list, and route progress and status calls through their
 * owner to the window. SfpPanel tabs are started and stopped as the user changes tabs, and
 * disconnect stops and closes every panel and the Client.
 */
package ex;

import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The framework of a soft front panel: the main window, the connection to the
 * card, the slot an SFP is bound to, its panel tabs, the status line and the
 * progress indicator.
 *
 * The SFP given to initStandalone holds the window, the connection bar and
 * the status line. After connecting, each switch slot picked gets an SFP of
 * the same class, bound to that slot, in a tab of the window.
 */
public abstract class DefaultSfp extends JPanel implements Sfp
{
    /**
     * Fixed serialization identifier for this Swing panel.
     */
    public static final long serialVersionUID = -1L;

    /** Slots scanned for modules after connecting. */
    private static final int SCAN_SLOTS = 16;

    /**
     * Chassis number used until --chassis or the Chassis field sets another; the window parses the
     * field again on every connect.
     */
    private static final int DEFAULT_CHASSIS = 1;

    private boolean debug = false;
    /**
     * Host and port last used to connect; both stay empty until set by arguments or the connection
     * bar, and an empty host skips the automatic connect at startup.
     */
    private String host = "";
    private String port = "";
    private int chassis = DEFAULT_CHASSIS;
    /**
     * Slot this SFP is bound to; stays -1 in the window SFP, which has no slot of its own.
     */
    private int slot = -1;
    /**
     * Null while disconnected; set only after a successful connect and scan, and shared by
     * reference with every slot SFP.
     */
    private Client client = null;
    /**
     * Switch slots found by the last scan; slot SFPs hold this same list object, and disconnect
     * replaces the window's field with a new empty list.
     */
    private Collection<Slot> slots = new ArrayList<Slot>();
    /**
     * Runnables registered with onConnect run in order when this SFP's tabs are built in bind;
     * those in disconnectRunnables run in order during disconnect. Neither list is ever cleared.
     */
    private final List<Runnable> connectRunnables = new ArrayList<Runnable>();
    private final List<Runnable> disconnectRunnables = new ArrayList<Runnable>();

    /** The SFP holding the window, for the SFP of a slot; null for itself. */
    private DefaultSfp owner = null;

    // The window's SFP: the SFPs of the connected slots and their tabs.
    private final List<DefaultSfp> slotSfps = new ArrayList<DefaultSfp>();
    /**
     * Holds one tab per slot SFP; its change listener drives showSlot.
     */
    private JTabbedPane slotPane = null;
    /**
     * Slot SFP last reported on screen, kept so that showSlot can tell the previous one it is
     * hidden.
     */
    private DefaultSfp visibleSlotSfp = null;
    private JTextField hostField = null;
    private JTextField portField = null;
    private JTextField chassisField = null;
    private JButton connectButton = null;
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Count of running operations across this SFP and its slot SFPs, guarded by progressBar's
     * monitor; the bar shows while the count is above zero.
     */
    private int progressCount = 0;

    // The SFP of a slot: its panel tabs.
    private JTabbedPane tabPane = null;
    /**
     * Tab last started by showTab; null before bind and after the showTab(null) call in
     * disconnect.
     */
    private Component visibleTab = null;

    /**
     * Returns true when the product may run; the program exits when false.
     */
    public abstract boolean initStandaloneCheck();

    /**
     * Returns the type of the module in the slot; throws when the slot does not answer.
     */
    protected abstract Slot.Type query(Client client, int slot, int chassis) throws IOException;

    /**
     * Returns the panels shown as tabs, named by their names; null entries are skipped.
     */
    protected abstract Component[] getTabs();

    /**
     * Returns the tab shown first.
     */
    protected abstract Component getDefaultTab();

    /**
     * Starts the program: checks the product may run, shows the main window
     * and, when the arguments name a host, connects to it.
     * Arguments: [--host HOST] [--port PORT] [--slot SLOT] [--chassis CHASSIS] [--debug]
     */
    public static void initStandalone(final DefaultSfp sfp, String[] args)
    {
        // -1 means no slot was named, so every switch found becomes a candidate.
        int namedSlot = -1;
        for (int i = 0; i < args.length; ++i)
        {
            // An option's value is the next argument, or an empty string when the option comes
            // last; a trailing --host therefore leaves the host empty and skips the automatic
            // connect.
            String value = (i + 1 < args.length) ? args[i + 1] : "";
            switch (args[i])
            {
                // The flag and unknown arguments use continue so the next argument is not consumed
                // as a value; options that take a value break to the skip below.
                case "--debug":
                    sfp.debug = true;
                    continue;
                case "--host":
                    sfp.host = value;
                    break;
                case "--port":
                    sfp.port = value;
                    break;
                case "--slot":
                    // A non-numeric --slot or --chassis value makes Integer.parseInt throw out of
                    // initStandalone before any window is shown.
                    namedSlot = Integer.parseInt(value);
                    break;
                case "--chassis":
                    sfp.chassis = Integer.parseInt(value);
                    break;
                default:
                    System.err.println("Ignored argument: " + args[i]);
                    continue;
            }
            // Skips the consumed value: for --host h --debug the index moves from 0 to 2, so h is
            // read as the host and --debug then as a flag.
            ++i;
        }

        // The product check runs before any Swing work; a false result ends the JVM with status 1.
        if (!sfp.initStandaloneCheck())
        {
            System.exit(1);
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final int slotToBind = namedSlot;
        // Window creation and the startup connect both run on the event dispatch thread, which
        // connect needs because it reads the connection bar fields.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                sfp.showWindow();
                if (!sfp.host.isEmpty())
                {
                    sfp.connect(slotToBind);
                }
            }
        });
    }

    private void showWindow()
    {
        // The fields start from the values parsed by initStandalone, so a host given on the
        // command line is already in the bar when connect reads it.
        hostField = new JTextField(host, 15);
        portField = new JTextField(port, 5);
        portField.setToolTipText("Empty for 7117, the binary protocol; 80 for the card's REST interface");
        chassisField = new JTextField(Integer.toString(chassis), 3);
        chassisField.setToolTipText("Chassis number, used by the REST interface");
        connectButton = new JButton("Connect");
        ActionListener connectListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // One listener serves both the button and the host field; the field's action still
                // fires while the button is disabled, so the button's state gates both.
                if (!connectButton.isEnabled())
                {
                    // A connect is running (Enter in the host field reaches here too).
                    return;
                }
                // The same control toggles: with no client it connects with no named slot,
                // otherwise it disconnects.
                if (client == null)
                {
                    connect(-1);
                }
                else
                {
                    disconnect();
                }
            }
        };
        connectButton.addActionListener(connectListener);
        hostField.addActionListener(connectListener);

        JPanel connectBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        connectBar.add(new JLabel("Host"));
        connectBar.add(hostField);
        connectBar.add(new JLabel("Port"));
        connectBar.add(portField);
        connectBar.add(new JLabel("Chassis"));
        connectBar.add(chassisField);
        connectBar.add(connectButton);

        slotPane = new JTabbedPane();
        // Selection changes, including those fired by addTab and removeAll, pass the newly
        // selected slot SFP, or null, to showSlot.
        slotPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                showSlot((DefaultSfp) slotPane.getSelectedComponent());
            }
        });

        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.add(statusLabel, BorderLayout.CENTER);
        progressBar.setVisible(false);
        statusBar.add(progressBar, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(connectBar, BorderLayout.NORTH);
        add(slotPane, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

        final JFrame frame = new JFrame(getTitle());
        // Closing is left to the listener so that the panels and the Client are shut down through
        // disconnect before the JVM exits.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                disconnect();
                frame.dispose();
                System.exit(0);
            }
        });
        // The window SFP itself becomes the content pane, so
        // SwingUtilities.getWindowAncestor(this) finds this frame for setTitle and for the slot
        // dialog.
        frame.setContentPane(this);
        frame.setSize(1024, 768);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Connects to the host and port of the connection bar, finds the switch
     * slots and binds an SFP to each slot picked (only the named slot when
     * one is named).
     */
    private void connect(final int namedSlot)
    {
        // Runs on the event thread and copies the bar's values into fields before the worker
        // starts, so the background task uses these copies.
        host = hostField.getText().trim();
        port = portField.getText().trim();
        try
        {
            chassis = Integer.parseInt(chassisField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            // A bad chassis number stops here, before the button is disabled or progress is
            // started, so nothing needs undoing.
            statusWarning("Invalid chassis number: " + chassisField.getText());
            return;
        }
        connectButton.setEnabled(false);
        statusInfo("Connecting to " + host + "...");
        progressStart();

        // The new Client stays local until the scan succeeds, so a failed attempt never replaces
        // the client field.
        final Client newClient = new Client();
        new SwingWorker<List<Slot>, Void>()
        {
            @Override
            public List<Slot> doInBackground() throws IOException
            {
                // Runs on a worker thread; any IOException from connect or scan reaches done
                // wrapped in an ExecutionException.
                newClient.connect(host, port);
                return scan(newClient);
            }

            @Override
            public void done()
            {
                // done runs on the event thread and undoes the progress start and the disabled
                // button for every outcome.
                progressFinish();
                connectButton.setEnabled(true);
                List<Slot> found;
                try
                {
                    found = get();
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait closes the Client without a status message.
                    newClient.close();
                    return;
                }
                catch (ExecutionException e)
                {
                    newClient.close();
                    statusWarning("Failed to connect to " + host + ": " + PlatformCore.getMessage(e));
                    return;
                }
                // Only a successful scan publishes the client and slot list and turns the button
                // into Disconnect; bindSlots then uses both.
                client = newClient;
                slots = found;
                connectButton.setText("Disconnect");
                statusInfo("Connected to " + host);
                bindSlots(pickSlots(namedSlot));
            }
        }.execute();
    }

    /** Returns the switch slots of the chassis with their models. */
    private List<Slot> scan(Client client) throws IOException
    {
        // Slots 1 to SCAN_SLOTS are queried one after another with the chassis read by connect;
        // switches in slots 3 and 7, for example, give a two-entry list in slot order.
        List<Slot> found = new ArrayList<Slot>();
        for (int i = 1; i <= SCAN_SLOTS; ++i)
        {
            Slot.Type type;
            try
            {
                // Only a RetvalException skips a slot; any other IOException from query or
                // getModuleModel ends the scan and fails the whole connect.
                type = query(client, i, chassis);
            }
            catch (Client.RetvalException e)
            {
                // A slot that answers with an error is not a switch.
                continue;
            }
            if (type == Slot.Type.Switch)
            {
                found.add(new Slot(i, type, PlatformCore.getModuleModel(client, i, chassis)));
            }
        }
        return found;
    }

    /** Returns the slots to bind: the named one, the only one, or those the user picks. */
    private Collection<Slot> pickSlots(int namedSlot)
    {
        Collection<Slot> picked = new ArrayList<Slot>();
        for (Slot found : slots)
        {
            // With a slot named, only the found switch with that index is kept; with none named,
            // every found switch is kept.
            if (namedSlot < 0 || found.getIndex() == namedSlot)
            {
                picked.add(found);
            }
        }
        // An empty pick leaves the connection open with no slot tabs and only a warning.
        if (picked.isEmpty())
        {
            statusWarning(namedSlot < 0 ? "No switch found on " + host : "No switch in slot " + namedSlot);
        }
        else if (picked.size() > 1)
        {
            // With two or more candidates the user chooses; exactly one candidate is bound without
            // asking.
            MultislotDialog dialog = new MultislotDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this), "Select Slots", picked.toArray());
            dialog.setVisible(true);
            // The pick is rebuilt from the dialog's selection; any input mode other than OK leaves
            // it empty.
            picked.clear();
            if (dialog.getInputMode() == MultislotDialog.InputMode.OK)
            {
                for (Object selected : dialog.getSelected())
                {
                    picked.add((Slot) selected);
                }
            }
        }
        return picked;
    }

    private void bindSlots(Collection<Slot> picked)
    {
        for (Slot pickedSlot : picked)
        {
            DefaultSfp sfp;
            try
            {
                // Each slot SFP is a new instance of the concrete subclass made through its
                // no-argument constructor; if that fails, the slot is skipped with a warning and
                // the others still bind.
                sfp = getClass().getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                statusWarning("Failed to open slot " + pickedSlot.getIndex() + ": " + e);
                continue;
            }
            // The owner link makes the slot SFP's progress and status calls reach the window; the
            // copies that follow give it the same host, port, chassis, Client and slot list.
            sfp.owner = this;
            sfp.debug = debug;
            sfp.host = host;
            sfp.port = port;
            sfp.chassis = chassis;
            sfp.client = client;
            sfp.slots = slots;
            sfp.slot = pickedSlot.getIndex();
            slotSfps.add(sfp);
            // The tab is added before bind, so a selection event from addTab reaches showSlot
            // while the slot SFP has no visible tab yet, and no panel is touched.
            slotPane.addTab(pickedSlot.toString(), sfp);
            sfp.bind();
        }
        // Every slot SFP started its default tab; only the selected one is on screen.
        for (DefaultSfp sfp : slotSfps)
        {
            // bind started and showed the default tab of each slot SFP; each slot SFP that is not
            // selected is now told its panel is hidden, while that panel stays started.
            if (sfp != slotPane.getSelectedComponent() && sfp.visibleTab instanceof SfpPanel)
            {
                ((SfpPanel) sfp.visibleTab).visible(false);
            }
        }
        // Set here because the selection events fired during addTab may have come before the tabs
        // existed.
        visibleSlotSfp = (DefaultSfp) slotPane.getSelectedComponent();
    }

    /** Builds the panel tabs of the SFP of a slot. */
    private void bind()
    {
        tabPane = new JTabbedPane();
        // Each tab is titled by its Component.getName.
        for (Component tab : getTabs())
        {
            if (tab != null)
            {
                tabPane.addTab(tab.getName(), tab);
            }
        }
        setLayout(new BorderLayout());
        add(tabPane, BorderLayout.CENTER);
        // Connect runnables run once the tabs are in place and before any tab is started.
        for (Runnable runnable : connectRunnables)
        {
            runnable.run();
        }
        // The listener is added only after the tabs exist, so adding them does not start any
        // panel.
        tabPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                showTab(tabPane.getSelectedComponent());
            }
        });
        Component tab = getDefaultTab();
        // Without a default tab, the first tab added, which is the one selected, is started.
        // setVisibleTab also calls showTab directly because selecting an already selected tab
        // fires no change event; when an event does fire, the second call returns at once.
        setVisibleTab(tab != null ? tab : tabPane.getSelectedComponent());
    }

    /** Tells the panels of the slot SFPs which one is on screen. */
    private void showSlot(DefaultSfp sfp)
    {
        // Only visibility changes here and the panel stays started, whereas showTab also stops and
        // starts panels.
        if (sfp == visibleSlotSfp)
        {
            return;
        }
        if (visibleSlotSfp != null && visibleSlotSfp.visibleTab instanceof SfpPanel)
        {
            ((SfpPanel) visibleSlotSfp.visibleTab).visible(false);
        }
        visibleSlotSfp = sfp;
        if (sfp != null && sfp.visibleTab instanceof SfpPanel)
        {
            ((SfpPanel) sfp.visibleTab).visible(true);
        }
    }

    /** Stops the panel left and starts the panel shown. */
    private void showTab(Component tab)
    {
        // Skipping the current tab keeps start and stop paired: each started panel is stopped once
        // before another one starts.
        if (tab == visibleTab)
        {
            return;
        }
        // The panel being left is hidden before it is stopped, and the new one is started before
        // it is shown.
        if (visibleTab instanceof SfpPanel)
        {
            ((SfpPanel) visibleTab).visible(false);
            ((SfpPanel) visibleTab).stop();
        }
        visibleTab = tab;
        if (tab instanceof SfpPanel)
        {
            ((SfpPanel) tab).start();
            ((SfpPanel) tab).visible(true);
        }
    }

    /** Closes the panels of every slot and the connection. */
    private void disconnect()
    {
        for (DefaultSfp sfp : slotSfps)
        {
            // showTab(null) stops the visible panel, then every SfpPanel tab is closed, whether it
            // was started or not.
            sfp.showTab(null);
            for (Component tab : sfp.tabPane.getComponents())
            {
                if (tab instanceof SfpPanel)
                {
                    ((SfpPanel) tab).close();
                }
            }
            for (Runnable runnable : sfp.disconnectRunnables)
            {
                runnable.run();
            }
        }
        // visibleSlotSfp is cleared before removeAll, whose selection events then find no panel to
        // hide, and the stopped slot SFPs have no visible tab to show.
        slotSfps.clear();
        visibleSlotSfp = null;
        slotPane.removeAll();
        // The client is null when the window closes without a connection, so the close is skipped.
        if (client != null)
        {
            client.close();
            client = null;
        }
        // The window reports no slots until the next successful connect.
        slots = new ArrayList<Slot>();
        connectButton.setText("Connect");
        statusInfo("Disconnected");
    }

    public void setTitle(String title)
    {
        // Takes effect only once this SFP is inside a Frame; before showWindow the call does
        // nothing.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof Frame)
        {
            ((Frame) window).setTitle(title);
        }
    }

    public boolean isApplication()
    {
        return true;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public void progressStart()
    {
        // Slot SFPs forward to their owner, so the window keeps one count for all of them.
        if (owner != null)
        {
            owner.progressStart();
            return;
        }
        // The count is guarded by progressBar's monitor so that calls from worker threads and from
        // the event thread do not lose updates.
        synchronized (progressBar)
        {
            ++progressCount;
        }
        updateProgress();
    }

    public void progressFinish()
    {
        if (owner != null)
        {
            owner.progressFinish();
            return;
        }
        synchronized (progressBar)
        {
            // Clamped at zero, so an extra finish cannot hide a later start; two starts and one
            // finish, for example, leave 1 and the bar shown.
            progressCount = Math.max(0, progressCount - 1);
        }
        updateProgress();
    }

    public boolean inProgress()
    {
        if (owner != null)
        {
            return owner.inProgress();
        }
        synchronized (progressBar)
        {
            return progressCount > 0;
        }
    }

    private void updateProgress()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The bar reads the count when this update runs on the event thread, so several
                // queued updates all show the latest state.
                boolean active = inProgress();
                progressBar.setIndeterminate(active);
                progressBar.setVisible(active);
            }
        });
    }

    public void statusInfo(String message)
    {
        status(message, "Info: ");
    }

    public void statusWarning(String message)
    {
        status(message, "Warning: ");
    }

    private void status(final String message, final String kind)
    {
        // Slot SFPs write to the window's status line; the label itself is changed only on the
        // event thread, so callers on any thread can report.
        if (owner != null)
        {
            owner.status(message, kind);
            return;
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                statusLabel.setText(kind + message);
            }
        });
    }

    public int getSlot()
    {
        return slot;
    }

    public int getChassis()
    {
        return chassis;
    }

    public Collection<Slot> getSlots()
    {
        return slots;
    }

    public String getDeviceFamily()
    {
        return "EX7000";
    }

    public Client getConnectedClient() throws IOException
    {
        // Throws IOException when there was no connect, after disconnect, or when the Client
        // reports it is no longer connected.
        if (client == null || !client.isConnected())
        {
            throw new IOException("Not connected");
        }
        return client;
    }

    public void dupConnectedClient(Client client) throws IOException
    {
        // Opens the given Client to the same host and port, giving the caller a connection of its
        // own next to the shared one.
        client.connect(host, port);
    }

    public void onConnect(Runnable runnable)
    {
        connectRunnables.add(runnable);
    }

    public void onDisconnect(Runnable runnable)
    {
        disconnectRunnables.add(runnable);
    }

    public void setVisibleTab(Component component)
    {
        // Needs tabPane, so it works only on a slot SFP after bind.
        tabPane.setSelectedComponent(component);
        showTab(component);
    }

    public Component getVisibleTab()
    {
        return visibleTab;
    }

    public void showDocument(URL url)
    {
        try
        {
            // Opens the URL in the desktop browser when that is supported; otherwise, or when the
            // URL cannot become a URI or the browse fails, a warning goes to the status line and
            // nothing opens.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(url.toURI());
                return;
            }
        }
        catch (IOException | java.net.URISyntaxException e)
        {
            statusWarning("Failed to open " + url + ": " + e.getMessage());
            return;
        }
        statusWarning("No browser to open " + url);
    }
}
