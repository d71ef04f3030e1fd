package ex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * DebugLog writes messages to a UTF-8 text file, keeps them in memory
 * and notifies registered listeners of each message.
 * Use this to log activity, request activity, or any other useful messages.
 */
public class DebugLog
{
    private Writer file = null;
    private String last = "";
    private Vector<DebugListener> listeners = null;
    private String log = "";

    /**
     * @param filename filename for the log
     * @throws java.io.IOException  Thrown if file could not be opened
     */
    public DebugLog(String filename) throws java.io.IOException {
        File f = new File(filename);
        System.out.println("Debug log at: " + f.getAbsolutePath());
        // Opens in append mode, so lines from earlier runs stay in the file, while the in-memory
        // copy starts empty.
        file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF8"));
        log = "";
    }

    /**
     * Writes string and line ending to the log file
     *
     * @param s string to write
     * @throws java.io.IOException  Thrown if the write fails
     */
    public void writeln(String s) throws java.io.IOException {
        last = s;
        // Listeners are told before the line is stored or written, so they still see it if the
        // file write then fails.
        for (DebugListener kid : getListeners()) {
            kid.debugUpdate(s);
        }
        // The whole session is held in memory and grows with every line; each call builds a new
        // string.
        log = log + s + System.getProperty("line.separator");
        file.write(s + System.getProperty("line.separator"));
        // Flushed on every line so the file is current even if close is never reached.
        file.flush();
    }

    /** Closes the log */
    public void close() throws java.io.IOException {
        file.close();
    }

    /**
     * Returns the last line written to the debug log
     *
     * @return last line logged
     */
    public String getLastMessage() {
        return last;
    }

    /** 
     * Add a listener which is notified when strings are logged. 
     * @param l The listener
     * @see DebugListener
     */
    public void addListener(DebugListener l) {
        getListeners().add(l);
    }

    /** 
     * Remove a listener previously added. 
     * @param l The listener to remove 
     */
    public void removeListener(DebugListener l) {
        getListeners().remove(l);
    }

    /**
     * Interface related to getting string updates when writeln is called
     */
    public interface DebugListener {

        void debugUpdate(String s);
    }

    /**
     * Copy the debug log to a filename.
     * This is useful when the log is set to a temporary filename and the user
     * wants to save the file. Log continues with the temporary file, and can
     * be copied to the save name at any time.
     *
     * @param filename File name of copy
     * @throws java.io.IOException  Thrown if unable to make a copy
     */
    public void copyTo(String filename) throws java.io.IOException {
        // Not append mode, so an existing file at filename is overwritten; it receives only the
        // lines logged by this instance.
        Writer f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filename)), "UTF8"));
        f.write(log);
        f.flush();
        f.close();
    }

    /**
     * Created on first use, so adding, removing and notifying all share one vector.
     */
    private Vector<DebugListener> getListeners() {
        if (listeners == null) {
            listeners = new Vector<DebugListener>();
        }
        return listeners;
    }
}
