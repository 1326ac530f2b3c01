/*
 * Runs the inner parser only to move past what it matches and drops its node, so the match leaves
 * nothing in the tree. An error from the inner parser still fails.
 */
package max.parser;

/**
 * Parses the inner parser but yields no node. Errors pass through.
 */
public class ParseEmpty extends Parser {
    private Parser parser;

    public ParseEmpty(String name, Parser _parser) {
        super(name);
        parser = _parser;
    }

    public String[] calculateFirst() {
        return parser.getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        Result res = parser.parse(ctx);
        if (res.error) return res;
        // A result with a null node adds nothing, since the sequences and lists only append
        // non-null nodes.
        return new Result(null);
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    public String toString() {
        return new StringBuffer("[e ").append(parser.toString()).append("]").toString();
    }
}
