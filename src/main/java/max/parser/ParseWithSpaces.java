/*
 * Runs an inner parser with a different space-skipping parser installed in the context, and
 * restores the previous one in a finally block so the swap holds even when parsing throws; the
 * inner result is wrapped according to this parser's name.
 */
package max.parser;

public class ParseWithSpaces extends Parser {
    private Parser parser, spacesParser;

    public ParseWithSpaces(String name, Parser _spacesParser, Parser _parser) {
        super(name);
        parser = _parser;
        spacesParser = _spacesParser;
    }

    public String[] calculateFirst() {
        return new String[1];
    }

    public void doInit() {
        parser.init();
        spacesParser.init();
        getFirst();
    }

    public Result doParse(ParserContext ctx) throws Exception {
        Parser oldSpacesParser = ctx.getSpacesParser();
        try {
            ctx.setSpacesParser(spacesParser);
            return makeResult(ctx, parser.parse(ctx));
        } finally {
            ctx.setSpacesParser(oldSpacesParser);
        }
    }
}
