/*
 * Handles jsp:getProperty by emitting a call that prints a bean property, read through
 * PropertyUtils.getProperty when the page runs.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

import org.xml.sax.AttributeList;

public class TagJspGetProperty extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspGetProperty(ctx);
    }

    public void doStartTag(String tagName, AttributeList attrs) 
	throws JspException
    {
	super.doStartTag(tagName, attrs);

	PrintWriter w = context.getPrintWriter();
	String name = attrs.getValue("name");
	String prop = attrs.getValue("property");	

	// The import lets the generated class refer to PropertyUtils by its simple name.
	context.addPageDirective("import", "com.brivilix.http.servlets.jsp.PropertyUtils");
	
	w.print("        out.print(PropertyUtils.");
	w.print("getProperty(");
	// The name attribute is emitted as is, as the Java variable that holds the bean.
	w.print(name);
	w.print(", \"");
	w.print(prop);
	w.println("\"));");
    }

    public TagJspGetProperty() {}
    public TagJspGetProperty(TagContext ctx) {
	super(ctx);
    }
}
