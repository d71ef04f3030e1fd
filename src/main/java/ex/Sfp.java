package ex;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * Services available to code holding an Sfp: title, status messages, progress, connection hooks
 * and tab switching.
 */
public interface Sfp
{
    public String getVersion();

    /**
     * Returns the text that appears in the title bar of the main window.
     */
    public String getTitle();

    /**
     * Sets the text that appears in the title bar of the main window.
     */
    public void setTitle(String title);

    /**
     * Returns true if SFP is running as an application, otherwise false.
     */
    public boolean isApplication();

    /**
     * Returns the debug flag.
     */
    public boolean isDebug();

    /**
     * Starts the progress bar. The progress bar must be explicitly shut
     * down by calling progressFinish.
     */
    public void progressStart();

    /**
     * Signals that the progress bar may be stopped.
     */
    public void progressFinish();

    /**
     * Returns true if the progress bar is currently active and false
     * otherwise. A progress bar is active if it was started with a call to
     * progressStart and has not yet received a corresponding call to
     * progressFinish.
     */
    public boolean inProgress();

    /**
     * Reports an informational message to the operator.
     */
    public void statusInfo(String message);

    /**
     * Reports a warning to the operator.
     */
    public void statusWarning(String message);

    public int getSlot();

    public int getChassis();

    /**
     * Slot equality ignores the model, so a contains or remove on this collection matches by index
     * and type alone.
     */
    public Collection<Slot> getSlots();

    public String getDeviceFamily();

    /**
     * Returns the Client connection associated with this SFP tab.
     */
    public Client getConnectedClient() throws IOException;

    /**
     * Duplicates the Client connection associated with this SFP tab.
     */
    public void dupConnectedClient(Client client) throws IOException;

    /**
     * Add a runnable to be run when the connection is made.
     */
    public void onConnect(Runnable runnable);

    /**
     * Add a runnable to be run when the connection is lost.
     */
    public void onDisconnect(Runnable runnable);

    /**
     * Sets the given component as the visible tab within the GUI.
     */
    public void setVisibleTab(Component component);

    /**
     * Gets the active visible tab.
     */
    public Component getVisibleTab();

    /**
     * Navigates to the document at the given URL.
     */
    public void showDocument(URL url);

    /**
     * The width of the main window.
     */
    public int getWidth();

    /**
     * The height of the main window.
     */
    public int getHeight();

}
