package app.error;

/**
 * The <code>ConnectionException</code> indicates that a connection could not be created or if an existing connection
 * failed.
 */
public class ConnectionException extends Exception {
  /**
   * Default constructor.
   */
  public ConnectionException() {
    // default constructor
  }

  /**
   * Constructor: wraps a specified message.
   *
   * @param m the message
   */
  public ConnectionException(final String m) {
    // The message is stored as given.
    super(m);
  }

  /**
   * Constructor: wraps a specified throwable.
   *
   * @param t the t
   */
  public ConnectionException(final Throwable t) {
    // Only t's text survives, "null" for a null t; t is not attached as the cause.
    super(String.valueOf(t));
  }
	  
	  /**
	   * Constructor: wraps a specified throwable and includes a specified message.
	   *
	   * @param m the m
	   * @param t the t
	   */
	  public ConnectionException(final String m, final Throwable t) {
	    // Only m becomes the message; t is neither appended nor kept as the cause.
	    super(m);
	  }

}
