package app.error;

/**
 * The <code>ResourceException</code> indicates that a resource is required though not available.
 */
public class ResourceException extends Exception {
  /**
   * Default constructor.
   */
  public ResourceException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public ResourceException(final String m) {
    // Message only; this class offers no constructor that carries a throwable.
    super(m);
  }
}
