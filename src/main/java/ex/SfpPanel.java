/*
 * Declares the start, stop, close, visibility and locking calls a panel implements.
 */
package ex;

public interface SfpPanel
{
    public void start();

    public boolean isStarted();

    public void close();

    public void stop();

    public void visible(boolean makeVisible);

    public void locked(boolean makeLocked);
}
