package app;

/**
 * Decides when the delivery reports of a message being sent are generated.
 */
public abstract class ReportTrigger {

    public abstract int getTypeId();

    /**
     * Whether an intermediate report is due after the sent position moved from lastPos to newPos;
     * the message's progress already holds newPos.
     */
    public abstract boolean shouldReportProgress(SipMessage message, long lastPos, long newPos);

    public abstract boolean shouldReportMessage(SipMessage message, SipRequest request, long transferredBytes);
}
