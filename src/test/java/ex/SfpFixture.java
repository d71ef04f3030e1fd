package ex;

import ex.switchx.SwitchSfp;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Starts the program as its main does (SwitchSfp through DefaultSfp.initStandalone)
 * and finds its parts on screen.
 */
public class SfpFixture
{
    /**
     * Each wait may take up to 20 seconds.
     */
    private static final long TIMEOUT_MS = 20000;

    /** Windows whose shown event has been dispatched: a JOptionPane resets its value then, so a click before it is lost. */
    private static final Set<Window> SHOWN = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Window, Boolean>()));

    /**
     * The listener is registered at class load, before any window opens, so no shown event is
     * missed.
     */
    static
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getSource() instanceof Window && event.getID() == ComponentEvent.COMPONENT_SHOWN)
            {
                SHOWN.add((Window) event.getSource());
            }
            else if (event.getSource() instanceof Window && event.getID() == ComponentEvent.COMPONENT_HIDDEN)
            {
                // A hidden window is dropped, so a reused dialog counts again only after its next
                // shown event.
                SHOWN.remove(event.getSource());
            }
        }, AWTEvent.COMPONENT_EVENT_MASK);
    }

    /** Starts the program with the arguments and returns the SFP of its window. */
    public static SwitchSfp start(String... args) throws Exception
    {
        SwitchSfp sfp = new SwitchSfp();
        DefaultSfp.initStandalone(sfp, args);
        // initStandalone shows the window later on the Swing thread, so this waits until the SFP
        // sits in a window.
        waitFor(() -> SwingUtilities.getWindowAncestor(sfp) != null);
        return sfp;
    }

    /** Starts the program connected to the slot of the card at 127.0.0.1 and waits for the slot's tabs. */
    public static SwitchSfp connect(String port, int slot) throws Exception
    {
        SwitchSfp sfp = start("--host", "127.0.0.1", "--port", port, "--slot", Integer.toString(slot));
        // The window's SFP is excluded. A slot SFP has a visible tab only after bind has started
        // it.
        waitFor(() -> !find(sfp, SwitchSfp.class, s -> s != sfp && s.getVisibleTab() != null).isEmpty());
        return sfp;
    }

    /** Disconnects and closes the window. */
    public static void close(SwitchSfp sfp) throws Exception
    {
        // A running connect keeps the button reading Connect, so this waits for it to finish and
        // show Disconnect.
        waitFor(() -> !sfp.inProgress());
        onEdt(() -> {
            AbstractButton disconnect = button(sfp, "Disconnect");
            if (disconnect != null)
            {
                disconnect.doClick();
            }
            // dispose does not fire windowClosing, so the System.exit there never runs in the test
            // JVM.
            SwingUtilities.getWindowAncestor(sfp).dispose();
            return null;
        });
    }

    /** Runs the call on the Swing thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // The call's exception is rethrown on the calling thread instead of arriving wrapped by
        // invokeAndWait.
        EventQueue.invokeAndWait(() -> {
            try
            {
                result.set(call.call());
            }
            catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits until the condition, checked on the Swing thread, holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked at least once, then polled every 50 ms until the deadline.
        while (!onEdt(condition))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** The components of the class below the root (menus of menu buttons and open windows, once shown, included) that match. */
    public static <T extends Component> List<T> find(Component root, Class<T> type, java.util.function.Predicate<T> match)
    {
        List<T> found = new ArrayList<T>();
        collect(root, type, match, found);
        Window owner = SwingUtilities.getWindowAncestor(root);
        for (Window window : Window.getWindows())
        {
            // Only showing windows owned by the root's window whose shown event was dispatched are
            // searched, so a dialog is found only once clicks on it count.
            if (owner != null && window.isShowing() && SHOWN.contains(window) && window.getOwner() == owner)
            {
                collect(window, type, match, found);
            }
        }
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type,
            java.util.function.Predicate<T> match, List<T> found)
    {
        if (type.isInstance(component) && match.test(type.cast(component)))
        {
            found.add(type.cast(component));
        }
        // Popup menus are outside the component tree while closed, so they are walked explicitly.
        if (component instanceof ex.swing.MenuButton)
        {
            collect(((ex.swing.MenuButton) component).getPopupMenu(), type, match, found);
        }
        if (component instanceof JMenu)
        {
            collect(((JMenu) component).getPopupMenu(), type, match, found);
        }
        if (component instanceof Container && !(component instanceof JPopupMenu && found.contains(component)))
        {
            for (Component child : ((Container) component).getComponents())
            {
                collect(child, type, match, found);
            }
        }
    }

    /** The first component of the class below the root, or null. */
    public static <T extends Component> T find(Component root, Class<T> type)
    {
        List<T> found = find(root, type, c -> true);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The button or menu item with the text below the root, or null. */
    public static AbstractButton button(Component root, String text)
    {
        List<AbstractButton> found = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text of the status line of the window. */
    public static String status(SwitchSfp sfp)
    {
        List<JLabel> found = find(sfp, JLabel.class,
                l -> l.getText() != null && (l.getText().startsWith("Info: ") || l.getText().startsWith("Warning: ")));
        // This returns the first label that starts with a status prefix, or an empty string when
        // there is none.
        return found.isEmpty() ? "" : found.get(0).getText();
    }
}
