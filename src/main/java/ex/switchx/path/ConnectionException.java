package ex.switchx.path;

/**
 * Thrown when a path between channels cannot be parsed, found or connected.
 */
public class ConnectionException extends Exception
{
    public static final long serialVersionUID = -1L;

    public ConnectionException(String message)
    {
        super(message);
    }
}
