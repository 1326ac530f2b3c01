package max.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class Grammar {

	// lexer
	private Lex lex;

	// Spaces parser
	private Parser spacesParser;

	// Named parsers map
	private Map parsers;

	// Already initialized parsers
	private Set initializedParsers;

	// Start symbol name
	private String startSymbol;

	// Root node name
	private String rootNode;

	// Start parser object
	private Parser startParser;

	// Backtrack count
	private int backtrackCount;

	// Token check count
	private int tokenCheckCount;

	// Value returned by getExceptionOnError()
	private boolean exceptionOnError = false;

	// Constructor
	public Grammar(String _startSymbol, String _rootNode) {
		// Initialize the lexer
		lex = new Lex();

		// Null spaces parser
		spacesParser = null;

		// Create the parsers map
		parsers = new HashMap();

		// Create the initialized parsers set
		initializedParsers = new HashSet();

		// Save the start symbol
		startSymbol = _startSymbol;

		// Save the root node name
		rootNode = _rootNode;

		// Create the start parser as a parser for the start symbol
		startParser = new ParseSymbol(_rootNode, startSymbol, this);
	}

	// Set/reset the exception on error flag
	public void setExceptionOnError(boolean value) {
		// When true, parse throws an Exception carrying the error description instead of returning
		// a Result with error set.
		exceptionOnError = value;
	}

	// Get the value of the exception on error flag
	public boolean getExceptionOnError() {
		return exceptionOnError;
	}

	/**
	 * Adds a token specification rule.
	 * 
	 * The group argument defines whether a group has to be considered, and
	 * which group must be included as matching text.
	 * 
	 * @param name
	 *            Name for the token.
	 * @param re
	 *            Regular expression used to define the token.
	 * @param group
	 *            Group to be included as matching text.
	 */
	public void addTokenSpec(String name, String re, int group) throws PatternSyntaxException {
		// The group picks which capture group becomes the token text; the string token in main
		// uses group 1 to drop the surrounding quotes.
		lex.addTokenSpec(name, re, group);
	}

	/**
	 * Remove the token specification having the given name.
	 */
	public void removeTokenSpec(String name) {
		lex.removeTokenSpec(name);
	}

	/**
	 * Get the lexer.
	 */
	public Lex getLex() {
		return lex;
	}

	/**
	 * Adds a parser with the given name.
	 */
	public void addParser(String name, Parser parser) {
		// A parser with the same name replaces the old one, but a name that was already parsed
		// stays marked as initialized, so the replacement is not initialized by parse.
		parsers.put(name, parser);
	}

	/**
	 * Removes the parser having the given name.
	 */
	public void removeParser(String name) {
		parsers.remove(name);
	}

	/**
	 * Returns the parser having the given name.
	 */
	public Parser getParser(String name) {
		return (Parser) parsers.get(name);
	}

	/**
	 * Returns the spaces parser.
	 */
	public Parser getSpacesParser() {
		return spacesParser;
	}

	/**
	 * Sets the spaces parser for this grammar.
	 */
	public void setSpacesParser(Parser _spacesParser) {
		// Without one (null, as the constructor leaves it) nothing is skipped between tokens.
		spacesParser = _spacesParser;
	}

	/**
	 * Initialize the grammar by initializing the start parser and the spaces
	 * parser.
	 */
	public void init() {
		// Initialize the start parser
		startParser.init();

		// Initialize the spaces parser, if any
		if (spacesParser != null) spacesParser.init();
	}

	// Parse the start symbol
	public Result parse(CharSequence sequence) throws Exception {
		return parse(startSymbol, sequence);
	}

	// Parse the given symbol
	public Result parse(String symbol, CharSequence sequence) throws Exception {
		ParserContext ctx = null;

		// The counts are copied in finally, so they also describe a parse that ended by throwing
		// the error exception.
		try {
			// Create the parsing context
			ctx = new ParserContext(sequence, this);

			// Parse the given symbol
			Result ret = null;

			// The start symbol is parsed by the start parser; any other
			// symbol has its parser initialized on first use and is then
			// parsed through the context
			if (symbol.equals(startSymbol)) {
				ret = startParser.parse(ctx);
			} else {
				// Any symbol other than the start symbol must already be registered with
				// addParser, and it is initialized only once per grammar, keyed by name.
				if (!initializedParsers.contains(symbol)) {

					// Get the parser
					Parser parser = (Parser) parsers.get(symbol);

					// Initialize it
					parser.init();

					// Save it
					initializedParsers.add(symbol);
				}

				// Parse
				ret = ctx.parse(symbol);
			}

			// Check for errors
			if (ret.error) {
				// The error description comes from the context at the point parsing stopped, so it
				// must be read before the context is dropped.
				if (exceptionOnError) {
					throw new Exception(ctx.getErrorDescription());
				} else {
					ret.errorMessage = ctx.getErrorDescription();
				}
			} else {
				// The message is cleared on success, so a null message always means the parse
				// succeeded.
				ret.errorMessage = null;
			}

			return ret;

		} finally {

			// Save statistics
			backtrackCount = ctx.getBacktrackCount();
			tokenCheckCount = ctx.getTokenCheckCount();
		}
	}

	/*
	 * Get the number of backtracks happened while parsing the last symbol.
	 */
	public int getBacktrackCount() {
		// Overwritten by every call to parse, including calls for symbols other than the start
		// symbol.
		return backtrackCount;
	}

	/*
	 * Get the number of token checks happened while parsing the last symbol.
	 */
	public int getTokenCheckCount() {
		return tokenCheckCount;
	}

	// Return a string representation of the grammar
	public String toString() {
		StringBuffer ret = new StringBuffer();

		// Dump lexer's token specs
		ret.append(lex.toString());

		// Dump start symbol and root
		ret.append("START: " + startSymbol).append("\n");
		ret.append("ROOT : " + rootNode).append("\n");

		// Dump spaces parser
		ret.append("Spaces parser ::= " + spacesParser).append("\n");

		// Dump symbols
		Iterator i = parsers.keySet().iterator();
		// Symbols are listed in HashMap order, not in the order they were added.
		while (i.hasNext()) {
			String k = (String) i.next();
			Parser p = (Parser) parsers.get(k);
			ret.append(k).append(" ::= ").append(p.toString()).append(".").append("\n");
		}

		return ret.toString();
	}

	// Sample use
	public static void main(String[] args) throws Exception {
		Grammar grammar = new Grammar("START", "DEBUG");

		// Tokens
		//
		// String
		grammar.addTokenSpec("string",
				"\"(([^\\\\\"]|\\\\b|\\\\t|\\\\n|\\\\f|\\\\r|\\\\\"|\\\\'|\\\\\\\\|\\\\u[0-9a-fA-F]{4}|\\\\[0-3][0-7][0-7]|\\\\[0-7][0-7]|\\\\[0-7])*?)\"",
				1);

		// Spaces
		grammar.setSpacesParser(new ParseRegexp("comment", "(?ms:/\\*.*?\\*/)|(?m://.*?$)|(\\s+)", 0));

		// Create a parser context
		ParserContext ctx = new ParserContext(new FileCharSequence(args[0]), grammar);

		// Create a list parser
		Parser parserAny = new ParseAny("any",
				new Parser[] { new ParseConstant("@pippo", "PIPPO"), new ParseRegexp("regex", "'(.*?)'", 1),
						new ParseToken("@str", "string") });
		Parser parserList = new ParseList("list", new ParseConstant(null, ","), parserAny);
		grammar.addParser("LIST", parserList);
		Parser parser = new ParseSymbol("symb", "LIST", grammar);

		// Checkpoint
		int chk = ctx.checkpoint();

		// Parse
		Result res = parser.safeParse(ctx);

		// Checkpoint
		int newchk = ctx.checkpoint();

		// Dump
		System.out.println("Checkpoint before parsing: " + chk);
		System.out.println("Checkpoint after parsing.: " + newchk);
		System.out.println("Result...................: " + res);
	}
}
