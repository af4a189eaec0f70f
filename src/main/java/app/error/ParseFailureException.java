package app.error;

/**
 * The Class ParseFailureException.
 */
public class ParseFailureException extends Exception {

	/**
	 * Default constructor.
	 */
	public ParseFailureException() {
		// default constructor
	}

	/**
	 * Constructor: wraps a specified throwable.
	 *
	 * @param t the t
	 */
	public ParseFailureException(final Throwable t) {
		// Only t's text is kept, via String.valueOf, which gives "null" for a null t; t is not set
		// as the cause.
		super(String.valueOf(t));
	}

	/**
	 * Constructor: wraps a specified message.
	 *
	 * @param m the message
	 */
	public ParseFailureException(final String m) {
		super(m);
	}

	/**
	 * Constructor: wraps a specified throwable and includes a specified message.
	 *
	 * @param m the m
	 * @param t the t
	 */
	public ParseFailureException(final String m, final Throwable t) {
		// The message becomes m + " :: " + t's text, e.g. "bad header :: java.io.IOException:
		// eof".
		super(m + " :: " + String.valueOf(t));
	}
}
