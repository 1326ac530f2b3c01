package max.parser;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The lexical analyzer: named token specifications, each a regular expression and the group
 * whose text becomes the token value, kept in the order they were added.
 */
public class Lex {

    /**
     * A matched token. The value is the text of the spec's group, while length counts all the
     * chars matched, so a quoted string taken without its quotes still moves past them.
     */
    public static class Token {
        private String name;
        private String value;
        private int length;

        public Token(String _name, String _value, int _length) {
            name = _name;
            value = _value;
            length = _length;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public int length() {
            return length;
        }
    }

    /**
     * A named regular expression and its group.
     */
    private static class TokenSpec {
        private String name;
        private Pattern pattern;
        private int group;

        public TokenSpec(String _name, Pattern _pattern, int _group) {
            name = _name;
            pattern = _pattern;
            group = _group;
        }
    }

    /**
     * The token specs, in the order they were added.
     */
    private Vector specs = new Vector();

    /**
     * Adds a token spec; a spec with the same name is replaced in its place.
     */
    public void addTokenSpec(String name, String re, int group) throws PatternSyntaxException {
        TokenSpec spec = new TokenSpec(name, Pattern.compile(re), group);
        int i = indexOf(name);
        if (i >= 0) specs.setElementAt(spec, i);
        else specs.addElement(spec);
    }

    /**
     * Removes the token spec having the given name.
     */
    public void removeTokenSpec(String name) {
        int i = indexOf(name);
        if (i >= 0) specs.removeElementAt(i);
    }

    private int indexOf(String name) {
        for (int i = 0; i < specs.size(); i++) {
            if (((TokenSpec) specs.elementAt(i)).name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Matches the named token spec starting exactly at pos.
     * @return The token, or null when it does not match or there is no such spec.
     */
    public Token match(String name, CharSequence sequence, int pos) {
        int i = indexOf(name);
        if (i < 0) return null;
        TokenSpec spec = (TokenSpec) specs.elementAt(i);
        return match(spec.name, spec.pattern, spec.group, sequence, pos);
    }

    /**
     * Matches the given pattern starting exactly at pos; the value is the text of group grp.
     */
    public Token match(Pattern pattern, int grp, CharSequence sequence, int pos) {
        return match(pattern.pattern(), pattern, grp, sequence, pos);
    }

    /**
     * The match is anchored at pos but sees the whole input, so look-behinds and '^' see the chars
     * before pos and '\z' and '$' see the real end.
     */
    private Token match(String name, Pattern pattern, int grp, CharSequence sequence, int pos) {
        Matcher m = pattern.matcher(sequence);
        m.region(pos, sequence.length());
        m.useTransparentBounds(true);
        m.useAnchoringBounds(false);
        if (!m.lookingAt()) return null;
        // A group that took no part in the match gives an empty value.
        String value = m.group(grp);
        if (value == null) value = "";
        return new Token(name, value, m.end() - pos);
    }

    /**
     * Matches the constant, whose chars are given, at pos.
     */
    public Token match(char[] chars, String constant, CharSequence sequence, int pos) {
        if (pos + chars.length > sequence.length()) return null;
        for (int i = 0; i < chars.length; i++) {
            if (sequence.charAt(pos + i) != chars[i]) return null;
        }
        return new Token(constant, constant, chars.length);
    }

    /**
     * Tries every spec at pos and returns the longest match; on a tie the spec added first wins.
     * @return The token, or null when no spec matches.
     */
    public Token nextToken(CharSequence sequence, int pos) {
        Token ret = null;
        for (int i = 0; i < specs.size(); i++) {
            TokenSpec spec = (TokenSpec) specs.elementAt(i);
            Token tok = match(spec.name, spec.pattern, spec.group, sequence, pos);
            if (tok != null && (ret == null || tok.length() > ret.length())) ret = tok;
        }
        return ret;
    }

    /**
     * One line a spec, in order: $name$ = 'regex' group.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < specs.size(); i++) {
            TokenSpec spec = (TokenSpec) specs.elementAt(i);
            ret.append("$").append(spec.name).append("$ = '").append(spec.pattern.pattern())
                .append("' ").append(spec.group).append("\n");
        }
        return ret.toString();
    }
}
