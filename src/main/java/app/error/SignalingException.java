package app.error;

/**
 * The <code>SignalingException</code> class indicates that an error in the SIP protocol stack has been detected.
 */
public class SignalingException extends Exception {
  /**
   * Default constructor.
   */
  public SignalingException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public SignalingException(final Throwable t) {
    // Keeps only t's toString text, or "null" for a null t; t's stack trace is not chained as the
    // cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public SignalingException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public SignalingException(final String m, final Throwable t) {
    // Joins both parts with " :: ", e.g. "send failed :: java.io.IOException: reset"; t itself is
    // not kept.
    super(m + " :: " + String.valueOf(t));
  }
}
