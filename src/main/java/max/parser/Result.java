package max.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Outcome of a parse: the built node, or an error flag with an optional message.
 */
public class Result {
    public Node node;
    public boolean error;
    public String errorMessage;

    /**
     * errorMessage stays null unless set, so a failed result prints as "ERROR: null".
     */
    public Result(Node nd) {
        node = nd;
        error = false;
        errorMessage = null;
    }

    public Result(Node nd, boolean er) {
        node = nd;
        error = er;
        errorMessage = null;
    }

    public String toString() {
        if (error) return new StringBuffer().append("ERROR: ")
                        .append(errorMessage).toString();
        StringBuffer buffer = new StringBuffer();
        toString(node, buffer, "");
        return buffer.toString();
    }

    /**
     * Prints elements with escaped attributes, each child on its own line and indented four more
     * spaces. Elements without children are self-closed. A fragment prints only its children, and
     * a text node prints its value, escaped as attribute values are.
     */
    private void toString(Node node, StringBuffer buff, String indent) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            buff.append(indent).append(escape(node.getNodeValue()));
            return;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String name = node.getNodeName();
            buff.append(indent);
            buff.append("<").append(name);
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                buff.append(" ").append(attribute.getNodeName()).append("=\"")
                                .append(escape(attribute.getNodeValue())).append("\"");
            }
            if (!node.hasChildNodes()) {
                buff.append("/>");
                return;
            }
            buff.append(">\n");
        }
        String childIndent = new StringBuffer().append("    ").append(indent).toString();
        for (Node child = node.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            toString(child, buff, childIndent);
            buff.append("\n");
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
            buff.append(indent).append("</").append(node.getNodeName()).append(">");
        }
    }

    private static Map ENTITIES = new HashMap();
    static {
        ENTITIES.put("&", "&amp;");
        ENTITIES.put("<", "&lt;");
        ENTITIES.put(">", "&gt;");
        ENTITIES.put("\"", "&quot;");
        ENTITIES.put("'", "&apos;");
    }

    private String escape(String str) {
        // Delimiters come back as single-character tokens and are swapped for entities, while
        // other runs are copied as they are. For example, a<b"c becomes a&lt;b&quot;c.
        StringTokenizer tokenizer = new StringTokenizer(str, "\"'&<>", true);
        StringBuffer buff = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            String value = (String)ENTITIES.get(token);
            if (value == null) buff.append(token);
            else buff.append(value);
        }
        return buff.toString();
    }
}
