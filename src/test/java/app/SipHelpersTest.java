/*
 * Two JUnit tests of helper classes. The first builds a SipErrorResponse and reads back its code,
 * reason, parent message and request. The second runs the sample sender with standard output
 * captured and checks the SIP message it printed.
 */
package app;

import app.samples.SipMessageSender;
import app.sip.SipErrorResponse;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SipHelpersTest {

    @Test
    public void errorResponseHoldsWhatItIsBuiltWith() throws Exception {
        SipMessage message = new SipMessage(100);
        SipRequest request = new SipRequest(null, null);
        // The test expects PAYLOAD_TOO_LARGE to come back as 413 from getCode.
        SipErrorResponse response = new SipErrorResponse(message, request,
                SipErrorResponse.PAYLOAD_TOO_LARGE, "Message too large", null);
        assertEquals(413, response.getCode());
        assertEquals("Message too large", response.getReason());
        assertSame(message, response.getParent());
        assertSame(request, response.getRequest());
    }

    @Test
    public void senderParsesAndPrintsItsSampleMessage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for an autoflushing stream over the buffer, so everything the
        // sender prints lands in out. The finally puts the old stream back even if the sender
        // throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            SipMessageSender.sendSipMessage(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        // The printed text doubles as the assertion message, so a failure shows what came out. The
        // request line must end in CRLF.
        assertTrue(printed, printed.startsWith("MESSAGE sip:testpty59@ims1.example SIP/2.0\r\n"));
        assertTrue(printed, printed.contains("Call-ID: 2145009821-ri-34-41920-2IMN1"));
        assertTrue(printed, printed.contains("test message 5"));
    }
}
