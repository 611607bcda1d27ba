/*
 * Gives tag handlers what they need to generate servlet source: a stack of print writers, page
 * directives stored by key, the generated package and class names, and inclusion of another file.
 */
package com.brivilix.http.servlets.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import org.xml.sax.SAXException;

public interface TagContext {
    public PrintWriter getPrintWriter();
    public String getPackageName();
    public String getClassName();
    /**
     * TagJspRoot keeps the writer this returns as the outer writer, and writes the finished class
     * to it.
     */
    public PrintWriter pushPrintWriter(PrintWriter w);
    public PrintWriter popPrintWriter();
    public void addPageDirective(String key, String value);
    public Enumeration getPageDirectives(String key);
    public String getPageDirective(String key);
    public String getPageDirective(String key, String deflt);
    public void includeFile(String fileName)
	throws IOException, SAXException;
}
