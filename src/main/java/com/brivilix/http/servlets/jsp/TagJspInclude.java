/*
 * Handles jsp:include by emitting a pageContext.include call for the page attribute, so the other
 * resource is included each time the page runs.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

import org.xml.sax.AttributeList;

public class TagJspInclude extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspInclude(ctx);
    }

    public void doStartTag(String tagName, AttributeList attrs) 
	throws JspException
    {
	super.doStartTag(tagName, attrs);
	PrintWriter w = context.getPrintWriter();
	String page = attrs.getValue("page");
	w.print("        pageContext.include(\"");
	w.print(page);
	w.print("\");");
    }

    public TagJspInclude() {}
    public TagJspInclude(TagContext ctx) {
	super(ctx);
    }
}
