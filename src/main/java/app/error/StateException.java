package app.error;

/**
 * The <code>StateException</code> class indicates that a system processes a SIP message in an invalid state.
 */
public class StateException extends Exception {
  /**
   * Default constructor.
   */
  public StateException() {
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the t
   */
  public StateException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the m
   */
  public StateException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the m
   * @param t the t
   */
  public StateException(final String m, final Throwable t) {
    // Only m becomes the message; t is neither appended nor kept as the cause.
    super(m);
  }
}
