/*
 * TestNG check that a POSIX-style pattern accepts a Message-ID header line whose value is 3 to 31
 * allowed characters, ending in CRLF.
 */
package app.samples;

import regex.posix.Matcher;
import regex.posix.PatternCompiler;

import org.testng.Assert;
import org.testng.annotations.Test;

public class MessageIdRegexTest {

	@Test
	public static void testMessageIdMatch () throws Exception {

		Matcher   matcher = new Matcher();
		PatternCompiler compiler = new PatternCompiler();

		String Message_ID = " Message-ID: /D/00/03/09/031814072014559@_03\r\n ";
		// The value here is exactly 31 characters, the upper bound of {3,31}, and it must end
		// right before the CRLF.
		matcher.setPattern(compiler.compile("(.*)(Message-ID:) (([:alnum:]|\\.|\\-|\\+|\\%|\\=|\\/|\\@|\\_){3,31})(\r\n)(.*)"));
		matcher.setFlags(5);
		Boolean result = matcher.matches(Message_ID);

		System.out.println("Result: "+result.toString());
		Assert.assertTrue(result);
	}

}
