/*
 * Builds the raw text of a SIP MESSAGE request from a header block and a CPIM body, parses it with
 * the JAIN SIP message factory and prints the parsed Request. The empty line that closes the
 * header string is what separates the headers from the body in the joined text.
 */
package app.samples;

import javax.sip.SipFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

/**
 * Test message sender with SipFactory.createMessageFactory().createRequest(String message)
 * */
public class SipMessageSender {

	public static void sendSipMessage(String[]args) throws Exception {

		SipFactory sipFactory = SipFactory.getInstance();
		// This must be set before createMessageFactory, because the factory classes are looked up
		// under this path name prefix.
		sipFactory.setPathName("gov.nist");

		// Parsing failures in createRequest, such as a malformed header, propagate out of
		// sendSipMessage.
		MessageFactory messageFactory = sipFactory.createMessageFactory();

		//part 1: SIP headers
		String sipHeaders = "MESSAGE sip:testpty59@ims1.example SIP/2.0\r\n" +
				"To: sip:testpty59@ims1.example\r\n" +
				"Cseq: 3840 MESSAGE\r\n" +
				"From: sip:testpty60@ims1.example;tag=34-41920-2-tp\r\n" +
				"Call-ID: 2145009821-ri-34-41920-2IMN1\r\n" +
				"Content-Type: message/cpim\r\n" +
				"Max-Forwards: 70\r\n" +
				"P-Served-User: <sip:testpty59@ims1.example>;sescase=term;regstate=unreg;s_aliasid=\"tel:0100000001\"\r\n" +
				"Content-Length: 212\r\n" +
				"Accept-Contact: *;+g.oma.sip-im\r\n" +
				"P-Called-Party-ID: <sip:testpty59@ims1.example>\r\n" +
				"P-Asserted-Identity: sip:testpty60@ims1.example,tel:0100000002\r\n" +
				"User-Agent: IMS Client Version 2.0.0.1\r\n" +
				"Message-Type: submit_sm\r\n" +
				"P-User-Database: hss.ims1.example\r\n" +
				"\r\n";

		//part 2: CPIM body
		String cpimBody = "To: <sip:testpty59@ims1.example>\r\n" +
				"From: <sip:testpty60@ims1.example>\r\n" +
				"DateTime: 2013-07-16T14:32:44Z\r\n" +
				"Content-Type: text/plain;charset=\"UTF-8\"\r\n" +
				"Content-Description: Message\r\n" +
				"Content-Length: 14\r\n" +
				"test message 5\r\n\r\n";

		//request 
		Request request = messageFactory.createRequest(sipHeaders+cpimBody);

		// Prints the parsed Request as SIP text, showing how the parser read the headers and body.
		System.out.println(request);
	
	}
}
