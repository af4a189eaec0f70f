package app.error;

/**
 * The <code>AuthenticationException</code> indicates that an error in the authentication has occurred.
 */
public class AuthenticationException extends Exception {
  /**
   * Default constructor.
   */
  public AuthenticationException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public AuthenticationException(final Throwable t) {
    // Keeps only t's toString text, or "null" for a null t; t's stack trace is not chained as the
    // cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public AuthenticationException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public AuthenticationException(final String m, final Throwable t) {
    // Joins both parts with " :: ", e.g. "challenge failed :: java.io.IOException: eof"; t itself
    // is not kept.
    super(m + " :: " + String.valueOf(t));
  }
}
