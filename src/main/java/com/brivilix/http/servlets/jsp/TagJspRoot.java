/*
 * Handles the root element of a JSP document and assembles the whole generated servlet. At start
 * it pushes a writer backed by a memory buffer, so the code every nested tag emits collects there
 * while those tags record directives. At end it writes the class header built from those
 * directives to the outer writer, then the buffered body, then the closing catch block and braces,
 * and pops its writer. Text directly inside the root becomes out.print calls, escaped as a Java
 * string literal.
 */
package com.brivilix.http.servlets.jsp;

import com.brivilix.util.Debug;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import org.xml.sax.AttributeList;

public class TagJspRoot extends TagJsp {
    /**
     * cw buffers the body code; w writes into it, and ow is the writer that was current before,
     * which receives the finished class.
     */
    CharArrayWriter cw = null;
    PrintWriter w = null;
    PrintWriter ow = null;
    AttributeList attributes = null;

    public TagInstance makeInstance(TagContext ctx) {
	return new TagJspRoot(ctx);
    }

    public void doStartTag(String tagName, AttributeList attrs) 
	throws JspException
    {
	super.doStartTag(tagName, attrs);
	// Buffering is needed because imports, declarations and other directives found in the body
	// must appear in the prolog, ahead of the body code.
	cw = new CharArrayWriter();
	w = new PrintWriter(cw);
	ow = context.pushPrintWriter(w);
	this.attributes = attrs;
    }
    
    /**
     * Writes everything before the page body, ending just inside the try block of _jspService.
     */
    public void writeProlog(PrintWriter w) {
	w.print("package ");
	w.print(context.getPackageName());
	w.println(";");
	w.println("//This code auto-generated");
	w.println("");
	w.println("import java.io.IOException;");
	w.println("");
	w.println("import javax.servlet.jsp.HttpJspPage;");
	w.println("import javax.servlet.jsp.JspFactory;");
	w.println("import javax.servlet.jsp.JspWriter;");
	w.println("import javax.servlet.jsp.PageContext;");
	w.println("");
	w.println("import javax.servlet.ServletConfig;");
	w.println("import javax.servlet.ServletContext;");
	w.println("import javax.servlet.ServletException;");
	w.println("");
	w.println("import javax.servlet.http.HttpServletRequest;");
	w.println("import javax.servlet.http.HttpServletResponse;");
	w.println("import javax.servlet.http.HttpSession;");
	w.println("");

	// Each import directive, including those added by getProperty and setProperty tags, becomes
	// its own import line.
	Enumeration e = context.getPageDirectives("import");
	while (e.hasMoreElements()) {
	    w.print("import ");
	    w.print(e.nextElement().toString());
	    w.println(";");
	}
	
	w.println("");
	w.print("public class ");
	w.print(context.getClassName());
	// Without an extends directive the class extends JspPage in this package.
	String extends_clause = context.getPageDirective("extends", 
							 "com.brivilix.http.servlets.jsp.JspPage");
	w.print(" extends ");
	w.print(extends_clause);

	// Only the exact value "false" adds SingleThreadModel; any other value, or none, leaves it
	// off.
	String threadSafeFlag = context.getPageDirective("isThreadSafe", "true");
	if (threadSafeFlag.equals("false")) {
	    w.print(" implements javax.servlet.SingleThreadModel");
	}
	w.println(" {");

	w.print("    public ");
	w.print(context.getClassName());
	w.println("() {}");
	w.println();

	e = context.getPageDirectives("declarations");
	while (e.hasMoreElements()) {
	    w.println(e.nextElement());
	}
	w.println();

	String info = context.getPageDirective("info");
	if (info != null && info.length() > 0) {
	    w.println("    public String getServletInfo() {");
	    w.print("        return \"");
	    w.print(info);
	    w.println("\";");
	    w.println("    }");
	    w.println();
	}

	w.print("    public void _jspService(HttpServletRequest request,");
	w.print(" HttpServletResponse response) throws ServletException, ");
	w.println(" IOException {");
	// The content type, and with it the charset of the response's writer, must be set before the
	// page context takes that writer.
	String contentType = context.getPageDirective("contentType");
	if (contentType != null && contentType.length() > 0) {
	    w.print("        response.setContentType(\"");
	    w.print(contentType);
	    w.print("\");");
	}
	w.println("        JspFactory factory = JspFactory.getDefaultFactory();");
	w.println("        PageContext pageContext = factory.getPageContext(");
	w.print("            this, request, response, ");
	// Without an errorPage directive the page context gets null; otherwise it gets the path as a
	// string literal.
	String errorPage = context.getPageDirective("errorPage");
	String errorPageOut;
	if (errorPage == null) {
	    errorPageOut = "null";
	} else {
	    errorPageOut = "\"" + errorPage + "\"";
	}
	w.print(errorPageOut);
	w.println(", false,");
	// The buffer size is a count of bytes, or of kilobytes with a kb suffix: the default 8kb gives
	// 8 * 1024 = 8192, while 512 gives 512. Any other suffix makes parseInt throw
	// NumberFormatException.
	String bufferSize = context.getPageDirective("buffer", "8kb");
	int multiplier = 1;
	if (bufferSize.endsWith("kb")) {
	    bufferSize = bufferSize.substring(0, bufferSize.length() - 2);
	    multiplier = 1024;
	}
	int bufferSizeInt = Integer.parseInt(bufferSize) * multiplier;
	w.print("            ");
	w.print(String.valueOf(bufferSizeInt));
	w.print(", ");
	// The autoFlush text is emitted as is, so it must be the literal true or false.
	w.print(context.getPageDirective("autoFlush", "true"));
	w.println(");");

	// The session variable is declared unless the session directive is exactly "false".
	String session = context.getPageDirective("session");
	if (session == null || !session.equals("false")) {
	    w.println("        HttpSession session = pageContext.getSession();");
	}

	// The exception variable is declared only when isErrorPage is exactly "true".
	String isErrorPage = context.getPageDirective("isErrorPage");
	if (isErrorPage != null && isErrorPage.equals("true")) {
	    w.println("        Exception exception = pageContext.getException();");
	}

	w.println("        JspWriter out = pageContext.getOut();");
	w.println("        Object page = this;");
	w.println("        ServletContext application = pageContext.getServletContext();");
	w.println("        ServletConfig config = pageContext.getServletConfig();");
	// doEpilog closes this try block.
	w.println("        try {");
    }

    /**
     * Runs once the whole body is buffered, so the prolog can use every directive the nested tags
     * recorded.
     */
    public void doEndTag() throws JspException {
	// Flushing puts every character w holds into cw before cw is copied.
	w.flush();
	// The prolog goes straight to ow, so it comes before the body even though it is generated
	// afterwards.
	writeProlog(ow);

	try {
	    cw.writeTo(ow);
	} catch (IOException e) {
	    Debug.print(e);
	    throw new JspException(e.toString());
	}

	doEpilog(ow);

	// Restores the outer writer; pushes and pops must pair up the way the tags nest.
	context.popPrintWriter();
    }

    /**
     * Closes the try, method and class that writeProlog opened; any exception from the body clears
     * the buffered page output and goes to handlePageException.
     */
    void doEpilog(PrintWriter w) {
	w.println("        } catch (Exception e) {");
	w.println("            out.clear();");
	w.println("            pageContext.handlePageException(e);");
	w.println("        }");
	w.println("    }");
	w.println("}");
    }

    /**
     * Emits the text as a single out.print call, escaping quotes, backslashes, tabs and line
     * breaks, so a line break inside the text becomes a backslash followed by n.
     */
    public void doCharacters(char[] buf, int offset, int len)
	throws JspException {
	PrintWriter w = context.getPrintWriter();
	w.print("out.print(\"");
	for (int i = 0; i < len; i++) {
            char ch = buf[offset + i];
            switch (ch) {
            case '"':
                w.print("\\\"");
                break;
                
            case '\\':
                w.print("\\\\");
                break;

            case '\r':
                w.print("\\r");
                break;

            case '\t':
                w.print("\\t");
                break;

            case '\n':
                w.print("\\n");
                break;

            case '\'':
                w.print("\\'");
                break;

            default:
                // Above 0xfff a char already has four hex digits; from 0x100 to 0xfff one leading
                // zero pads it to four, e.g. 0x3a9 gives 03a9.
                if (ch > 0xfff) {
                    w.print("\\u");
                    w.print(Integer.toHexString(ch));
                } else if (ch > 0xff) {
                    w.print("\\u0");
                    w.print(Integer.toHexString(ch));
                } else if (ch > 0x1f && ch <  0xf7f) {
                    w.print(ch);
                } else {
                    // Other control characters become a backslash, u and four digits: 0x07 gives
                    // 0007, 0x1b gives 001b.
                    w.print("\\u00");
                    // a unicode escape needs exactly four hex digits
                    if (ch < 0x10) {
                        w.print("0");
                    }
                    w.print(Integer.toHexString(ch));
                }
                break;
            }
        }
	w.println("\");");
    }

    public TagJspRoot() {}
    public TagJspRoot(TagContext ctx) {
	super(ctx);
    }
}
