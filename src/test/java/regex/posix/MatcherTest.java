/*
 * Compiles a pattern whose third group takes 3 to 31 id characters followed by \r\n, and checks
 * whole-string matches under flags 5 and then 1.
 */
package regex.posix;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatcherTest {

    @Test
    public void matchesTheWholeMessageIdLine() {
        Matcher matcher = new Matcher();
        matcher.setPattern(new PatternCompiler().compile(
                "(.*)(Message-ID:) (([:alnum:]|\\.|\\-|\\+|\\%|\\=|\\/|\\@|\\_){3,31})(\r\n)(.*)"));
        matcher.setFlags(5);
        // The id here is exactly 31 characters, the upper bound.
        assertTrue(matcher.matches(" Message-ID: /D/00/03/09/031814072014559@_03\r\n "));
        // '#' is not among the id alternatives, so that group cannot reach the \r\n.
        assertFalse(matcher.matches(" Message-ID: /D/00/03/09/031814072014559#_03\r\n "));
        assertFalse(matcher.matches(" Message-ID: ab\r\n "));
        // REG_NEWLINE (4) keeps '.' off the next line; without it '.' crosses it.
        assertFalse(matcher.matches(" Message-ID: abc\r\n x\ny"));
        matcher.setFlags(1);
        assertTrue(matcher.matches(" Message-ID: abc\r\n x\ny"));
    }
}
