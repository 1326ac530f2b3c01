/*
 * Base class for grammar parsers. parse brackets each subclass's doParse with a frame on the
 * context's attribute stack, and the name decides the output: a leading "@" turns the matched text
 * into an attribute of the enclosing element, a leading "!" makes a weak element that reuses a
 * lone child element, and an empty name passes children through. First sets are computed on demand
 * and cached, and init runs doInit at most once per parser. The main method builds a sample token
 * grammar and prints the result of parsing the file named by its first argument.
 */
package max.parser;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class Parser {
    protected String name;
    protected boolean isAttribute, isElement, isWeak;
    protected boolean produceOutput;

    public Parser(String _name) {
        setName(_name);
        produceOutput = true;
    }

    public final void setProduceOutput(boolean produceOutput) {
        this.produceOutput = produceOutput;
    }

    public final boolean getProduceOutput() {
        return produceOutput;
    }

    /**
     * Restores the position saved before parsing when the result is an error, so a failed
     * alternative consumes no input.
     */
    public final Result safeParse(ParserContext in) throws Exception {
        int chk = in.checkpoint();
        Result ret = parse(in);
        if (ret.error) in.backTo(chk);
        return ret;
    }

    public final Result parse(ParserContext in) throws Exception {
        in.startParser();
        Result ret = doParse(in);
        if (ret == null) {
            System.out.println(new StringBuffer("ERRORE GRAVE: il parser ")
                    .append(this).append(" (").append(getClass())
                    .append(") ha prodotto un risultato null").toString());
        }
        // Errors and element parsers discard their attribute frame: an element already received
        // its attributes in fillAttributes, while a successful non-element parser passes its
        // attributes up to the enclosing frame.
        if (ret.error) in.endParser(true);
        else in.endParser(isElement);
        return ret;
    }

    public final Result makeResult(ParserContext ctx, Result children) {
        // With no name, the child result, including an error, is passed through untouched.
        if (name == null) return children;
        if (children.error) return children;
        return makeResult(ctx, children.node);
    }

    /**
     * On a match the position moves past the token and its value becomes a text node; otherwise
     * the error names what was expected here.
     */
    protected final Result matchResult(ParserContext ctx, Lex.Token tok) {
        if (tok == null) {
            ctx.setError(new StringBuffer("Expected ").append(this).toString());
            return new Result(null, true);
        }
        ctx.advance(tok);
        return makeResult(ctx, ctx.createTextNode(tok.getValue()));
    }

    public final Result makeResult(ParserContext ctx, Node children) {
        // With output turned off, nothing is built and no attribute is recorded.
        if (!produceOutput) return new Result(null);
        if (name == null) return new Result(children);
        if (isAttribute) {
            String ret = nodeToString(children);
            // The attribute goes into the current parser's frame, which is later merged toward the
            // enclosing element; a child with no text adds no attribute.
            if (ret != null) ctx.addAttribute(name, ret);
            return new Result(null);
        }
        return makeElementResult(ctx, children);
    }

    /**
     * Must run inside doParse, because fillAttributes reads the frame that parse pushed for this
     * parser.
     */
    private Result makeElementResult(ParserContext ctx, Node children)
            throws DOMException {
        Element ret = ctx.createElement(name);
        boolean append = true;
        // A weak parser reuses a lone child element instead of wrapping it: with name "!X" and a
        // child producing <A/>, the result is <A/> carrying X's attributes rather than
        // <X><A/></X>.
        if (isWeak) {
            if (children instanceof DocumentFragment) {
                NodeList list = children.getChildNodes();
                if ((list.getLength() == 1) &&
                    (list.item(0) instanceof Element)) {
                    ret = (Element)list.item(0);
                    append = false;
                }
            } else if (children instanceof Element) {
                ret = (Element)children;
                append = false;
            }
        }
        if (append) {
            if (children != null) ret.appendChild(children);
        }
        ctx.fillAttributes(ret);
        return new Result(ret);
    }

    /**
     * Concatenates Text and Attr values depth-first. A node without children yields null, and adds
     * nothing to its parent's text.
     */
    public final String nodeToString(Node node) {
        if (node == null) return null;
        if (node instanceof Text) return node.getNodeValue();
        if (node instanceof Attr) return node.getNodeValue();
        NodeList list = node.getChildNodes();
        int l = list.getLength();
        if (l == 0) return null;
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < l; i++) {
            String txt = nodeToString(list.item(i));
            if (txt != null) bf.append(txt);
        }
        return bf.toString();
    }

    public final String getName() {
        return name;
    }

    public final void setName(String _name) {
        name = _name;
        if (name == null) name = "";
        name = name.trim();
        isAttribute = name.startsWith("@");
        isWeak = name.startsWith("!");
        if (isAttribute || isWeak) name = name.substring(1);
        if (name.equals("")) name = null;
        isElement = (name != null) && !isAttribute;
    }

    public abstract Result doParse(ParserContext ctx) throws Exception;

    protected String[] first = null;

    public final String[] getFirst() {
        // Re-entry while this parser's own first set is being computed, as in recursive grammars,
        // returns a one-element placeholder array instead of recursing forever; the cached set is
        // returned from then on.
        if (calculatingFirst) {
            return new String[1];
        }
        if (first != null) return first;
        calculatingFirst = true;
        first = calculateFirst();
        calculatingFirst = false;
        return first;
    }

    public abstract String[] calculateFirst();

    protected boolean initialized = false;
    protected boolean calculatingFirst = false;

    public final void init() {
        if (initialized) return;
        // The flag is set before doInit so that a cycle of parsers reaching this one again returns
        // immediately.
        initialized = true;
        doInit();
    }

    public abstract void doInit();

    public static void main(String[] args) throws Exception {
        // Once set as the grammar's spaces parser, this skips whitespace and both comment styles
        // between tokens.
        Parser comments =
            new ParseRegexp("comment",
                            "(?ms:/\\*.*?\\*/)|(?m://.*?$)|(\\s+)",0);

        Grammar grammar = new Grammar("TEST", "NODE");
        grammar.addTokenSpec("ide", "(?i:[a-z_][a-z_0-9]*)", 0);
        grammar.addTokenSpec("javastring",
            "\"(([^\\\\\"]|\\\\b|\\\\t|\\\\n|\\\\f|\\\\r|\\\\\"|\\\\'|\\\\\\\\|\\\\u[0-9a-fA-F]{4}|\\\\[0-3][0-7][0-7]|\\\\[0-7][0-7]|\\\\[0-7])*?)\"", 1);
        grammar.addTokenSpec("javachar",
            "'([^\\\\']|\\\\b|\\\\t|\\\\n|\\\\f|\\\\r|\\\\\"|\\\\'|\\\\\\\\|\\\\u[0-9a-fA-F]{4}|\\\\[0-3][0-7][0-7]|\\\\[0-7][0-7]|\\\\[0-7])'", 1);

        grammar.addTokenSpec("javaint", "([1-9][0-9]*|0[xX][a-fA-F0-9]+|0[0-7]+|0)[lL]?", 0);

        grammar.addTokenSpec("javafloat", "[0-9]+\\.[0-9]*([eE][\\+-]?[0-9]+)?[fFdD]?|\\.[0-9]+([eE][\\+-]?[0-9]+)?[fFdD]?|[0-9]+[eE][\\+-]?[0-9]+[fFdD]?|[0-9]+([eE][\\+-]?[0-9]+)?[fFdD]", 0);

        grammar.setSpacesParser(comments);

        ParseAll all = new ParseAll("ALL", new Parser[] {
             new ParseToken("@CHAR", "javachar"), new ParseToken("@STR", "javastring"),
             new ParseToken("DUE", "ide"),
             new ParseAny("ANY", new Parser[] {
                  new ParseAll(null, new Parser[] {
                        new ParseToken("@STR2", "javachar"),
                        new ParseToken("@PIPPO", "ide")
                        }),
                  new ParseToken("@INT","javaint")}),
             new ParseToken("@FLOAT", "javafloat"),
             new ParseNamed("STRICT", new ParseRepeat("REPEAT",3, 6,
                                  new ParseToken("TK", "javastring"))),
            new ParseToken("STR", "ide")});
        grammar.addParser("TEST", all);
        Result res = grammar.parse(new FileCharSequence(args[0]));
        System.out.println(new StringBuffer()
              .append(res).toString());
    }
}
