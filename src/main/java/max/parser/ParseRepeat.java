package max.parser;

import org.w3c.dom.DocumentFragment;

/**
 * Repeats a parser from min to max times. The repetition stops at the first item that fails or
 * that consumed nothing; fewer than min items is an error.
 */
public class ParseRepeat extends Parser {
    private int min, max;
    private Parser parser;

    public ParseRepeat(String name, int _min, int _max, Parser _parser) {
        super(name);
        min = _min;
        max = _max;
        parser = _parser;
    }

    /**
     * With min 0 nothing may be matched, so the next parser may start with anything.
     */
    public String[] calculateFirst() {
        String[] first = parser.getFirst();
        if (min > 0) return first;
        String[] ret = new String[first.length + 1];
        System.arraycopy(first, 0, ret, 0, first.length);
        return ret;
    }

    public Result doParse(ParserContext ctx) throws Exception {
        DocumentFragment fragment = ctx.createDocumentFragment();
        int count = 0;
        while (count < max) {
            int chk = ctx.checkpoint();
            Result res = parser.safeParse(ctx);
            if (res.error) break;
            count++;
            if (res.node != null) fragment.appendChild(res.node);
            if (ctx.checkpoint() == chk) break;
        }
        if (count < min) return new Result(null, true);
        return makeResult(ctx, fragment);
    }

    public void doInit() {
        parser.init();
        getFirst();
    }

    /**
     * [r MIN P] when unbounded, [f MIN MAX P] otherwise.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        if (max == Integer.MAX_VALUE) ret.append("[r ").append(min);
        else ret.append("[f ").append(min).append(" ").append(max);
        return ret.append(" ").append(parser.toString()).append("]").toString();
    }
}
