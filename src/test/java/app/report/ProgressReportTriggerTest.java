/*
 * Checks when the shared ProgressReportTrigger asks for a report as a SIP message's progress moves
 * from lastPos to newPos. Large messages report at each ten-percent step and small ones once past
 * half. Reaching the full size or having an unknown size always reports.
 */
package app.report;

import app.SipMessage;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressReportTriggerTest {

    private static final ProgressReportTrigger TRIGGER = ProgressReportTrigger.getInstance();

    /** The sender moves the message's progress to newPos, then asks the trigger. */
    private static boolean report(long size, long lastPos, long newPos) {
        SipMessage message = new SipMessage(size);
        message.getProgress().setPosition(newPos);
        return TRIGGER.shouldReportProgress(message, lastPos, newPos);
    }

    @Test
    public void largeMessageReportsEachTenPercentStep() {
        long size = 1000 * 1024;
        // With 1000 KiB, moving from 290 KiB to 310 KiB crosses 30 % and reports. Moving from 310
        // KiB to 390 KiB stays between 30 % and 40 %, so it does not.
        assertTrue(report(size, 290 * 1024, 310 * 1024));
        assertFalse(report(size, 310 * 1024, 390 * 1024));
        // big is a long because products such as big * 71 (about 7.4 billion) would overflow an
        // int.
        long big = 100L * 1024 * 1024;
        assertTrue(report(big, big * 69 / 100, big * 71 / 100));
        assertFalse(report(big, big * 71 / 100, big * 75 / 100));
    }

    @Test
    public void smallMessageReportsOncePastHalf() {
        assertTrue(report(1000, 400, 600));
        assertFalse(report(1000, 100, 400));
        assertFalse(report(1000, 600, 800));
    }

    @Test
    public void completeOrUnknownSizeAlwaysReports() {
        assertTrue(report(1000 * 1024, 990 * 1024, 1000 * 1024));
        // A size of -1 stands for an unknown size and still reports.
        assertTrue(report(-1, 100, 200));
        SipMessage message = new SipMessage(1000);
        // shouldReportMessage gives false at position 0 of 1000, and true once the position equals
        // the size.
        assertFalse(TRIGGER.shouldReportMessage(message, null, 0));
        message.getProgress().setPosition(1000);
        assertTrue(TRIGGER.shouldReportMessage(message, null, 1000));
    }
}
