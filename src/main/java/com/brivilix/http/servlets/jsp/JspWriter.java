/*
 * Adapter that gives generated pages the JspWriter API over a PrintWriter, forwarding each print,
 * println and write call to it one for one. The buffer size and autoFlush passed in go only to the
 * superclass, whose getters report them to the page.
 */
package com.brivilix.http.servlets.jsp;

import java.io.PrintWriter;

/**
 * The page's out. It writes straight through to the response's writer and holds nothing back,
 * since generated pages never flush it, and so page output and included output keep their order.
 * The buffer size and autoFlush of the page directive are only reported.
 */
public class JspWriter extends javax.servlet.jsp.JspWriter {
    PrintWriter out;

    public JspWriter(PrintWriter out, int bufferSize, boolean autoFlush) {
	super(bufferSize, autoFlush);
	this.out = out;
    }

    /**
     * Delegates to PrintWriter.println, so the line ends with that writer's line separator.
     */
    public void newLine() { out.println(); }
    public void print(boolean b) { out.print(b); }
    public void print(char c) { out.print(c); }
    public void print(int i) { out.print(i); }
    public void print(long l) { out.print(l); }
    public void print(float f) { out.print(f); }
    public void print(double d) { out.print(d); }
    public void print(char[] s) { out.print(s); }
    public void print(String s) { out.print(s); }
    public void print(Object o) { out.print(o); }
    public void println() { out.println(); }
    public void println(boolean b) { out.println(b); }
    public void println(char c) { out.println(c); }
    public void println(int i) { out.println(i); }
    public void println(long l) { out.println(l); }
    public void println(float f) { out.println(f); }
    public void println(double d) { out.println(d); }
    public void println(char[] s) { out.println(s); }
    public void println(String s) { out.println(s); }
    public void println(Object o) { out.println(o); }
    public void write(char[] buf, int offset, int len) { out.write(buf, offset, len); }

    /**
     * Nothing is held here to discard. What the response has buffered is reset by a forward.
     */
    public void clear() {}
    public void clearBuffer() {}

    public void flush() { out.flush(); }
    /**
     * Closing also closes the response's writer, so nothing more can be written through it.
     */
    public void close() { out.close(); }

    public int getRemaining() {
	return bufferSize;
    }
}
