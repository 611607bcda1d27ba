/*
 * Escapes text for an HTML body one character at a time, writing the result to a PrintWriter.
 */
package com.brivilix.io;

import java.io.PrintWriter;

/**
 * Writes text into an HTML page, with &amp;, &lt; and &gt; escaped.
 */
public class HtmlifyWriter {
    PrintWriter out;

    public HtmlifyWriter(PrintWriter out) {
	this.out = out;
    }

    public void print(String s) {
	// A null string is printed as "null".
	s = String.valueOf(s);
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    switch (ch) {
	    case '&': out.print("&amp;"); break;
	    case '<': out.print("&lt;"); break;
	    case '>': out.print("&gt;"); break;
	    default: out.print(ch);
	    }
	}
    }

    public void println(String s) {
	print(s);
	out.println();
    }
}
