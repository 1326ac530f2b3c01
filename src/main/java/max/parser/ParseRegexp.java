package max.parser;

import java.util.regex.Pattern;

/**
 * Matches a regular expression at the current position, after skipping spaces. The text of the
 * given group becomes the value.
 */
public class ParseRegexp extends Parser {
    private Pattern pattern;
    private int group;

    public ParseRegexp(String name, String regex, int _group) {
        super(name);
        pattern = Pattern.compile(regex);
        group = _group;
    }

    /**
     * A regular expression may start with anything.
     */
    public String[] calculateFirst() {
        return new String[1];
    }

    public Result doParse(ParserContext ctx) throws Exception {
        ctx.skipSpaces();
        return matchResult(ctx, ctx.match(pattern, group));
    }

    public void doInit() {
        getFirst();
    }

    public String toString() {
        return new StringBuffer("'").append(pattern.pattern()).append("'").toString();
    }
}
