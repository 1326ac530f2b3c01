package max.parser;

import org.w3c.dom.DocumentFragment;

/**
 * A sequence: every parser in turn. The first error is the result.
 */
public class ParseAll extends Parser {
    private Parser[] parsers;

    public ParseAll(String name, Parser[] _parsers) {
        super(name);
        parsers = _parsers;
    }

    /**
     * A first parser that may match nothing has the one-null placeholder in its first set, so the
     * first set of the sequence is that of its first parser.
     */
    public String[] calculateFirst() {
        return parsers[0].getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        DocumentFragment fragment = ctx.createDocumentFragment();
        for (int i = 0; i < parsers.length; i++) {
            Result res = parsers[i].parse(ctx);
            if (res.error) return res;
            if (res.node != null) fragment.appendChild(res.node);
        }
        return makeResult(ctx, fragment);
    }

    public void doInit() {
        for (int i = 0; i < parsers.length; i++) parsers[i].init();
        getFirst();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer("(");
        for (int i = 0; i < parsers.length; i++) {
            if (i > 0) ret.append(" ");
            ret.append(parsers[i].toString());
        }
        return ret.append(")").toString();
    }
}
