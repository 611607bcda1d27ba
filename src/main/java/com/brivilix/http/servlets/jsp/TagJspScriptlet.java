/*
 * Handles jsp:scriptlet by copying its text unchanged to the current writer, so it runs as Java
 * statements in the generated service method.
 */
package com.brivilix.http.servlets.jsp;

/** <!ELEMENT jsp:scriptlet (#PCDATA)>
 */
public class TagJspScriptlet extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspScriptlet(ctx);
    }

    public void doCharacters(char[] buf, int offset, int len)
	throws JspException
    {
	context.getPrintWriter().write(buf, offset, len);
    }

    public TagJspScriptlet() {}
    public TagJspScriptlet(TagContext ctx) {
	context = ctx;
    }
}
