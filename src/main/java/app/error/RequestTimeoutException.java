package app.error;

/**
 * The <code>RequestTimeoutException</code> class indicates that a request timed out.
 */
public class RequestTimeoutException extends Exception {
  /**
   * Default constructor.
   */
  public RequestTimeoutException() {
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public RequestTimeoutException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public RequestTimeoutException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public RequestTimeoutException(final String m, final Throwable t) {
    // Only m becomes the message; t is neither appended nor kept as the cause, so its details are
    // lost.
    super(m);
  }
}
