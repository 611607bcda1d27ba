/*
 * Callbacks a tag receives while parsing: start with its attributes, then character content, then
 * end.
 */
package com.brivilix.http.servlets.jsp;

import org.xml.sax.AttributeList;

public interface TagInstance {
    public void doStartTag(String tagName, AttributeList attrs)
	throws JspException;
    public void doEndTag()
	throws JspException;
    public void doCharacters(char[] buf, int offset, int len)
	throws JspException;
    public String getTagName();
}
