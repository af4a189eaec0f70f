package app.error;

/**
 * The <code>ConfigurationException</code> class indicates that an error has been detected in the configuration of the
 * current environment.
 */
public class ConfigurationException extends Exception {
  /**
   * Default constructor.
   */
  public ConfigurationException() {
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the t
   */
  public ConfigurationException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the m
   */
  public ConfigurationException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the m
   * @param t the t
   */
  public ConfigurationException(final String m, final Throwable t) {
    // Only m becomes the message; t is neither appended nor kept as the cause, so its details are
    // lost.
    super(m);
  }
}
