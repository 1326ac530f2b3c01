package max.parser;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Holds the parser context that should be passed
 * to all callend parsers, symbols etc.
 * Also holds the input CharSequence.
 */

public class ParserContext {

    /**
     * The lexical analyzer used by this context.
     */
    private Lex lex;

    /**
     * The stream of chars being parsed.
     */
    private CharSequence sequence;

    /**
     * Where the parsing process is
     */
    private int position;

    /**
     * Holds a string symbol and the context position as a single object
     * used to detect loops in the parsing process.
     */
    class StackContext {
        private String symbol;
        private int contextPosition;

        /**
         * Creates a StackContext for the given symbol at the given position.
         */
        public StackContext(String sym, int pos) {
            symbol = sym;
            contextPosition = pos;
        }

        /**
         * Consistent with equals: same symbol at the same position.
         */
        public int hashCode() {
            return symbol.hashCode() ^ contextPosition;
        }

        public boolean equals(Object o) {
            StackContext other = (StackContext) o;
            if ((contextPosition == other.contextPosition) &&
                symbol.equals(other.symbol)) return true;
            return false;
        }

        public String toString() {
            return new StringBuffer().append(getLineInfo(contextPosition))
                        .append(" ").append(symbol).toString();
        }
    }

    /**
     * Counts the number of "strict" sections the parser enters into.
     * Inside strict sections, spaces are not transparent.
     */
    private int strictSectionCounter = 0;

    /**
     * A parser that identifies "uninteresting" characters such
     * as spaces, comments etc.
     */
    private Parser spacesParser;

    /**
     * The grammar that has been compiled.
     */
    private Grammar grammar;

    /**
     * Attributes of each parser hold in this.
     */
    private Stack attributes;

    /**
     * A counter of how many times a parser made a
     * "backtrack" executin an alternative solution.
     */
    private int backtrackCount = 0;

    /**
     * A counter of how many tiems a token was checked.
     */
    private int tokenCheckCount = 0;

    /**
     * The position that seems to be causing an error.
     */
    private int errorPosition = -1;

    /**
     * The detected error message list.
     */
    private HashSet errorMessage = new HashSet();

    /**
     * Tells if the token are being checked inside a comment section.
     */
    private boolean inComments;

    /**
     * true if the spaces were already skipped.
     */
    private boolean spaceSkipped;

    /**
     * Stack of symbols.
     */
    private Stack callStack;

    /**
     * Set used to detect loops when executing a grammar.
     */
    private HashSet loopCheck;

    /**
     * The document which will be product of the parsing.
     */
    private Document document;

    /**
     * Creates a ParserContext to parse characters given by the
     * first parameter. It will use the given grammar (when needed)
     * to recognize the composition of the stream of input characters.
     * @param _sequence The input character stream.
     * @param _grammar  The grammar used for parsing.
     * @throws javax.xml.parsers.ParserConfigurationException If the XML part
     * responsible for building the result tree was unable to build the
     * parser.
     */
    public ParserContext(CharSequence _sequence, Grammar _grammar)
            throws ParserConfigurationException {
        // lex, grammar and the spaces parser are set only here and survive reset.
        grammar = _grammar;
        lex = grammar.getLex();
        sequence = _sequence;
        spacesParser = grammar.getSpacesParser();
        reset();
    }

    /**
     * Initializes (or reinitializes) the context system.
     * This method should be called but is already called at every constructor and
     * when the <i>source</i> chars are set using <code>setCharSequence</code>, so
     * you seldom need to invoke it manually.
     * @throws javax.xml.parsers.ParserConfigurationException If the XML part
     * responsible for building the result tree was unable to build the
     * parser.
     */
    public void reset() throws ParserConfigurationException {
        spaceSkipped = false;
        inComments = false;
        errorPosition = -1;
        errorMessage = new HashSet();
        backtrackCount = 0;
        tokenCheckCount = 0;
        position = 0;
        strictSectionCounter = 0;
        attributes = new Stack();
        // Each reset creates a new DOM document, so nodes built before the reset belong to the
        // previous document.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        document = db.newDocument();
        callStack = new Stack();
        loopCheck = new HashSet();
    }

    /**
     * Sets the source of characters to be parsed.
     * @param _sequence The parser input.
     * @throws javax.xml.parsers.ParserConfigurationException If the XML part
     * responsible for building the result tree was unable to build the
     * parser.
     */
    public void setCharSequence(CharSequence _sequence)
            throws ParserConfigurationException {
        sequence = _sequence;
        reset();
    }

    /**
     * Sets the parser that will skip spaces, comments and whatsoever else.
     */
    public void setSpacesParser(Parser _spacesParser) {
        spacesParser = _spacesParser;
        spaceSkipped = false;
    }

    /**
     * Returns the spaces skipper.
     */
    public Parser getSpacesParser() {
        return spacesParser;
    }

    /**
     * Returns a string containing line number, column and absoluite position
     * infomation of the given character position.
     */
    public String getLineInfo(int pos) {
        // Rows start at 1. The column counts characters since the last newline, and the newline
        // itself gets column 0. For "ab\ncd", position 3 gives r 2, c 1. Positions past the end
        // count as '\0', and position -1 gives r 1, c 0. The scan starts from the beginning on
        // every call.
        int c = 0;
        int r = 1;
        for (int i = 0; i <= pos; i++) {
            c++;
            char ch = (i < sequence.length()) ? sequence.charAt(i) : '\0';
            if (ch == '\n') {
                c = 0;
                r++;
            }
        }
        return new StringBuffer().append("[r: ").append(r).append("; c:")
                        .append(c).append("; p:").append(pos).append("]").toString();

    }

    /**
     * Sets a new error.
     * If an error already exists at the same position the error string is added
     * to the error messages to be displayed; an error at a later position replaces
     * the previous ones. Errors raised while skipping comments are ignored.
     */
    public void setError(String error, int pos) {
        if (!inComments) {
            // Only messages at the furthest position are kept. For errors at 5, 5 and then 3, the
            // two messages at 5 remain and the one at 3 is dropped. Identical messages collapse
            // into one.
            if (pos > errorPosition) {
                errorMessage.clear();
                errorMessage.add(error);
                errorPosition = pos;
            } else if (pos == errorPosition) {
                errorMessage.add(error);
            }
        }
    }

    /**
     * Sets an error at the current position.
     * This is a shortcut for <code>setError(error, position)</code>.
     * @see setError(String error, int position)
     */
    public void setError(String error) {
        setError(error, position);
    }

    /**
     * Returns a descriptive error message.
     */
    public String getErrorDescription() {
        StringBuffer ret = new StringBuffer();
        String sep = System.getProperty("line.separator");
        // With no error recorded, errorPosition is still -1. The message order follows the HashSet
        // and is unspecified.
        ret.append(getLineInfo(errorPosition)).append(sep);
        Iterator i = errorMessage.iterator();
        while (i.hasNext()) ret.append(i.next()
                                   .toString()).append(sep);
        return ret.toString();
    }

    /**
     * Places a new entry in the stack context and in the loopCheck.
     * @return true if the symbol was already found on the same parsing position.
     */
    public boolean startSymbol(String symbol) {
        // The same symbol at the same position means the symbol re-entered itself without
        // consuming input. Nothing is pushed in that case, so the caller must call endSymbol only
        // after a false return, because endSymbol pops unconditionally.
        StackContext sc = new StackContext(symbol, position);
        if (loopCheck.contains(sc)) return true;
        callStack.push(sc);
        loopCheck.add(sc);
        return false;
    }

    /**
     * Call this method at the end of a symbol parsing.
     */
    public void endSymbol() {
        StackContext sc = (StackContext)callStack.pop();
        loopCheck.remove(sc);
    }

    /**
     * Gets a string representing the call stack.
     */
    public String getCallStack() {
        StringBuffer ret = new StringBuffer();
        String sep = System.getProperty("line.separator");
        int l = callStack.size();
        for (int i = 0; i < l; i++) {
            // Printed innermost symbol first.
            String s = callStack.elementAt(l - i - 1).toString();
            ret.append("  ").append(s).append(sep);
        }
        return ret.toString();
    }

    /**
     * Checks if the end of characters stream was reached.
     * @return true if the current position of
     * the parsing process is outside the character stream.
     */
    public boolean end() {
        if (position >= sequence.length()) return true;
        return false;
    }

    /**
     * Saves the current position for backtracks.
     * @return The checkpoint holding the current position.
     */
    public int checkpoint() {
        return position;
    }

    /**
     * Moves the parsing process to the given position.
     * It's expected that the given position is backward
     * the current one: moving backward resets the
     * space-skipping flag and counts a backtrack.
     */
    public void backTo(int checkpt) {
        // Moving back invalidates any earlier space skipping and counts a backtrack. Staying put
        // counts a token check. Moving forward changes neither counter nor the flag.
        if (checkpt < position) {
            spaceSkipped = false;
            backtrackCount++;
        }
        if (checkpt == position) tokenCheckCount++;
        position = checkpt;
    }

    /**
     * Returns the current parsing position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the number of backtracks.
     */
    public int getBacktrackCount() {
        return backtrackCount;
    }

    /**
     * Returns the number of times a parser went back to the position it was already at.
     */
    public int getTokenCheckCount() {
        return tokenCheckCount;
    }

    /**
     * A String containing next few characters. The number
     * of characters returned is not guaranteed: calling this
     * method too close to the end may return fewer chars than asked.
     * @param numChars The maximum number of characters to be returned.
     * @return A string made of numChars or less characters starting from
     * the current parsing position.
     */
    public String lookahead(int numChars) {
        int l = sequence.length();
        // At the end of input the result is an empty string.
        int e = position + numChars;
        return sequence.subSequence(position,
                                    (e > l) ? l : e)
                .toString();
    }

    /**
     * Searches for the next token in the parsed stream.
     * This also tries to identify the token, that is, to
     * get the type of token found and its value.
     * @return The found token.
     */
    public Lex.Token nextToken() {
      return lex.nextToken(sequence, position);
    }

    /**
     * Searches for a given symbol at the current parsing position.
     * @param name The symbol to search for.
     * @return The found token.
     */
    public Lex.Token match(String name) {
        return lex.match(name, sequence, position);
    }

    /**
     * Matches a token starting at the current parsin position.
     * @param pattern The pattern used for matching.
     * @param grp The matching group whose content must be returned.
     * @see Matcher
     * @see Matcher.group(int)
     */
    public Lex.Token match(Pattern pattern, int grp) {
        return lex.match(pattern, grp, sequence, position);
    }

    /**
     * Matches a token starting at the current parsing position.
     * The expected Token is any of the string contained in the parameter
     * <code>chars</code>.
     */
    public Lex.Token match(char[] chars, String constant) {
        return lex.match(chars, constant, sequence, position);
    }

    /**
     * Advances the current parsing position to the end of the token given.
     * The token given should be obtained with a call to <code>nextToken</code>, e.g.
     * <code><pre>
     *   Token t;
     *   t=parserContext.nextToken();
     *    if (t!=null) parserContext.advance(t);
     * </pre></code>
     */
    public void advance(Lex.Token tok) {
        int l = tok.length();
        // A zero-length token neither moves the position nor invalidates earlier space skipping.
        if (l > 0) {
            position += l;
            spaceSkipped = false;
        }
    }

    /**
     * Skips all spaces.
     * If a space parser was defined (the one taking care of spaces
     * and comments etc.) it is executed, moving the parsing position
     * until the next interesting character.
     * @throws Exception
     * Forwards any exception signaled by the space parser.
     */
    public void skipSpaces() throws Exception {
        if (spaceSkipped) return;
        spaceSkipped = true;
        int chk, newchk;
        do {
            chk = checkpoint();
            singleSkipSpaces();
            newchk = checkpoint();
        } while (chk != newchk);
    }

    /**
     * Executes one step of spaces and/or comments skipping.
     * Errors emitted while skipping spaces are not recorded.
     */
    public void singleSkipSpaces() throws Exception {
        // The counter is raised during the spaces parser too, so skipSpaces calls made by the
        // spaces parser itself do nothing.
        if (strictSectionCounter > 0) return;
        if (spacesParser == null) return;
        inComments = true;  //<- don't display errors in the space parser
        strictSectionCounter++; //<- don't allow the space section loop recursively
        // A failed skip is rewound by safeParse, which leaves the position unchanged and ends the
        // loop in skipSpaces.
        spacesParser.safeParse(this);
        strictSectionCounter--;
        inComments = false;
    }

    /**
     * Starts a synctactic section where the spaces-skipping system is invalidated.
     * Use strict sections on trees of symbols where spaces are meaningful. The effect
     * is that spaces and comments will not be skipped inside collected fragments of code. Keep
     * in mind the effect to avoid confusing your parser with apparently correct spaces.
     * @see endStrictSection
     */
    public void startStrictSection() {
        strictSectionCounter++;
    }

    /**
     * Quits a strict section.
     * You should invoke this method only if you had invoked startStrictSection before.
     * Sections are implemented as nested areas (obviously) so if you start N strict sections
     * you have to call this method N times.
     * @see startStrictSection
     */
    public void endStrictSection() {
        strictSectionCounter--;
    }

    /**
     * Demands the parsing of the specified syntactic symbol.
     * The method tries to find a parser for the given symbol and
     * applies the returned parser to the current source chars.
     * @throws Exception A generic Exception containing a text reporting the error.
     * @return The result of the parsing.
     */
    public Result parse(String symbol) throws Exception {
        Parser parser = grammar.getParser(symbol);
        if (parser == null) {
            // If an error was already recorded further on, this message is dropped and the
            // exception reports that earlier error.
            setError(new StringBuffer().append(
                        "No parser defined for symbol '").append(symbol)
                        .append("'").append(System.getProperty("line.separator"))
                        .append(getCallStack()).toString());
            throw new Exception(getErrorDescription());
        }
        return parser.parse(this);
    }

    /**
     * A DOM document fragment where fragments are built.
     */
    public DocumentFragment createDocumentFragment() {
        return document.createDocumentFragment();
    }

    /**
     * Creates a new element.
     */
    public Element createElement(String name) {
        return document.createElement(name);
    }

    /**
     * Creates a text node.
     */
    public Text createTextNode(String value) {
        return document.createTextNode(value);
    }

    /**
     * Helper dummy object used when, in a parser, there are no attribute to be altered.
     */
    private static Vector dummyVector = new Vector();

    /**
     * Starts a parsing that potentially alters the attributes
     */
    public void startParser() {
        // Every parser starts with the shared empty vector. A real vector is created only when an
        // attribute is first added.
        attributes.push(dummyVector);
    }

    /**
     * Ends a parsing that potentially alters the attributes
     */
    public void endParser(boolean discard) {
        // Attributes of the frame being closed move to the enclosing frame. If that frame still
        // holds the shared dummy, the closed vector replaces it without copying. With no enclosing
        // frame the attributes are dropped.
        Vector v = (Vector)attributes.pop();
        if (discard) return;
        if (attributes.size() == 0) return;
        Vector v2 = (Vector)attributes.peek();
        // The shared dummy must never be filled, or its attributes would appear in every parser's
        // frame.
        if (v2 == dummyVector) { //<- avoid dummies cluttering the attribute stack
      attributes.pop();
            attributes.push(v);
        } else {
            v2.addAll(v);
        }
    }

    /**
     * Adds an attribute to the last created element.
     */
    public void addAttribute(String name, String val) {
        // Requires an open frame from startParser, otherwise Stack.peek throws
        // EmptyStackException.
        Attr attr = document.createAttribute(name);
        attr.setValue(val);
        // The attribute is held in the current frame until an element parser applies it in
        // fillAttributes.
        Vector v = (Vector)attributes.peek();
        if (v != dummyVector) {
            v.addElement(attr);
        } else {
            v = new Vector();
            v.addElement(attr);
            attributes.pop();
            attributes.push(v);
        }
    }

    /**
     * Fills the attributes of an element with those collected
     * for the current parser.
     */
    public void fillAttributes(Element element) {
        // setAttributeNode replaces an attribute with the same name, so the later one wins.
        Vector v = (Vector)attributes.peek();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            element.setAttributeNode((Attr)e.nextElement());
        }
    }
}
