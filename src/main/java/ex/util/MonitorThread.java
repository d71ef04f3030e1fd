package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.Errors;
import ex.platform.PlatformCore;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.SocketException;

/**
 * Monitors monitorClient and runs calls within a MonitorThread
 */
public class MonitorThread extends Thread {

    /** 
     * The MonitorCalls interface defines functions that
     * can be put on the event queue to update a GUI display as data
     * changes.
     * APIs which use the MonitorThread must implement MonitorCalls
     * in order to get updates.
     */
    public interface MonitorCalls {

        /**
         * Starts the monitor
         * @param c Client to use for monitor
         * @param slot Slot of the device
         * 
         * @throws IOException
         */
        void start(Client c, int slot) throws IOException;

        /**
         * Waits for the monitor message
         * @param c Client to use for monitor
         * @param slot Slot of the device
         * @throws IOException
         */
        void startWait(Client c, int slot) throws IOException;

        /**
         * Reads the monitor response when indicated from startWait
         * @param c Client to use for monitor
         * @param slot Slot of the device
         * @throws IOException
         * @throws InterruptedException
         */
        void finishWait(Client c, int slot) throws IOException, InterruptedException;

        /**
         * Gets update from server
         * @param c Client to use for monitor
         * @param slot Slot of the device
         * @throws IOException
         */
        void getUpdate(Client c, int slot) throws IOException;

        /** 
         * Perform GUI tasks related to updating information since getUpdate 
         */
        void runUpdate();
    }

    Sfp sfpCalls;
    Client monitorClient;
    Client client;
    int slot;
    /**
     * Posted to the AWT event queue so runUpdate runs on the event dispatch thread, not on the
     * monitor thread.
     */
    Runnable update = new Runnable() {

        @Override
        public void run() {
            calls.runUpdate();
        }
    };
    private MonitorCalls calls;

    /**
     * Create new MonitorThread for the given device.
     * @param sfpCalls The slot calls being monitored
     * @param calls The call implementation to perform
     * @throws IOException if connection to monitor is unsuccessful
     */
    public MonitorThread(Sfp sfpCalls, MonitorCalls calls) throws IOException {
        super();
        this.sfpCalls = sfpCalls;
        client = sfpCalls.getConnectedClient();
        // A second connection copied from the device's client, so the wait in run has its own
        // connection while start and getUpdate use the main one.
        monitorClient = new Client();   // Monitor connection
        sfpCalls.dupConnectedClient(monitorClient);
        slot = sfpCalls.getSlot();
        this.calls = calls;
    }

    /**
     * Orders monitor thread to stop.
     * Waits up to five seconds for the background thread to stop running.
     */
    public void stopMonitor() {
        // An interrupt alone does not wake a thread blocked on a socket read; closing the monitor
        // connection makes the wait fail, and run treats a closed connection as a normal stop.
        interrupt();
        monitorClient.close();
        try {
            // Returns after five seconds even if the thread is still running; an interrupt of the
            // caller is discarded.
            join(5000);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Repeatedly starts the monitor, fetches updates and waits for the next
     * monitor message until the monitor connection is closed.
     */
    @Override
    public void run() {

        try {
            while (true) {
                calls.start(client, slot);
                // The wait is begun on the monitor connection before the update is read on the
                // main one, and finished only after it.
                calls.startWait(monitorClient, slot);

                try {
                    calls.getUpdate(client, slot);
                    java.awt.EventQueue.invokeLater(update);
                } catch (Client.RetvalException ex) {
                    // NET_E_NOT_YOUR_LOCK is ignored silently; any other return value is reported,
                    // and the loop goes on either way.
                    if (((Integer) ex.getRetval()).intValue() != Errors.NET_E_NOT_YOUR_LOCK) {
                        sfpCalls.statusWarning("Monitor error: " + PlatformCore.getMessage(ex));
                        ex.printStackTrace();
                    }
                }
                try {
                    calls.finishWait(monitorClient, slot);
                } catch (InterruptedException ex) {
                    // An interrupt while still connected starts the next round; only a closed
                    // monitor connection ends the loop.
                    if (!monitorClient.isConnected()) {
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            // A socket error after stopMonitor has closed the connection is the normal way out and
            // is not reported.
            if (monitorClient.isConnected()) {
                sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(ex));
            }
        } catch (IOException ex) {
            // Any other I/O error ends the thread after a warning; the monitor is not restarted.
            sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(ex));
            ex.printStackTrace();
        }
    }
}
