package max.parser;

/**
 * Parses the inner parser in a strict section, where spaces are not skipped. The spaces before
 * the section are skipped first.
 */
public class ParseStrict extends Parser {
    private Parser parser;

    public ParseStrict(String name, Parser _parser) {
        super(name);
        parser = _parser;
    }

    public String[] calculateFirst() {
        return parser.getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        ctx.skipSpaces();
        ctx.startStrictSection();
        try {
            return makeResult(ctx, parser.parse(ctx));
        } finally {
            ctx.endStrictSection();
        }
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    public String toString() {
        return new StringBuffer("[s ").append(parser.toString()).append("]").toString();
    }
}
