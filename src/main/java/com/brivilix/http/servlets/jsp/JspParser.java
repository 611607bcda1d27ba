/*
 * Reads the whole source into memory, then scans it once. Scripting blocks and known tags become
 * SAX element events for the document handler, and everything between them becomes character
 * events. The jsp handler supplies the set of known tag names, while the entity resolver opens
 * included files. Template text is held back as a span and sent only when the next element starts,
 * so each run of text arrives in one characters call.
 */
package com.brivilix.http.servlets.jsp;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Reads Jsp source and reports it as SAX events. "<% %>", "<%= %>" and "<%! %>" become the
 * elements jsp:scriptlet, jsp:expression and jsp:declaration with their code as text;
 * "<%@ NAME ... %>" becomes the element jsp:directive.NAME. A tag "<NAME .../>", "<NAME ...>" or
 * "</NAME>" is an element when the Jsp handler knows NAME; all other text is template text.
 */
public class JspParser {
    DocumentHandler documentHandler;
    JspHandler jspHandler;
    EntityResolver entityResolver;

    public void setDocumentHandler(DocumentHandler handler) {
	documentHandler = handler;
    }

    public void setJspHandler(JspHandler handler) {
	jspHandler = handler;
    }

    public void setEntityResolver(EntityResolver resolver) {
	entityResolver = resolver;
    }

    /**
     * A source with only a system id, such as an included file, is opened by the entity resolver.
     */
    public void parse(InputSource source) throws SAXException, IOException {
	Reader reader = source.getCharacterStream();
	if (reader == null) {
	    // Included files arrive this way from JspHandler.includeFile, which passes only a path.
	    reader = entityResolver.resolveEntity(null, source.getSystemId()).getCharacterStream();
	}
	StringBuffer b = new StringBuffer();
	char[] buf = new char[4096];
	int n;
	try {
	    while ((n = reader.read(buf)) > 0) {
		b.append(buf, 0, n);
	    }
	} finally {
	    reader.close();
	}
	String s = b.toString();

	documentHandler.startDocument();
	// text is where pending template text starts, and pos is the scan position. pos moves by one
	// char over plain text and jumps past the whole construct after an element.
	int text = 0;
	int pos = 0;
	while (pos < s.length()) {
	    int next = pos;
	    if (s.startsWith("<%", pos)) {
		int end = s.indexOf("%>", pos);
		if (end < 0) {
		    throw new SAXException("No %> after " + s.substring(pos, Math.min(pos + 20, s.length())));
		}
		characters(s, text, pos);
		// The char after "<%" picks the kind; an empty "<%%>" has none and counts as a scriptlet
		// with no code.
		char kind = pos + 2 < end ? s.charAt(pos + 2) : ' ';
		if (kind == '@') {
		    int x = name(s, pos + 3);
		    // E.g. "<%@ page import="x" %>" reads the name "page" and gives jsp:directive.page
		    // with import as its attribute; any text between the attributes and "%>" is passed
		    // over.
		    String name = "jsp:directive." + s.substring(pos + 3, x).trim();
		    AttributeListImpl attrs = new AttributeListImpl();
		    attributes(s, x, attrs);
		    documentHandler.startElement(name, attrs);
		    documentHandler.endElement(name);
		} else {
		    String name = kind == '=' ? "jsp:expression"
			: kind == '!' ? "jsp:declaration" : "jsp:scriptlet";
		    // Code starts after the "=" or "!" marker, so "<%= who %>" hands " who " to the
		    // expression tag.
		    int from = kind == '=' || kind == '!' ? pos + 3 : pos + 2;
		    documentHandler.startElement(name, new AttributeListImpl());
		    characters(s, from, end);
		    documentHandler.endElement(name);
		}
		text = pos = end + 2;
	    } else if (s.startsWith("</", pos)
		       && jspHandler.isTag(s.substring(pos + 2, next = name(s, pos + 2)))) {
		int end = s.indexOf('>', next);
		if (end < 0) {
		    throw new SAXException("No > after " + s.substring(pos, next));
		}
		characters(s, text, pos);
		documentHandler.endElement(s.substring(pos + 2, next));
		text = pos = end + 1;
	    } else if (s.charAt(pos) == '<'
		       && jspHandler.isTag(s.substring(pos + 1, next = name(s, pos + 1)))) {
		String name = s.substring(pos + 1, next);
		AttributeListImpl attrs = new AttributeListImpl();
		int x = attributes(s, next, attrs);
		// After the attributes only "/>" or ">" may follow, and "/>" yields both a start and an
		// end event.
		boolean empty = s.startsWith("/>", x);
		if (!empty && !s.startsWith(">", x)) {
		    throw new SAXException("Bad tag <" + name);
		}
		characters(s, text, pos);
		documentHandler.startElement(name, attrs);
		if (empty) {
		    documentHandler.endElement(name);
		}
		text = pos = empty ? x + 2 : x + 1;
	    } else {
		pos++;
	    }
	}
	// Text after the last element is flushed before the document ends.
	characters(s, text, s.length());
	documentHandler.endDocument();
    }

    /**
     * An empty span sends nothing.
     */
    void characters(String s, int from, int to) throws SAXException {
	if (from < to) {
	    documentHandler.characters(s.substring(from, to).toCharArray(), 0, to - from);
	}
    }

    /**
     * The end of the name that starts at x, leading white space skipped.
     */
    static int name(String s, int x) {
	x = space(s, x);
	// Besides Java identifier chars, ':', '.' and '-' are allowed, as in "jsp:directive.page".
	while (x < s.length() && (Character.isJavaIdentifierPart(s.charAt(x))
				  || ":.-".indexOf(s.charAt(x)) >= 0)) {
	    x++;
	}
	return x;
    }

    static int space(String s, int x) {
	while (x < s.length() && Character.isWhitespace(s.charAt(x))) {
	    x++;
	}
	return x;
    }

    /**
     * Reads name="value" and name='value' pairs from x on, and returns where they end.
     */
    static int attributes(String s, int x, AttributeListImpl attrs) throws SAXException {
	while (true) {
	    int start = space(s, x);
	    int end = name(s, start);
	    if (end == start) {
		// A position that starts no name, such as ">" or "/>", ends the list and is returned.
		return start;
	    }
	    x = space(s, end);
	    // A name must be followed by '=' and at least one more char.
	    if (x >= s.length() - 1 || s.charAt(x) != '=') {
		throw new SAXException("No value for attribute " + s.substring(start, end));
	    }
	    x = space(s, x + 1);
	    char quote = x < s.length() ? s.charAt(x) : ' ';
	    // A value has no escaping and ends at the next matching quote, so value='O\slo "N"' gives
	    // O\slo "N" exactly as written.
	    int close = s.indexOf(quote, x + 1);
	    if ((quote != '"' && quote != '\'') || close < 0) {
		throw new SAXException("Bad value for attribute " + s.substring(start, end));
	    }
	    attrs.addAttribute(s.substring(start, end), "CDATA", s.substring(x + 1, close));
	    x = close + 1;
	}
    }
}
