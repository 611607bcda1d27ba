/*
 * Handles jsp:declaration by storing its text under the "declarations" directive; TagJspRoot later
 * writes each stored entry into the generated class body.
 */
package com.brivilix.http.servlets.jsp;

/** <!ELEMENT jsp:declaration (#PCDATA)>
 */
public class TagJspDeclaration extends TagJsp {
    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspDeclaration(ctx);
    }

    public void doCharacters(char[] buf, int offset, int len)
	throws JspException {
	context.addPageDirective("declarations", new String(buf, offset, len));
    }

    public TagJspDeclaration() {}
    public TagJspDeclaration(TagContext ctx) {
	super(ctx);
    }
}
