package ex.switchx.configuration;

/**
 * Thrown when a switch configuration (DCF) is missing, malformed or inconsistent.
 */
public class ConfigurationException extends Exception
{
    public static final long serialVersionUID = -1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
