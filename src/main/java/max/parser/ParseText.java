package max.parser;

/**
 * Parses the inner parser and on success yields the given text in place of what it matched,
 * as in [t "true" "yes" | "on"].
 */
public class ParseText extends Parser {
    private String text;
    private Parser parser;

    public ParseText(String name, String _text, Parser _parser) {
        super(name);
        text = _text;
        parser = _parser;
    }

    public String[] calculateFirst() {
        return parser.getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        Result res = parser.parse(ctx);
        if (res.error) return res;
        return makeResult(ctx, ctx.createTextNode(text));
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    public String toString() {
        return new StringBuffer("[t \"").append(text).append("\" ")
                .append(parser.toString()).append("]").toString();
    }
}
