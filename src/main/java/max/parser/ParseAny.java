package max.parser;

import java.util.Vector;

/**
 * An ordered choice: the first alternative that succeeds is the result. Each failed alternative
 * is rewound before the next one is tried.
 */
public class ParseAny extends Parser {
    private Parser[] parsers;

    public ParseAny(String name, Parser[] _parsers) {
        super(name);
        parsers = _parsers;
    }

    /**
     * The union of the alternatives' first sets.
     */
    public String[] calculateFirst() {
        Vector v = new Vector();
        for (int i = 0; i < parsers.length; i++) {
            String[] first = parsers[i].getFirst();
            for (int j = 0; j < first.length; j++)
                if (!v.contains(first[j]))
                    v.addElement(first[j]);
        }
        String[] ret = new String[v.size()];
        v.toArray(ret);
        return ret;
    }

    public Result doParse(ParserContext ctx) throws Exception {
        for (int i = 0; i < parsers.length; i++) {
            Result res = parsers[i].safeParse(ctx);
            if (!res.error) return makeResult(ctx, res);
        }
        return new Result(null, true);
    }

    public void doInit() {
        for (int i = 0; i < parsers.length; i++) parsers[i].init();
        getFirst();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer("(");
        for (int i = 0; i < parsers.length; i++) {
            if (i > 0) ret.append(" | ");
            ret.append(parsers[i].toString());
        }
        return ret.append(")").toString();
    }
}
