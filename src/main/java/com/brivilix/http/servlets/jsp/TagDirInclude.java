/*
 * Handles the include directive: at start it records the tag name, requires a file attribute, and
 * has the context include that file, wrapping any failure in a JspException.
 */
package com.brivilix.http.servlets.jsp;

import org.xml.sax.AttributeList;

public class TagDirInclude extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagDirInclude(ctx);
    }

    public String getTagName() {
	return tagName;
    }

    public void doStartTag(String tagName, AttributeList attrs)
        throws JspException {
	this.tagName = tagName;
	String file = attrs.getValue("file");
	if (file == null) {
	    throw new JspException("No 'file' attribute specified for include directive");
	}
	try {
	    context.includeFile(file);
	} catch (Exception e) {
	    throw new JspException(e);
	}
    }

    public TagDirInclude() {}
    public TagDirInclude(TagContext ctx) {
	super(ctx);
    }
}
