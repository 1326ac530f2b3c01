package max.parser;

/**
 * Matches a token of the grammar's lexer, by the token spec's name, after skipping spaces.
 */
public class ParseToken extends Parser {
    private String tokenName;

    public ParseToken(String name, String _tokenName) {
        super(name);
        tokenName = _tokenName;
    }

    /**
     * A token may start with anything.
     */
    public String[] calculateFirst() {
        return new String[1];
    }

    public Result doParse(ParserContext ctx) throws Exception {
        ctx.skipSpaces();
        return matchResult(ctx, ctx.match(tokenName));
    }

    public void doInit() {
        getFirst();
    }

    public String toString() {
        return new StringBuffer("$").append(tokenName).toString();
    }
}
