package regex.posix;

import org.apache.commons.lang.StringUtils;

import java.util.regex.Pattern;

/**
 * Compiles POSIX extended regular expressions; the character classes such as [:alnum:] become
 * their java.util.regex forms.
 */
public class PatternCompiler {

    private static final Pattern CHARACTER_CLASS =
            Pattern.compile("\\[:(alnum|alpha|blank|cntrl|digit|graph|lower|print|punct|space|upper|xdigit):]");

    public Pattern compile(String regex) {
        return Pattern.compile(CHARACTER_CLASS.matcher(regex).replaceAll(m ->
                "\\\\p{" + (m.group(1).equals("xdigit") ? "XDigit" : StringUtils.capitalize(m.group(1))) + "}"));
    }
}
