package com.ibm.micro.internal.diagnostics.state;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one element of a diagnostic state snapshot: an indented start tag, one line per item
 * and the end tag. Writers for nested elements are made with a deeper indent depth.
 */
public class XMLWriter {

    private final Writer out;
    private final String tagName;
    private final String tagIndent;
    private final String itemIndent;

    /**
     * @param out the stream to write to
     * @param indentDepth how many indents the tags of this element get; items get one more
     * @param indent the text of one indent
     * @param tagName the element name
     */
    public XMLWriter(Writer out, int indentDepth, String indent, String tagName) {
        this.out = out;
        this.tagName = tagName;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < indentDepth; i++) {
            buf.append(indent);
        }
        this.tagIndent = buf.toString();
        this.itemIndent = tagIndent + indent;
    }

    public void tagStart() throws IOException {
        out.write(tagIndent + "<" + tagName + ">\n");
    }

    /**
     * @param attributes the attribute text placed after the element name, e.g. <code>type="x"</code>
     */
    public void tagStart(String attributes) throws IOException {
        out.write(tagIndent + "<" + tagName + " " + attributes + ">\n");
    }

    public void item(String name, String value) throws IOException {
        out.write(itemIndent + "<" + name + ">" + escape(value) + "</" + name + ">\n");
    }

    /**
     * Records a failure met while the element was being written, as an error item.
     */
    public void error(RuntimeException e) throws IOException {
        item("error", e.toString());
    }

    public void tagEnd() throws IOException {
        out.write(tagIndent + "</" + tagName + ">\n");
        out.flush();
    }

    private static String escape(String value) {
        if (null == value) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
