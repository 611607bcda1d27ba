/*
 * Common default for tags: it records the element name at start and otherwise does nothing, so
 * subclasses override only the events they translate.
 */
package com.brivilix.http.servlets.jsp;

import org.xml.sax.AttributeList;

/**
 * Base of the tag classes. As a TagHandler it is registered under an element name; makeInstance
 * gives the TagInstance that translates one occurrence of the element. By default a tag ignores
 * its body text and its end.
 */
public abstract class TagJsp implements TagHandler, TagInstance {
    TagContext context;
    String tagName;

    public void doStartTag(String tagName, AttributeList attrs)
	throws JspException {
	// JspHandler.endElement compares the recorded name with the closing name, so overrides must
	// call this first, as the page directive tag does.
	this.tagName = tagName;
    }

    public void doEndTag() throws JspException {
    }

    public void doCharacters(char[] buf, int offset, int len)
	throws JspException {
    }

    public String getTagName() {
	return tagName;
    }

    /**
     * The no-argument form leaves context null.
     */
    public TagJsp() {}
    public TagJsp(TagContext ctx) {
	context = ctx;
    }
}
