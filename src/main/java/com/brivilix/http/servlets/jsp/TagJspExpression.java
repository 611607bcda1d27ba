/*
 * Handles jsp:expression by emitting a statement that prints the expression's value; the text goes
 * verbatim into String.valueOf(...), so it must be a valid Java expression.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

/** <!ELEMENT jsp:expression (#PCDATA)>
 */
public class TagJspExpression extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspExpression(ctx);
    }

    public void doCharacters(char[] buf, int offset, int len)
	throws JspException {
	PrintWriter w = context.getPrintWriter();
	w.print("out.print(String.valueOf(");
	w.write(buf, offset, len);
	w.println("));");
    }

    public TagJspExpression() {}
    public TagJspExpression(TagContext ctx) {
	super(ctx);
    }
}
