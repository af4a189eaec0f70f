package app.report;

import app.ReportTrigger;
import app.SipMessage;
import app.SipRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report trigger that decides when intermediate delivery progress reports are sent.
 */
public class ProgressReportTrigger extends ReportTrigger {

	/** The log. */
	private static Logger log = LoggerFactory.getLogger(ProgressReportTrigger.class);

	/**
	 * Returns the shared instance.
	 *
	 * @return the instance
	 */
	public static ProgressReportTrigger getInstance() {
		// Holder idiom: the instance is built on first call, and class initialization guarantees
		// it is built once.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Returns the unique type ID.
	 *
	 * @return the type id
	 */
	@Override
	public int getTypeId() {
		return 2014;
	}

	/**
	 * Indicates whether or not to trigger intermediate notifications.
	 *
	 * @param message the message
	 * @param lastPos the last pos
	 * @param newPos the new pos
	 * @return true, if should report progress
	 */
	@Override
	public boolean shouldReportProgress(final SipMessage message, final long lastPos, final long newPos) {

		/* Always report if the message is complete, or the size is unknown. */
		if (message.isComplete()) {
			return (true);
		}
		// A size of -1 means unknown; returning here keeps it out of the divisions below.
		if (message.getSize() == -1L) {
			return (true);
		}

		// Any size below -1 skips the percentage checks and falls through to false.
		if (message.getSize() > -2L) {

			// Integer arithmetic truncates: lastPos 300,000 of size 1,000,000 gives 30.
			final int percentAtLastPos = (int) (lastPos * 100
				/ message.getSize());

			final int percentAtStoredPos = (int) (message.getProgress()
				.getPosition()
				* 100
				/ message.getSize());

			/*
			* For large messages report on every 10 percent step; for small ones send only one
			* 110 (Delivery Progress) response when half of the message has been transmitted.
			*/
			if (message.getSize() > 500L * 1024L) {
				// True only when lastPos's ten-percent bucket is exactly one below the stored
				// position's, e.g. 29% against 31% (bucket 2 against 3).
				if ((percentAtLastPos / 10) == (percentAtStoredPos / 10) - 1) {
					return true;
				}
			} else {
				// True only when the 50% mark lies between the two values, with lastPos below it.
				if (percentAtLastPos < 50 && percentAtStoredPos >= 50) {
					return true;
				}
			}
		}
		// do not send intermediate 110, do nothing
		return false;
	}

	/**
	 * Indicates whether or not to report the message.
	 *
	 * @param message the message
	 * @param request the request
	 * @param transferredBytes the transferred bytes
	 * @return true, if successful
	 */
	@Override
	public boolean shouldReportMessage(final SipMessage message, final SipRequest request,
		final long transferredBytes) {

		/* Always report if the message is complete. */
		if (message.isComplete()) {
			return (true);
		}
		// An incomplete message never reports here, whatever the request or transferredBytes.
		log.debug("outgoig message is NOT complete; we should NOT generate report");
		return false;
	}
	


	/**
	 * The Class InstanceHolder.
	 */
	private static class InstanceHolder {

		/** The Constant INSTANCE. */
		private static final ProgressReportTrigger INSTANCE = new ProgressReportTrigger();
	}
}
