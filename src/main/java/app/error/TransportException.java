package app.error;

/**
 * The <code>TransportException</code> class indicates that an error in the communication over a SIP transport occurred.
 */
public class TransportException extends Exception {
  /**
   * Default constructor.
   */
  public TransportException() {
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public TransportException(final Throwable t) {
    // Keeps only t's toString text, or "null" for a null t; t's stack trace is not chained as the
    // cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public TransportException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public TransportException(final String m, final Throwable t) {
    // Joins both parts with " :: ", e.g. "write failed :: java.net.SocketException: closed"; t
    // itself is not kept.
    super(m + " :: " + String.valueOf(t));
  }
}
