/*
 * Runs the command-line mains and the Grammar API end to end, using grammars and inputs under
 * examples and inline temporary files, and checks the printed trees and error messages. Before
 * each test System.out and System.err are redirected into byte buffers, and they are restored
 * after it, so assertions read exactly what the mains printed.
 */
package max.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs, run through the mains and the Grammar API as a user runs them.
 */
public class JobsTest {
    private PrintStream oldOut, oldErr;
    private ByteArrayOutputStream out, err;

    @Before
    public void capture() {
        // The real streams are saved before replacing them so restore can put them back; otherwise
        // later tests would print into a buffer.
        oldOut = System.out;
        oldErr = System.err;
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(err));
    }

    @After
    public void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    static File write(String text) throws Exception {
        // Writes inline grammars and inputs to a temporary file deleted when the JVM exits,
        // because the mains and getGrammar read paths.
        File f = File.createTempFile("input", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void xmlGrammarParsesTheExample() throws Exception {
        GrammarLanguage.main(new String[] { "xml", "examples/expr.xml", "examples/input.expr" });
        String tree = out.toString();
        assertTrue(tree, tree.startsWith("<program>\n    <let name=\"x\">\n        <sum>\n"
                + "            <num>\n                1\n            </num>\n            +\n"));
        assertTrue(tree, tree.contains("    <let name=\"y\">\n        <num>\n            42\n"
                + "        </num>\n    </let>\n</program>"));
        // The backtrack count line goes to standard error, not into the tree on standard output.
        assertTrue(err.toString(), err.toString().contains("Numero backtrack per parsing"));
    }

    @Test
    public void xmlGrammarReportsTheSyntaxError() throws Exception {
        File bad = write("x = 1 + ;\n");
        GrammarLanguage.main(new String[] { "xml", "examples/expr.xml", bad.getPath() });
        String text = out.toString();
        // In "x = 1 + ;" the ';' is at offset 8, so p:8 is zero-based and c:9 is the one-based
        // column on row 1; both alternatives that fail there are reported.
        assertTrue(text, text.startsWith("ERROR: [r: 1; c:9; p:8]"));
        assertTrue(text, text.contains("Expected $num"));
        assertTrue(text, text.contains("Expected \"(\""));
    }

    @Test
    public void tooFewArgumentsPrintTheUsage() throws Exception {
        GrammarLanguage.main(new String[] { "xml", "examples/expr.xml" });
        assertTrue(out.toString().startsWith("Usage: max.parser.GrammarLanguage"));
    }

    @Test
    public void textGrammarGivesTheSameTree() throws Exception {
        GrammarLanguage.main(new String[] { "xml", "examples/expr.xml", "examples/input.expr" });
        String xmlTree = out.toString();
        // Clearing the buffer lets the second run's output be compared on its own.
        out.reset();
        GrammarLanguage.main(new String[] { "txt", "examples/expr.txt", "examples/input.expr" });
        assertTrue(xmlTree.startsWith("<program>"));
        assertEquals(xmlTree, out.toString());
    }

    @Test
    public void textGrammarFromAString() throws Exception {
        Grammar g = GrammarLanguage.instance().getGrammar("grammar S s SP; token w '[a-z]+';\n"
                + "SP = '\\s+'; /* a comment; */ S = [n @first $w] [n w $w]* -'\\z';");
        assertEquals("<s first=\"a\">\n    <w>\n        b\n    </w>\n</s>", g.parse("a b").toString());
    }

    @Test
    public void textGrammarWithASyntaxError() throws Exception {
        try {
            GrammarLanguage.instance().getGrammar("grammar S s SP; S = $w; junk");
            fail();
        } catch (Exception e) {
            // The message counts offsets in the grammar text: "junk" ends at offset 28, where an
            // "=" was expected after a new symbol.
            assertTrue(e.getMessage(), e.getMessage().startsWith("[r: 1; c:29; p:28]"));
            assertTrue(e.getMessage(), e.getMessage().contains("Expected \"=\""));
        }
    }

    @Test
    public void grammarBuiltInCode() throws Exception {
        Grammar g = new Grammar("LIST", "list");
        g.addTokenSpec("num", "[0-9]+", 0);
        // Without a spaces parser the space in "1, 2" would not be skipped.
        g.setSpacesParser(new ParseRegexp(null, "\\s+", 0));
        g.addParser("LIST", new ParseList(null, new ParseConstant(null, ","),
                                          new ParseSymbol(null, "NUM", g)));
        g.addParser("NUM", new ParseToken("n", "num"));

        assertEquals("<list>\n    <n>\n        1\n    </n>\n    ,\n    <n>\n        2\n    </n>\n</list>",
                     g.parse("1, 2").toString());
        // Naming the symbol starts parsing there instead of at LIST; the leading space is still
        // skipped.
        assertEquals("<n>\n    7\n</n>", g.parse("NUM", " 7").toString());
        // By default a failure comes back as a result printing ERROR, here at offset 0 on the
        // first char.
        assertTrue(g.parse("x").toString().startsWith("ERROR: [r: 1; c:1; p:0]"));

        // With this switch on, the same failure is thrown instead.
        g.setExceptionOnError(true);
        try {
            g.parse("x");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Expected $num"));
        }

        String dump = g.toString();
        // The dump lists the token specs first, then start symbol, root node, spaces parser and
        // the rules.
        assertTrue(dump, dump.startsWith("$num$ = '[0-9]+' 0\nSTART: LIST\nROOT : list\n"
                + "Spaces parser ::= '\\s+'\n"));
        assertTrue(dump, dump.contains("LIST ::= [l \",\" NUM].\n"));
        assertTrue(dump, dump.contains("NUM ::= $num.\n"));
    }

    @Test
    public void repeatBoundsOfMoreThanOneDigit() throws Exception {
        File xml = write("<grammar start-symbol=\"S\" dom-node=\"s\" comment-rule=\"SP\">"
                + "<token name=\"word\" regex=\"[a-z]+\"/>"
                + "<rule symbol=\"SP\"><production><definition>'\\s+'</definition></production></rule>"
                + "<rule symbol=\"S\"><production><definition>[f 2 3 $word] '\\z'</definition>"
                + "</production></rule></grammar>");
        Grammar g = GrammarLanguage.instance().getGrammar(xml.getPath(), true);
        // Two to three words are needed: one word is too few, and with four the end-of-input match
        // fails after the third.
        assertTrue(g.parse("a").error);
        assertFalse(g.parse("a b").error);
        assertFalse(g.parse("a b c").error);
        assertTrue(g.parse("a b c d").error);
    }

    @Test
    public void xmlGrammarWithoutCommentRuleOrWithABadDefinition() throws Exception {
        String rule = "<rule symbol=\"S\"><production><definition>";
        File xml = write("<grammar start-symbol=\"S\" dom-node=\"s\">"
                + "<token name=\"w\" regex=\"[a-z]+\"/>" + rule + "$w \",\" $w</definition></production></rule></grammar>");
        Grammar g = GrammarLanguage.instance().getGrammar(xml.getPath(), true);
        assertFalse(g.parse("a,b").error);
        // With no comment rule nothing skips spaces, so the space in "a, b" fails.
        assertTrue(g.parse("a, b").error);
        xml = write("<grammar start-symbol=\"S\" dom-node=\"s\">"
                + rule + "$w [</definition></production></rule></grammar>");
        try {
            GrammarLanguage.instance().getGrammar(xml.getPath(), true);
            fail();
        } catch (Exception e) {
            // The position is counted inside the definition text: offset 3 is the '[' in "$w [",
            // not a place in the XML file.
            assertTrue(e.getMessage(), e.getMessage().startsWith("[r: 1; c:4; p:3]"));
        }
    }

    @Test
    public void grammarMain() throws Exception {
        Grammar.main(new String[] { "examples/list.txt" });
        // The main prints the checkpoint before and after parsing, then the result tree.
        assertEquals("Checkpoint before parsing: 0\nCheckpoint after parsing.: 20\n"
                + "Result...................: <symb>\n    <list>\n        <any pippo=\"PIPPO\"/>\n"
                + "        ,\n        <any>\n            <regex>\n                abc\n"
                + "            </regex>\n        </any>\n        ,\n        <any str=\"text\"/>\n"
                + "    </list>\n</symb>\n", out.toString());
    }

    @Test
    public void parserMain() throws Exception {
        Parser.main(new String[] { "examples/parser.txt" });
        String tree = out.toString();
        assertTrue(tree, tree.startsWith("<NODE>\n    <ALL CHAR=\"a\" FLOAT=\"1.5\" STR=\"b\">\n"
                + "        <DUE>\n            due\n        </DUE>\n"
                + "        <ANY PIPPO=\"pippo\" STR2=\"c\"/>\n        <STRICT>\n            <REPEAT>\n"));
        assertTrue(tree, tree.contains("        <STR>\n            end\n        </STR>\n    </ALL>\n</NODE>"));
    }

    @Test
    public void fileCharSequenceMain() throws Exception {
        // The second block holds only the chars from 0 to 5, "PIPPO", after the whole file.
        FileCharSequence.main(new String[] { "examples/list.txt", "0", "5" });
        String stars = "*************************************************\n";
        assertEquals(stars + stars + "PIPPO, 'abc', \"text\"\n\n" + stars + stars + "PIPPO\n" + stars + stars,
                     out.toString());
    }
}
