package max.parser;

/**
 * Parses a symbol of the grammar with the parser registered for it, looked up at parse time.
 */
public class ParseSymbol extends Parser {
    private String symbol;
    private Grammar grammar;

    public ParseSymbol(String name, String _symbol, Grammar _grammar) {
        super(name);
        symbol = _symbol;
        grammar = _grammar;
    }

    public String[] calculateFirst() {
        Parser parser = grammar.getParser(symbol);
        if (parser == null) return new String[1];
        return parser.getFirst();
    }

    /**
     * A symbol that re-enters itself at the same position (left recursion) fails this try, so the
     * enclosing choice goes on with its next alternative.
     */
    public Result doParse(ParserContext ctx) throws Exception {
        if (ctx.startSymbol(symbol)) return new Result(null, true);
        try {
            return makeResult(ctx, ctx.parse(symbol));
        } finally {
            ctx.endSymbol();
        }
    }

    public void doInit() {
        Parser parser = grammar.getParser(symbol);
        if (parser != null) parser.init();
        getFirst();
    }

    public String toString() {
        return symbol;
    }
}
