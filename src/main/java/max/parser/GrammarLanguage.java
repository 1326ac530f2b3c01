package max.parser;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GrammarLanguage {
   
   private static GrammarLanguage _instance = null;
   private Grammar defGrm;
   private Grammar fileGrm;
   
   public static GrammarLanguage instance() {
      if (_instance == null) {
         _instance = new GrammarLanguage();
      }
      return _instance;
   }
   
   private GrammarLanguage() {
      defGrm = new Grammar("DEFINITION", "definition");
      
      defGrm.addTokenSpec("constant", "\"(([^\\\\\"]|\\\\b|\\\\t|\\\\n|\\\\f|\\\\r|\\\\\"|\\\\'|\\\\\\\\|\\\\u[0-9a-fA-F]{4}|\\\\[0-3][0-7][0-7]|\\\\[0-7][0-7]|\\\\[0-7])*?)\"", 1);
      // The lazy .*? stops at the first closing apostrophe, so a regex written in this notation
      // cannot contain an apostrophe.
      defGrm.addTokenSpec("regex", "'(.*?)'", 1);
      // Group 1 drops the leading dollar, so $ident yields the token name ident.
      defGrm.addTokenSpec("token", "\\$([a-zA-Z_][\\-a-zA-Z_0-9]*)", 1);
      defGrm.addTokenSpec("symbol", "[a-zA-Z_][\\-a-zA-Z_0-9]*", 0);
      defGrm.addTokenSpec("name", "[@!]?[a-zA-Z_][\\-a-zA-Z_0-9]*", 0);
      // $int$          = '[0-9]+'
      defGrm.addTokenSpec("int", "[0-9]+", 0);
      // $comments$     = '(?ms:/\*.*?\*/)|(?m://.*?$)|(\s+)'
      defGrm.addTokenSpec("comments", "(?ms:/\\*.*?\\*/)|(?m://.*?$)|(\\s+)", 0);

      // Between tokens, block comments, line comments and whitespace are skipped.
      defGrm.setSpacesParser(new ParseToken(null, "comments"));
      // COMPOUND       = #??->#, '\('!!, #_, @ALTERNATIVE, #_, '\)'!!
      Parser parserCompound = new ParseAll("compound", new Parser[] {
         new ParseEmpty(null, new ParseConstant(null, "(")),
         new ParseSymbol(null, "ALTERNATIVE", defGrm),
         new ParseEmpty(null, new ParseConstant(null, ")")),
      });
      
      // LIST           = #??->#, '\[l'!!, #_, @PARSER, #_, @ALTERNATIVE, #_, '\]'!!
      Parser parserList = new ParseAll("list", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[l")),
        new ParseSymbol("sep", "PARSER", defGrm),
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // REPEAT         = #??->#, '\[r'!!, #_, $int$, #_, @ALTERNATIVE, #_, '\]'!!
      Parser parserRepeat = new ParseAll("repeat", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[r")),
        new ParseToken("@min", "int"),
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // FOR            = #??->#, '\[f'!!, #_, $int$, #_, #_, $int$, #_, @ALTERNATIVE, #_, '\]'!!
      Parser parserFor = new ParseAll("for", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[f")),
        new ParseToken("@min", "int"),
        new ParseToken("@max", "int"),
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // Veto form: [v { "k1" "k2" } ALT ] with zero or more constant keys, each captured as a
      // "key" element that processVetoElement reads.
      Parser parserVeto = new ParseAll("veto", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[v")),
        new ParseEmpty(null, new ParseConstant(null, "{")), 
        new ParseRepeat(null, 0, Integer.MAX_VALUE, new ParseToken("key", "constant")),
        new ParseEmpty(null, new ParseConstant(null, "}")), 
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // Comment form: [c P ALT ]. The first parser is captured under "comm" and becomes the spaces
      // parser for the alternative in processCommentElement.
      Parser parserComments = new ParseAll("comment", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[c")),
        new ParseSymbol("comm", "PARSER", defGrm),
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // STRICT         = #??->#, '\[s'!!!, @ALTERNATIVE, #_, #??\]!!
      Parser parserStrict = new ParseAll("strict", new Parser[] {
         new ParseEmpty(null, new ParseConstant(null, "[s")),
         new ParseSymbol(null, "ALTERNATIVE", defGrm),
         new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // EMPTY          = #??->#, '\[e'!!!, @ALTERNATIVE, #_, #??\]!!
      Parser parserEmpty = new ParseAll("empty", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "[e")),
        new ParseSymbol(null, "ALTERNATIVE", defGrm),
        new ParseEmpty(null, new ParseConstant(null, "]")),
      });
      
      // short form of EMPTY: '-' followed by a single parser
      Parser parserEmptyShort = new ParseAll("empty", new Parser[] {
        new ParseEmpty(null, new ParseConstant(null, "-")),
        new ParseSymbol("parsers", "PARSER", defGrm),
      });
      
      // NAMED          = #??->#, '\[n'!!!, $name$@name$, #_, @ALTERNATIVE, #_, '\]'!!
      Parser parserNamed = new ParseAll("named", new Parser[] {
         new ParseEmpty(null, new ParseConstant(null, "[n")),
         new ParseToken("@name", "name"),
         new ParseSymbol(null, "ALTERNATIVE", defGrm),
         new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // TEXT           = #??->#, '\[t'!!!, $constant@text$, #_, @ALTERNATIVE, #_, '\]'!!
      Parser parserText = new ParseAll("text", new Parser[] {
         new ParseEmpty(null, new ParseConstant(null, "[t")),
         new ParseToken("@text", "constant"),
         new ParseSymbol(null, "ALTERNATIVE", defGrm),
         new ParseEmpty(null, new ParseConstant(null, "]")),
      });

      // SIMPLE_PARSER  = $regex$, $constant$, $token$, $symbol$, @COMPOUND, @LIST, @REPEAT, @FOR, @COMMENT, @STRICT, @EMPTY, @EMPTY2, @NAMED, @TEXT, @VETO
      Parser parserParser = new ParseAny(null, new Parser[] {
         new ParseToken("regex", "regex"),
         new ParseToken("constant", "constant"),
         new ParseToken("token", "token"),
         new ParseToken("symbol", "symbol"),
         parserCompound,
         parserList,
         parserRepeat,
         parserFor,
         parserComments,
         parserStrict,
         parserEmpty,
         parserEmptyShort,
         parserNamed,
         parserText,
         parserVeto
      });
      defGrm.addParser("SIMPLE_PARSER", parserParser);
      
      // PARSER         = @SIMPLE_PARSER, [o #??'\*'@qualifier!!?, #??'\+'@qualifier!!?, #??'\?'@qualifier!! ]
      Parser qualifiedParser = new ParseAll("parser", new Parser[] {
         new ParseSymbol(null, "SIMPLE_PARSER", defGrm),
         new ParseRepeat(null, 0, 1, new ParseAny(null, new Parser[] {
            new ParseConstant("@qualifier", "*"),
            new ParseConstant("@qualifier", "+"), 
            new ParseConstant("@qualifier", "?")
         }))
      });
      // The optional qualifier is stored as the "qualifier" attribute that processParserElement
      // reads.
      defGrm.addParser("PARSER", qualifiedParser);
      
      // ALTERNATIVE    = [l #_, '\|'!!, #_, [r 1, ALL, @PARSER ]]
      Parser alternativeParser = new ParseList("alternative", new ParseConstant(null, "|"), new ParseRepeat("parsers", 1, Integer.MAX_VALUE, new ParseSymbol(null, "PARSER", defGrm))); 
      defGrm.addParser("ALTERNATIVE", alternativeParser);

      // DEFINITION     = @ALTERNATIVE, #!!\z
      Parser definition = new ParseAll(null, new Parser[] {
         new ParseSymbol(null, "ALTERNATIVE", defGrm), 
         new ParseRegexp(null, "\\z", 0)
      });
      // The trailing \z regex makes a definition match only when it consumes the whole string, so
      // leftover text is an error instead of being ignored.
      defGrm.addParser("DEFINITION", definition);

      // init runs only after every symbol is added. The ParseSymbol objects above name PARSER and
      // ALTERNATIVE before addParser registers them.
      defGrm.init();
   }
   
   /**
    * The text notation's grammar is read from the classpath resource max/parser/grammar.xml on the
    * first call and returned from fileGrm afterwards.
    */
   public Grammar getFileGrammar() throws Exception {
      if (fileGrm != null) {
         return fileGrm;
      }

      ClassLoader loader = this.getClass().getClassLoader();
      InputStream is = loader.getResourceAsStream("max/parser/grammar.xml");
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document def;
      try {
         def = db.parse(is);
      } finally {
         is.close();
      }
      
      fileGrm = getGrammar(def);
      return fileGrm;
   }
   
   /**
    * When isXmlFile is true, fileDef is the path of an XML grammar. Otherwise it is a text grammar
    * parsed with the file grammar, and a parse error is thrown with the parser's message.
    */
   public Grammar getGrammar(String fileDef, boolean isXmlFile) throws Exception {
      if (isXmlFile) {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // no external entities or DTDs from user supplied files
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder db = dbf.newDocumentBuilder();
         Document def = db.parse(new File(fileDef));
         return getGrammar(def);
      } else {
         Grammar grm = getFileGrammar();
         Result res = grm.parse(new FileCharSequence(fileDef));
         if (res.error) {
            throw new Exception(res.errorMessage);
         }
         // The root produced by the file grammar must be a "grammar" element, or
         // getGrammar(Element) throws.
         return getGrammar((Element)res.node);
      }
   }

   /**
    * Here def is the grammar text itself, not a file path.
    */
   public Grammar getGrammar(String def) throws Exception {
      Grammar grm = getFileGrammar();
      Result res = grm.parse(def);
      if (res.error) {
         throw new Exception(res.errorMessage);
      }
      return getGrammar((Element)res.node);
   }

   public Grammar getGrammar(Document def) throws Exception {
      return getGrammar(def.getDocumentElement());
   }
   
   /**
    * Tokens and rules are added in document order and init runs once at the end, so rules may
    * refer to symbols defined later. An absent attribute reads as an empty string, and a grammar
    * without comment-rule skips nothing between tokens.
    */
   public Grammar getGrammar(Element element) throws Exception {
      if (element.getNodeName().equals("grammar")) {
         String startSymbol = element.getAttribute("start-symbol");
         String domNode = element.getAttribute("dom-node");
         String commentRule = element.getAttribute("comment-rule");
         Grammar grammar = new Grammar(startSymbol, domNode);
         if (commentRule != null && commentRule.length() > 0) {
            // The comment rule is referenced by symbol name, so it can be defined by any rule of
            // the grammar.
            grammar.setSpacesParser(new ParseSymbol(null, commentRule, grammar));
         }
         Node n = element.getFirstChild();
         while (n != null) {
            // Text and comment nodes between children are skipped.
            if (n != null && n instanceof Element) {
               buildGrammar(grammar, (Element)n);
            }
            n = n.getNextSibling();
         }
         grammar.init();
         return grammar;

      } else {
         throw new Exception("No 'grammar' document given.");
      }
   }
   
   /**
    * Element names other than these four are ignored. token-list and rule-list collect token and
    * rule elements at any depth below them.
    */
   public void buildGrammar(Grammar grammar, Element element) throws Exception {
      String name = element.getNodeName();
      if (name.equals("rule")) {
         processRuleElement(grammar, element);
      } else if (name.equals("token")) {
         String token = element.getAttribute("name");
         String regex = element.getAttribute("regex");
         String groupStr = element.getAttribute("group");
         // The group is 0 when the attribute is absent or empty. A non-numeric value throws
         // NumberFormatException.
         int group = 0;
         if (groupStr != null && groupStr.length() > 0) {
            group = Integer.parseInt(groupStr);
         }
         grammar.addTokenSpec(token, regex, group);
         
      } else if (name.equals("token-list")) {
         NodeList list = element.getElementsByTagName("token");
         int N = list.getLength();
         for (int i=0; i<N; i++) {
            Element el = (Element)list.item(i);
            buildGrammar(grammar, el);
         }
         
      } else if (name.equals("rule-list")) {
         NodeList list = element.getElementsByTagName("rule");
         int N = list.getLength();
         for (int i=0; i<N; i++) {
            Element el = (Element)list.item(i);
            buildGrammar(grammar, el);
         }
      }
   }

   /**
    * enable-comments and enable-result are on unless exactly "no"; repeat-as-possible and optional
    * are on only when exactly "yes". Wrapping goes choice, then repeat (both flags give 0 to MAX,
    * repeat alone 1 to MAX, optional alone 0 to 1), then strict, then empty as the outermost
    * layer.
    */
   private void processRuleElement(Grammar grammar, Element element) throws Exception {
      String symbol = element.getAttribute("symbol");
      String domNode = element.getAttribute("dom-node");
      boolean enableComments = !element.getAttribute("enable-comments").equals("no");
      boolean enableResult = !element.getAttribute("enable-result").equals("no");
      boolean repeat = element.getAttribute("repeat-as-possible").equals("yes");
      boolean optional = element.getAttribute("optional").equals("yes");
      //building PRODUCTIONS
      NodeList list = element.getElementsByTagName("production");
      int N = list.getLength();
      Parser[] parsers = new Parser[N];
      for (int i=0; i<N; i++) {
         Element el = (Element)list.item(i);
         parsers[i] = buildParser(grammar, el);
      }
      Parser parser = null;
      // A single production without a name of its own is used directly and takes the rule's
      // dom-node name, which avoids wrapping it in a one-choice ParseAny.
      if (parsers.length <= 1 && parsers[0].getName() == null) {
         parser = parsers[0];
         parser.setName(domNode);
      } else {
         // Otherwise the productions become the choices of one ParseAny carrying the rule's
         // dom-node name.
         parser = new ParseAny(domNode, parsers);
      }
      if (repeat) {
         if (optional) {
            parser = new ParseRepeat(null, 0, Integer.MAX_VALUE, parser);
         } else {
            parser = new ParseRepeat(null, 1, Integer.MAX_VALUE, parser);
         }
      } else if (optional) {
         parser = new ParseRepeat(null, 0, 1, parser);
      }
      if (!enableComments) {
         parser = new ParseStrict(null, parser);
      }
      if (!enableResult) {
         parser = new ParseEmpty(null, parser);
      }
      grammar.addParser(symbol, parser);
   }

   /**
    * Productions take the same attributes and wrapping order as rules. Only the first definition
    * element is used.
    */
   public Parser buildParser(Grammar grammar, Element production) throws Exception {
      String domNode = production.getAttribute("dom-node");
      boolean enableComments = !production.getAttribute("enable-comments").equals("no");
      boolean enableResult = !production.getAttribute("enable-result").equals("no");
      boolean repeat = production.getAttribute("repeat-as-possible").equals("yes");
      boolean optional = production.getAttribute("optional").equals("yes");
      NodeList list = production.getElementsByTagName("definition");
      Element defElement = (Element)list.item(0);
      // normalize merges adjacent text nodes, so the first child holds the whole definition text
      // rather than only its first piece.
      defElement.normalize();
      String def = defElement.getFirstChild().getNodeValue();
      Parser parser = buildParser(grammar, def);
      if (domNode != null) {
         // ParseNamed gives the production's result the production's dom-node name.
         parser = new ParseNamed(domNode, parser);
      }
      if (repeat) {
         if (optional) {
            parser = new ParseRepeat(null, 0, Integer.MAX_VALUE, parser);
         } else {
            parser = new ParseRepeat(null, 1, Integer.MAX_VALUE, parser);
         }
      } else if (optional) {
         parser = new ParseRepeat(null, 0, 1, parser);
      }
      if (!enableComments) {
         parser = new ParseStrict(null, parser);
      }
      if (!enableResult) {
         parser = new ParseEmpty(null, parser);
      }
      return parser;
   }
   
   /**
    * The definition text is parsed with the built-in definition grammar. A text that does not
    * match is thrown as an error with the parser's message.
    */
   public Parser buildParser(Grammar grammar, String def) throws Exception {
      Result res = defGrm.parse(def);
      if (res.error) {
         throw new Exception(res.errorMessage);
      }
      return interpretaDefinizione(grammar, (Element)res.node);
   }
   
   /**
    * Turns the DOM tree produced by the definition grammar back into Parser objects. Element names
    * are those given by its rules, and an unknown name yields null.
    */
   private Parser interpretaDefinizione(Grammar grammar, Element parser) {
      String name = parser.getNodeName();
      // Both forms just enclose one alternative.
      if (name.equals("definition") || name.equals("compound")) {
         return processDefinitionElement(grammar, parser);

      } else if (name.equals("alternative")) {
         return processAlternativeElement(grammar, parser);
         
      } else if (name.equals("parsers")) {
         return processParsersElement(grammar, parser);
         
      } else if (name.equals("parser")) {
         return processParserElement(grammar, parser);
         
      } else if (name.equals("regex")) {
         return new ParseRegexp(null, getChildrenText(parser), 0);
         
      } else if (name.equals("constant")) {
         return new ParseConstant(null, getChildrenText(parser));
         
      } else if (name.equals("text")) {
         return processTextElement(grammar, parser);
         
      } else if (name.equals("veto")) {
         return processVetoElement(grammar, parser);
         
      } else if (name.equals("token")) {
         return new ParseToken(null, getChildrenText(parser));
         
      } else if (name.equals("symbol")) {
         return new ParseSymbol(null, getChildrenText(parser), grammar);
         
      } else if (name.equals("named")) {
         return processNamedElement(grammar, parser);
         
      } else if (name.equals("empty")) {
         return processEmptyElement(grammar, parser);
         
      } else if (name.equals("strict")) {
         return processStrictElement(grammar, parser);
         
      } else if (name.equals("comment")) {
         return processCommentElement(grammar, parser);
         
      } else if (name.equals("sep") || name.equals("comm")) {
         return processSepElement(grammar, parser);
         
      } else if (name.equals("for")) {
         return processForElement(grammar, parser);
         
      } else if (name.equals("repeat")) {
         return processRepeatElement(grammar, parser);
         
      } else if (name.equals("list")) {
         return processListElement(grammar, parser);
         
      }
      return null;
   }

   /**
    * getElementsByTagName searches every descendant in document order, and an ancestor comes
    * before its descendants, so item(0) is this element's outermost alternative rather than one
    * nested inside it.
    */
   private Parser processDefinitionElement(Grammar grammar, Element parser) {
      NodeList list = parser.getElementsByTagName("alternative");
      return interpretaDefinizione(grammar, (Element)list.item(0));
   }

   private Parser processTextElement(Grammar grammar, Element parser) {
      String txt = parser.getAttribute("text");
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      return new ParseText(null, txt, p);
   }

   /**
    * The body is the last child, since the first parser may hold alternatives of its own.
    */
   private Parser processCommentElement(Grammar grammar, Element parser) {
      NodeList list = parser.getElementsByTagName("comm");
      Parser comm = interpretaDefinizione(grammar, (Element)list.item(0));
      
      Parser p = interpretaDefinizione(grammar, (Element)parser.getLastChild());
      return new ParseWithSpaces(null, comm, p);
   }

   private Parser processForElement(Grammar grammar, Element parser) throws NumberFormatException {
      int min = Integer.parseInt(parser.getAttribute("min"));
      int max = Integer.parseInt(parser.getAttribute("max"));
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      return new ParseRepeat(null, min, max, p);
   }

   private Parser processRepeatElement(Grammar grammar, Element parser) throws NumberFormatException {
      int min = Integer.parseInt(parser.getAttribute("min"));
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      return new ParseRepeat(null, min, Integer.MAX_VALUE, p);
   }

   /**
    * The body is the last child, since the separator may hold alternatives of its own.
    */
   private Parser processListElement(Grammar grammar, Element parser) {
      NodeList list = parser.getElementsByTagName("sep");
      Parser sep = interpretaDefinizione(grammar, (Element)list.item(0));
      Parser p = interpretaDefinizione(grammar, (Element)parser.getLastChild());
      return new ParseList(null, sep, p);
   }

   private Parser processSepElement(Grammar grammar, Element parser) {
      Node n = parser.getFirstChild();
      while(n != null) {
         if (n instanceof Element) {
            return interpretaDefinizione(grammar, (Element)n);
         }
         n = n.getNextSibling();
      }
      return null;
   }

   private Parser processStrictElement(Grammar grammar, Element parser) {
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      // An already strict parser is returned as is, so nested [s ...] does not stack wrappers.
      if (p instanceof ParseStrict) {
         return p;
      }
      return new ParseStrict(null, p);
   }

   private Parser processNamedElement(Grammar grammar, Element parser) {
      String pname = parser.getAttribute("name");
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      // An already named parser is wrapped so it keeps its own name, while an unnamed one is
      // renamed in place.
      if (p.getName() != null) {
         return new ParseNamed(pname, p);
      } else {
         p.setName(pname);
         return p;
      }
   }

   private Parser processVetoElement(Grammar grammar, Element parser) throws DOMException {
      NodeList vetoList = parser.getElementsByTagName("key");
      String[] veto = new String[vetoList.getLength()];
      for (int i=0; i<veto.length; i++) {
         // Each key's first child text becomes one veto string, in written order.
         veto[i] = vetoList.item(i).getFirstChild().getNodeValue();
      }
      NodeList list = parser.getElementsByTagName("alternative");
      Parser p = interpretaDefinizione(grammar, (Element)list.item(0));
      return new ParseVeto(null, veto, p);
   }

   /**
    * The long form [e ALT] yields an alternative element, and the short form "- P" yields a
    * "parsers" element; an alternative nested inside P is not a child of this element.
    */
   private Parser processEmptyElement(Grammar grammar, Element parser) {
      NodeList list = parser.getElementsByTagName("alternative");
      Element n = (Element)list.item(0);
      if (n == null || n.getParentNode() != parser) {
         list = parser.getElementsByTagName("parsers");
         n = (Element)list.item(0);
      }
      Parser p = interpretaDefinizione(grammar, n);
      if (p instanceof ParseEmpty) {
         return p;
      }
      // Output is switched off on the inner parser as well as wrapped. An existing ParseEmpty is
      // returned unchanged above.
      p.setProduceOutput(false);
      return new ParseEmpty(null, p);
   }

   /**
    * Child 0 is the simple parser. The qualifier * gives 0 to MAX, + gives 1 to MAX and ? gives 0
    * to 1; with no qualifier the attribute is empty and the parser is returned unwrapped.
    */
   private Parser processParserElement(Grammar grammar, Element parser) {
      String qualifier = parser.getAttribute("qualifier");
      NodeList list = parser.getChildNodes();
      Parser ret = interpretaDefinizione(grammar, (Element)list.item(0));
      if (qualifier.equals("*")) {
         return new ParseRepeat(null, 0, Integer.MAX_VALUE, ret);
      } else if (qualifier.equals("+")) {
         return new ParseRepeat(null, 1, Integer.MAX_VALUE, ret);
      } else if (qualifier.equals("?")) {
         return new ParseRepeat(null, 0, 1, ret);
      } else {
         return ret;
      }
   }

   /**
    * A sequence: "a b" gives ParseAll of two parsers, while a single parser is returned without a
    * wrapper.
    */
   private Parser processParsersElement(Grammar grammar, Element parser) {
      NodeList list = parser.getChildNodes();
      Vector v = new Vector();
      for (int i=0; i<list.getLength(); i++) {
         Element par = (Element)list.item(i);
         v.addElement(interpretaDefinizione(grammar, par));
      }
      Parser[] parsers = new Parser[v.size()];
      v.toArray(parsers);
      if (parsers.length > 1) {
         return new ParseAll(null, parsers);
      } else {
         return parsers[0];
      }
   }

   /**
    * Each element child is one "|" choice, and a single choice is returned without a ParseAny.
    */
   private Parser processAlternativeElement(Grammar grammar, Element parser) {
      NodeList list = parser.getChildNodes();
      Vector v = new Vector();
      for (int i=0; i<list.getLength(); i++) {
         if (list.item(i) instanceof Element) {
            v.addElement(interpretaDefinizione(grammar, (Element)list.item(i)));
         }
      }
      Parser[] parsers = new Parser[v.size()];
      v.toArray(parsers);
      if (parsers.length > 1) {
         return new ParseAny(null, parsers);
      } else {
         return parsers[0];
      }
   }

   /**
    * Only direct text children are joined, including CDATA sections, which are Text nodes; text
    * inside child elements is left out.
    */
   private String getChildrenText(Node node) {
      StringBuffer ret = new StringBuffer();
      NodeList list = node.getChildNodes();
      for (int i=0; i<list.getLength(); i++) {
         if (list.item(i) instanceof Text) {
            ret.append(list.item(i).getNodeValue());
         }
      }
      return ret.toString();
   }

   /**
    * Arguments are mode, grammar, input file and an optional repeat count. Any mode other than
    * "xml" means text notation. Only the last parse result is printed, and the statistics go to
    * standard error.
    */
   public static void main(String[] args) throws Exception {
      if (args.length < 3) {
         System.out.println("Usage: max.parser.GrammarLanguage mode grammar file [repeat]");
         System.out.println("    mode    can be 'xml' or 'txt'");
         System.out.println("    grammar is the definition file. can be an XML file or a text file");
         System.out.println("            according to the mode parameter");
         System.out.println("    file    il the file to parse according to the given grammar");
         System.out.println("    repeat  numero di ripetizioni del parsing (opzionale)");
         return;
      }
      String mode = args[0];

      String grammarFile = args[1];
      String fileToParse = args[2];
      
      int iterazioni = 1;
      if (args.length >= 4) {
         iterazioni = Integer.parseInt(args[3]);
      }

      boolean isXml = mode.equals("xml");

      System.err.println("Building grammar");
      long startGrm = System.currentTimeMillis();
      GrammarLanguage lang = instance();
      Grammar grammar = lang.getGrammar(grammarFile, isXml);
      long endGrm = System.currentTimeMillis();
      
      System.err.println("Parsing...");
      long startParsing = System.currentTimeMillis();
      Result res = null;
      for (int i=0; i<iterazioni; i++) {
         res = grammar.parse(new FileCharSequence(fileToParse));
      }
      long endParsing = System.currentTimeMillis();
      
      // Groups digits in threes, for example 1234567 prints as 1,234,567 in an English locale.
      DecimalFormat format = new DecimalFormat("####,###");

      System.out.println(res);
      System.err.println("-----------------------------------------------------------");
      System.err.println("Numero iterazioni..................: "+addSpaces(9, format.format(iterazioni)));
      System.err.println("Numero backtrack per parsing.......: "+addSpaces(9, format.format(grammar.getBacktrackCount())));
      System.err.println("Numero token check per parsing.....: "+addSpaces(9, format.format(grammar.getTokenCheckCount())));
      System.err.println("Creazione grammatica...............: "+addSpaces(9,format.format(endGrm - startGrm))+" ms");
      System.err.println("Tempo totale di parsing............: "+addSpaces(9,format.format(endParsing - startParsing))+" ms");
      // Integer division, so 1000 ms over 3 iterations reports 333.
      System.err.println("Tempo medio di parsing.............: "+addSpaces(9,format.format((endParsing - startParsing)/iterazioni))+" ms");
      System.err.println("Tempo totale (parsing + grammatica): "+addSpaces(9,format.format((endGrm - startGrm) + (endParsing - startParsing)))+" ms");
      System.err.println("-----------------------------------------------------------");
   }
   
   /**
    * Left-pads s with spaces to width w, and longer strings come back unchanged. For example
    * addSpaces(9, "1,234") adds four spaces.
    */
   private static String addSpaces(int w, String s) {
      for (int l=s.length(); l<w; l++) {
         s = new StringBuffer(" ").append(s).toString();
      }
      return s;
   }
   
}
