package app;

/**
 * An outgoing message sent in chunks: its total size (-1 when unknown) and how far it has been sent.
 */
public class SipMessage {

    private final long size;

    private final Progress progress = new Progress();

    public SipMessage(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public Progress getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return size >= 0 && progress.getPosition() >= size;
    }

    /**
     * The sent position; the sender moves it before it asks the report trigger.
     */
    public static class Progress {

        private volatile long position;

        public long getPosition() {
            return position;
        }

        public void setPosition(long position) {
            this.position = position;
        }
    }
}
