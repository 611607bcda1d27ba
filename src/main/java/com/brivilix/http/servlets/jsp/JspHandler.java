/*
 * Turns the parser's element, text and document events into java source by dispatching them to tag
 * objects held on a stack of open tags. startDocument and endDocument count nesting depth, so an
 * included file's events join the enclosing page. includeFile reenters the same parser with a path
 * resolved against the file being translated. Generated code goes to the writer on top of a writer
 * stack, which tags push and pop to divert output. Page directives are collected by key for later
 * queries.
 */
package com.brivilix.http.servlets.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Translates the parser's events for one page into java source. The page is wrapped in a
 * TagJspRoot; each element goes to a new instance of the tag registered under its name, and text
 * goes to the innermost open tag.
 */
public class JspHandler extends HandlerBase implements TagContext {
    ServletContext context;
    JspParser parser;
    JspObject info;
    String currentFile;
    int depth = 0;
    /**
     * Maps an element name to the handler that makes one tag instance per occurrence; the parser
     * asks isTag whether a name is an element at all.
     */
    Hashtable tags = new Hashtable();
    /**
     * Innermost open tag on top; it receives body text and must match the next end element.
     */
    Stack openTags = new Stack();
    /**
     * The bottom entry is always the writer passed to the constructor.
     */
    Stack writers = new Stack();
    Hashtable directives = new Hashtable();

    public JspHandler(ServletContext context, JspParser parser, PrintWriter out, JspObject info) {
	this.context = context;
	this.parser = parser;
	this.info = info;
	// The page's own name is the base for resolving relative includes.
	this.currentFile = info.getName();
	writers.push(out);
	tags.put("jsp:scriptlet", new TagJspScriptlet());
	tags.put("jsp:expression", new TagJspExpression());
	tags.put("jsp:declaration", new TagJspDeclaration());
	tags.put("jsp:directive.include", new TagDirInclude());
	tags.put("jsp:forward", new TagJspForward());
	tags.put("jsp:include", new TagJspInclude());
	tags.put("jsp:getProperty", new TagJspGetProperty());
	tags.put("jsp:setProperty", new TagJspSetProperty());
	// Each attribute of a page directive is kept as a page directive; import takes a
	// comma-separated list.
	tags.put("jsp:directive.page", new TagJsp(this) {
	    // One shared instance serves every page directive, since it keeps no state per occurrence.
	    public TagInstance makeInstance(TagContext ctx) {
		return this;
	    }

	    public void doStartTag(String tagName, AttributeList attrs) throws JspException {
		super.doStartTag(tagName, attrs);
		for (int i = 0; i < attrs.getLength(); i++) {
		    String key = attrs.getName(i);
		    // Inside this tag, context is the inherited TagContext, which is this handler. For
		    // import, "java.util.*, java.text.*" gives "java.util.*" and "java.text.*". Any other
		    // key uses no delimiter, so its whole value is one entry, and an empty value adds
		    // nothing.
		    StringTokenizer values = new StringTokenizer(attrs.getValue(i),
								 key.equals("import") ? "," : "");
		    while (values.hasMoreTokens()) {
			context.addPageDirective(key, values.nextToken().trim());
		    }
		}
	    }
	});
    }

    public boolean isTag(String name) {
	return tags.containsKey(name);
    }

    /**
     * An included file is parsed within the page, so only the outermost document starts and ends
     * the root tag.
     */
    public void startDocument() throws SAXException {
	if (depth++ == 0) {
	    start(new TagJspRoot(this), "jsp:root", new AttributeListImpl());
	}
    }

    public void endDocument() throws SAXException {
	if (--depth == 0) {
	    endElement("jsp:root");
	}
    }

    public void startElement(String name, AttributeList attrs) throws SAXException {
	// The parser reports only names that isTag accepts, so a name without a handler here ends the
	// parse.
	TagHandler handler = (TagHandler)tags.get(name);
	if (handler == null) {
	    throw new SAXException("Unknown tag " + name);
	}
	start(handler.makeInstance(this), name, attrs);
    }

    /**
     * The tag is open once its start is done: an included file's text goes to the tag around it.
     */
    void start(TagInstance tag, String name, AttributeList attrs) throws SAXException {
	try {
	    tag.doStartTag(name, attrs);
	} catch (JspException e) {
	    throw new SAXException(e);
	}
	openTags.push(tag);
    }

    public void endElement(String name) throws SAXException {
	// Tags close strictly in nesting order; a mismatched end name ends the parse with an error
	// naming both tags.
	TagInstance tag = (TagInstance)openTags.pop();
	if (!name.equals(tag.getTagName())) {
	    throw new SAXException("</" + name + "> closes <" + tag.getTagName() + ">");
	}
	try {
	    tag.doEndTag();
	} catch (JspException e) {
	    throw new SAXException(e);
	}
    }

    public void characters(char[] buf, int offset, int len) throws SAXException {
	// The root tag stays open for the whole outermost document, so text always has a receiver.
	try {
	    ((TagInstance)openTags.peek()).doCharacters(buf, offset, len);
	} catch (JspException e) {
	    throw new SAXException(e);
	}
    }

    /**
     * Opens a page resource, such as an included file.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
	// The system id is a path inside the web application, opened through the servlet context.
	// ISO-8859-1 maps each byte to one char, so included bytes pass through as they are.
	InputStream in = context.getResourceAsStream(systemId);
	if (in == null) {
	    throw new SAXException("File not found: " + systemId);
	}
	return new InputSource(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    /**
     * Translates the named file, relative to the file being translated, at this place.
     */
    public void includeFile(String fileName) throws IOException, SAXException {
	String outer = currentFile;
	if (!fileName.startsWith("/")) {
	    // E.g. "frag.txt" included from "/inc/page.jsp" becomes "/inc/frag.txt"; when the current
	    // name has no "/", the name is left as given.
	    fileName = outer.substring(0, outer.lastIndexOf('/') + 1) + fileName;
	}
	currentFile = fileName;
	try {
	    parser.parse(new InputSource(fileName));
	} finally {
	    // Restored even when parsing fails, so later relative includes resolve against the right
	    // file.
	    currentFile = outer;
	}
    }

    public PrintWriter getPrintWriter() {
	return (PrintWriter)writers.peek();
    }

    public String getPackageName() {
	return info.getPackageName();
    }

    public String getClassName() {
	return info.getClassName();
    }

    /**
     * Returns the writer that was current before.
     */
    public PrintWriter pushPrintWriter(PrintWriter w) {
	PrintWriter old = getPrintWriter();
	writers.push(w);
	return old;
    }

    public PrintWriter popPrintWriter() {
	return (PrintWriter)writers.pop();
    }

    /**
     * Values accumulate per key in the order seen, and duplicates are kept.
     */
    public void addPageDirective(String key, String value) {
	Vector values = (Vector)directives.get(key);
	if (values == null) {
	    values = new Vector();
	    directives.put(key, values);
	}
	values.addElement(value);
    }

    public Enumeration getPageDirectives(String key) {
	Vector values = (Vector)directives.get(key);
	// An unknown key gives an empty enumeration rather than null.
	return values == null ? new Vector().elements() : values.elements();
    }

    public String getPageDirective(String key) {
	return getPageDirective(key, null);
    }

    public String getPageDirective(String key, String deflt) {
	Vector values = (Vector)directives.get(key);
	// The first value given wins; deflt applies only when the key never appeared.
	return values == null ? deflt : (String)values.firstElement();
    }
}
