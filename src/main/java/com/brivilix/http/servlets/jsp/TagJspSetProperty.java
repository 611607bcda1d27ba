/*
 * Handles jsp:setProperty by emitting one PropertyUtils call chosen from the attributes: property
 * "*" copies every matching request parameter, a param attribute copies that one parameter, and a
 * value attribute sets a literal or an expression. With none of these, translation fails.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

import org.xml.sax.AttributeList;

public class TagJspSetProperty extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspSetProperty(ctx);
    }

    public void doStartTag(String tagName, AttributeList attrs) 
	throws JspException
    {
	super.doStartTag(tagName, attrs);

	context.addPageDirective("import", "com.brivilix.http.servlets.jsp.PropertyUtils");

	PrintWriter w = context.getPrintWriter();

	String name   = attrs.getValue("name");
	String prop   = attrs.getValue("property");
	// The "*" case goes first, so any param or value attribute is then ignored.
	if (prop.equals("*")) {
	    w.print("        PropertyUtils.");
	    w.print("setPropertiesFromRequest(");
	    w.print(name);
	    w.println(", request);");
	} else {
	    String param = attrs.getValue("param");
	    if (param != null) {
		w.print("        PropertyUtils.");
		w.print("setPropertyFromRequestParameter(");
		w.print(name);
		w.print(", request, \"");
		w.print(prop);
		w.print("\", \"");
		w.print(param);
		w.println("\");");
	    } else {
		String value = attrs.getValue("value");
		if (value != null) {
		    value = value.trim();
		    // A request-time value such as <%= n + 1 %> is unwrapped to n + 1 and emitted as Java
		    // code.
		    if (value.startsWith("<%=") && value.endsWith("%>")) {
			value = value.substring(3);
			value = value.substring(0, value.length()-2).trim();
		    } else {
			// A literal is quoted with its backslashes and quotes escaped, so the text say "hi" is
			// emitted as a Java string whose inner quotes are preceded by backslashes.
			value = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		    }
		    w.print("        PropertyUtils.");
		    w.print("setPropertyFromValue(");
		    w.print(name);
		    w.print(", \"");
		    w.print(prop);
		    w.print("\", String.valueOf(");
		    w.print(value);
		    w.println("));");
		} else {
		    throw new JspException("Bad jsp:setProperty tag");
		}
	    }
	}
    }

    public TagJspSetProperty() {}
    public TagJspSetProperty(TagContext ctx) {
	super(ctx);
    }
}
