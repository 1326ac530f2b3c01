package max.parser;

/**
 * Gives the result of the inner parser this parser's name.
 */
public class ParseNamed extends Parser {
    private Parser parser;

    public ParseNamed(String name, Parser _parser) {
        super(name);
        parser = _parser;
    }

    public String[] calculateFirst() {
        return parser.getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        return makeResult(ctx, parser.parse(ctx));
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    /**
     * [n name P], with the name's @ or ! put back; an unnamed one prints only P.
     */
    public String toString() {
        if (name == null) return parser.toString();
        StringBuffer ret = new StringBuffer("[n ");
        if (isAttribute) ret.append("@");
        if (isWeak) ret.append("!");
        return ret.append(name).append(" ").append(parser.toString()).append("]").toString();
    }
}
