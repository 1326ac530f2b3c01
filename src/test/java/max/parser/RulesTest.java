package max.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the lexer, and the parsers as definitions build them.
 */
public class RulesTest {

    /**
     * A grammar with a word token and spaces, whose rules are given as pairs of symbol and
     * definition; the first symbol is the start one.
     */
    static Grammar grammar(String[] rules) throws Exception {
        Grammar g = new Grammar(rules[0], "r");
        g.addTokenSpec("word", "[a-z]+", 0);
        g.setSpacesParser(new ParseRegexp(null, "\\s+", 0));
        for (int i = 0; i < rules.length; i += 2)
            g.addParser(rules[i], GrammarLanguage.instance().buildParser(g, rules[i + 1]));
        g.init();
        return g;
    }

    static String parse(String definition, String input) throws Exception {
        return grammar(new String[] { "S", definition + " -'\\z'" }).parse(input).toString();
    }

    @Test
    public void lexMatchesAtThePositionAndTakesTheLongest() {
        Lex lex = new Lex();
        lex.addTokenSpec("str", "\"([a-z]*)\"", 1);
        lex.addTokenSpec("ab", "ab", 0);
        lex.addTokenSpec("word", "[a-z]+", 0);
        lex.addTokenSpec("a", "[a-z]+", 0);
        Lex.Token t = lex.match("str", "x\"abc\"", 1);
        assertEquals("abc", t.getValue());
        assertEquals(5, t.length());
        assertNull(lex.match("str", "x\"abc\"", 0));
        assertNull(lex.match("none", "abc", 0));
        assertEquals("word", lex.nextToken("abc", 0).getName());
        assertEquals("ab", lex.nextToken("ab", 0).getName());
        assertNull(lex.nextToken("..", 0));
    }

    @Test
    public void orderedChoiceBacktracks() throws Exception {
        assertEquals("<r>\n    <y>\n        a\n        c\n    </y>\n</r>",
                     parse("[n x \"a\" \"b\"] | [n y \"a\" \"c\"]", "a c"));
        // the first alternative that succeeds is kept, even if what follows then fails
        assertTrue(parse("(\"a\" | \"a\" \"b\")", "a b").startsWith("ERROR"));
    }

    @Test(timeout = 10000)
    public void repeatBounds() throws Exception {
        assertTrue(parse("$word+", "").startsWith("ERROR"));
        assertFalse(parse("$word+", "a b c").startsWith("ERROR"));
        assertFalse(parse("\"a\"? \"a\"", "a a").startsWith("ERROR"));
        assertTrue(parse("\"a\"? \"a\"", "a a a").startsWith("ERROR"));
        // an item that consumes nothing ends the repetition
        assertFalse(parse("(\"a\"?)*", "").startsWith("ERROR"));
        // the qualifier of a compound in the short empty form is kept
        assertEquals("<r>\n    b\n</r>", parse("-(\"a\" $word)+ $word", "a x a y b"));
    }

    @Test
    public void listGivesBackATrailingSeparator() throws Exception {
        assertEquals("<r>\n    <l>\n        a\n        ,\n        b\n    </l>\n    ,\n    .\n</r>",
                     parse("[n l [l \",\" $word]] \",\" \".\"", "a, b, ."));
        // a separator with alternatives of its own is not taken as the body
        assertFalse(parse("[l (\",\" | \";\") $word]", "a, b; c").startsWith("ERROR"));
    }

    @Test
    public void attributeAndWeakNames() throws Exception {
        assertEquals("<r>\n    <v k=\"a\">\n        b\n    </v>\n</r>",
                     parse("[n !w ([n @k $word] [n v $word])]", "a b"));
        // an empty element adds nothing to an attribute's value
        assertEquals("<r>\n    <v k=\"a\"/>\n</r>", parse("[n v [n @k ($word [n e \"!\"?])]]", "a"));
        assertEquals("<r>\n    <w>\n        <v>\n            a\n        </v>\n        <v>\n"
                     + "            b\n        </v>\n    </w>\n</r>",
                     parse("[n !w ([n v $word] [n v $word])]", "a b"));
    }

    @Test
    public void veto() throws Exception {
        String res = parse("[v {\"if\"} $word]", "if");
        assertTrue(res, res.contains("Invalid value: 'if'"));
        assertFalse(parse("[v {\"if\"} $word]", "iff").startsWith("ERROR"));
    }

    @Test
    public void strictSectionAndSpacesSwitch() throws Exception {
        assertFalse(parse("[s \"a\" \"b\"]", "  ab").startsWith("ERROR"));
        assertTrue(parse("[s \"a\" \"b\"]", "a b").startsWith("ERROR"));
        assertFalse(parse("[c '-+' \"a\" \"b\"] \"c\"", "a--b c").startsWith("ERROR"));
        assertTrue(parse("[c '-+' \"a\" \"b\"]", "a b").startsWith("ERROR"));
        assertFalse(parse("[c (\"-\" | \"~\") \"a\" \"b\"]", "a-~b").startsWith("ERROR"));
    }

    @Test
    public void onlyTheFurthestErrorIsKept() throws Exception {
        String res = parse("\"a\" \"b\" | \"a\" \"c\" | \"x\"", "a d");
        assertTrue(res, res.startsWith("ERROR: [r: 1; c:3; p:2]"));
        assertTrue(res, res.contains("Expected \"b\""));
        assertTrue(res, res.contains("Expected \"c\""));
        assertFalse(res, res.contains("Expected \"x\""));
    }

    @Test
    public void leftRecursionFailsThatAlternative() throws Exception {
        Grammar g = grammar(new String[] { "E", "[n plus E \"+\" $word] | [n w $word]" });
        assertEquals("<r>\n    <w>\n        a\n    </w>\n</r>", g.parse("a + b").toString());
    }
}
