/*
 * Handles jsp:forward by emitting code that forwards the request to the page attribute's path and
 * then returns from the service method.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

import org.xml.sax.AttributeList;

public class TagJspForward extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspForward(ctx);
    }

    public void doStartTag(String tagName, AttributeList attrs) 
	throws JspException
    {
	super.doStartTag(tagName, attrs);

	PrintWriter w = context.getPrintWriter();
	String page = attrs.getValue("page");
	// The if (true) wrapper lets the emitted return come before later generated statements without
	// Java rejecting them as unreachable.
	w.println("        if (true) {");
	w.print("            pageContext.forward(\"");
	w.print(page);
	w.println("\");");
	w.println("            return;");
	w.println("        }");
    }

    public TagJspForward() {}
    public TagJspForward(TagContext ctx) {
	context = ctx;
    }
}
