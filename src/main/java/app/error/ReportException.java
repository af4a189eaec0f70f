package app.error;

/**
 * The <code>ReportException</code> indicates that errors have been raised previously that should be reported to the user.
 */
public class ReportException extends Exception {
  /**
   * Default constructor.
   */
  public ReportException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public ReportException(final String m) {
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the t
   */
  public ReportException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }

  /**
   * Constructor: wraps a specified throwable and includes a specified message.
   *
   * @param m the m
   * @param t the t
   */
  public ReportException(final String m, final Throwable t) {
    // Only m becomes the message; t is neither appended nor kept as the cause, so its details are
    // lost.
    super(m);
  }
}
