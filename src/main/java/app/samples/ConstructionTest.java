/*
 * JUnit test that passes as long as building a SipRequest from two null arguments throws nothing.
 */
package app.samples;

import app.error.AuthenticationException;
import app.SipRequest;

import org.junit.Test;

public class ConstructionTest {
	@Test 
	public void testNullArguments() throws AuthenticationException {
		SipRequest sipRequest = new SipRequest(null, null);
	}
}
