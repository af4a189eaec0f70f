package app.error;

/**
 * The <code>ProtocolException</code> class indicates a SIP protocol error.
 */
public class ProtocolException extends Exception {
  /**
   * Default constructor.
   */
  public ProtocolException() {
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public ProtocolException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public ProtocolException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public ProtocolException(final String m, final Throwable t) {
    // Only m becomes the message; t is neither appended nor kept as the cause.
    super(m);
  }
}
