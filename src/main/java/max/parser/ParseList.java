/*
 * Parses one required item, then repeats separator-and-item pairs, collecting every node into one
 * fragment that makeResult wraps. Each pair starts from a checkpoint, so a separator with no item
 * after it is rewound and stays in the input for what follows.
 */
package max.parser;

import org.w3c.dom.DocumentFragment;

/**
 * A list of one or more items between separators. A separator that no item follows is given
 * back.
 */
public class ParseList extends Parser {
    private Parser separator, parser;

    public ParseList(String name, Parser _separator, Parser _parser) {
        super(name);
        separator = _separator;
        parser = _parser;
    }

    public String[] calculateFirst() {
        return parser.getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        DocumentFragment fragment = ctx.createDocumentFragment();
        Result res = parser.parse(ctx);
        if (res.error) return res;
        if (res.node != null) fragment.appendChild(res.node);
        while (true) {
            int chk = ctx.checkpoint();
            Result sep = separator.safeParse(ctx);
            if (sep.error) break;
            res = parser.safeParse(ctx);
            if (res.error) {
                // Rewinds past the separator too: on "a, b, ." the last comma is left for the rule
                // after the list.
                ctx.backTo(chk);
                break;
            }
            if (sep.node != null) fragment.appendChild(sep.node);
            if (res.node != null) fragment.appendChild(res.node);
            // A pair that consumed nothing would repeat forever, so it ends the list.
            if (ctx.checkpoint() == chk) break;
        }
        return makeResult(ctx, fragment);
    }

    public void doInit() {
        separator.init();
        parser.init();
        getFirst();
    }

    public String toString() {
        return new StringBuffer("[l ").append(separator.toString()).append(" ")
                .append(parser.toString()).append("]").toString();
    }
}
