package app.error;

/**
 * The Class WrappedException.
 */
public class WrappedException extends Exception {

	/**
	 * Constructor: wraps a specified Throwable.
	 *
	 * @param t the t
	 */
	public WrappedException(final Throwable t) {
		// The message is t's text, or "null" for a null t; t itself is not kept as the cause.
		super(String.valueOf(t));
	}
}
