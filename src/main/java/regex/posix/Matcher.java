package regex.posix;

import java.util.regex.Pattern;

/**
 * Matches the whole input against a pattern of {@link PatternCompiler}, with the flags of POSIX
 * regcomp (REG_EXTENDED 1 is implied).
 */
public class Matcher {

    private static final int REG_ICASE = 2;

    /** '.' stops at a newline, and ^ and $ match at line ends. */
    private static final int REG_NEWLINE = 4;

    private Pattern pattern;

    private int flags;

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean matches(String input) {
        int javaFlags = (flags & REG_ICASE) != 0 ? Pattern.CASE_INSENSITIVE : 0;
        javaFlags |= (flags & REG_NEWLINE) != 0 ? Pattern.UNIX_LINES | Pattern.MULTILINE : Pattern.DOTALL;
        return Pattern.compile(pattern.pattern(), javaFlags).matcher(input).matches();
    }
}
