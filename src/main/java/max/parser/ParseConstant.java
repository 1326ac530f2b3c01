/*
 * Skips spaces and then matches a fixed string, handing its chars and the constant to the
 * context's match and wrapping the outcome with matchResult. Its first set is the constant itself.
 */
package max.parser;

/**
 * Matches a constant string at the current position, after skipping spaces.
 */
public class ParseConstant extends Parser {
    private String constant;
    private char[] chars;

    public ParseConstant(String name, String _constant) {
        super(name);
        constant = _constant;
        // The chars are kept so each parse can compare them without converting the string again.
        chars = constant.toCharArray();
    }

    public String[] calculateFirst() {
        return new String[] { constant };
    }

    public Result doParse(ParserContext ctx) throws Exception {
        ctx.skipSpaces();
        return matchResult(ctx, ctx.match(chars, constant));
    }

    public void doInit() {
        getFirst();
    }

    public String toString() {
        return new StringBuffer("\"").append(constant).append("\"").toString();
    }
}
