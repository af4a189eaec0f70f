package app.error;

/**
 * The <code>ValidationException</code> class indicates that an error in the content of a SIP method has been detected.
 */
public class ValidationException extends Exception {

  /**
   * Default constructor.
   */
  public ValidationException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the throwable
   */
  public ValidationException(final Throwable t) {
    // Keeps only t's toString text, or "null" for a null t; t's stack trace is not chained as the
    // cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public ValidationException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the message
   * @param t the throwable
   */
  public ValidationException(final String m, final Throwable t) {
    // Joins both parts with " :: ", e.g. "bad body :: java.lang.IllegalStateException: x"; t
    // itself is not kept.
    super(m + " :: " + String.valueOf(t));
  }
}
