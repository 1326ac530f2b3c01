/*
 * Wraps another parser and rejects any match whose text equals a forbidden string, reporting
 * "Invalid value" where the match began. Its first set is the inner parser's first set minus the
 * forbidden strings.
 */
package max.parser;

import java.util.HashSet;
import java.util.Vector;

public class ParseVeto extends Parser {
    private Parser parser;
    private HashSet veto;

    public ParseVeto(String name, String[] _veto, Parser _parser) {
        super(name);
        this.parser = _parser;
        this.veto = new HashSet();
        // Empty strings are dropped, so they never veto anything.
        for (int i = 0; i < _veto.length; i++)
            if (!(_veto[i].equals("")))
                veto.add(_veto[i]);
    }

    public String[] calculateFirst() {
        String[] ret = parser.getFirst();
        Vector v = new Vector();
        for (int i = 0; i < ret.length; i++)
            if (!veto.contains(ret[i]))
                v.addElement(ret[i]);
        ret = new String[v.size()];
        v.toArray(ret);
        return ret;
    }

    public Result doParse(ParserContext ctx) throws Exception {
        // Skipping spaces before the checkpoint keeps the error position on the value, not on
        // leading blanks.
        ctx.skipSpaces();
        int pos = ctx.checkpoint();
        Result res = parser.parse(ctx);
        if (res.error) return res;
        String val = nodeToString(res.node);
        if (veto.contains(val)) {
            ctx.setError(new StringBuffer("Invalid value: '")
                        .append(val).append("'").toString(), pos);
            // The position stays past the rejected value; callers using safeParse roll it back.
            res.error = true;
        }
        return res;
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("[e ").append(parser.toString()).append("]");
        return ret.toString();
    }
}
