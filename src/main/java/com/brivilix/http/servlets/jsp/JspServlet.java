/*
 * Serves JSP pages by translating each page's source into Java, compiling it with an external
 * compile command, loading the class through a replaceable class loader and calling its service
 * method. service picks the page path, and getJspPageForName looks it up in the pages cache. When
 * the page's JspObject reports it needs recompiling, getJspPageForName destroys the old instance
 * and calls loadJspPage, which runs translatePage (JspParser with JspHandler) and then the
 * compiler under a static lock. A compile failure writes an HTML listing of the generated source,
 * with the error spans marked, into the response and flags the exception as reported, so service
 * returns without further output. init must run first, since it sets the repository, the compiler
 * and the class loader.
 */
package com.brivilix.http.servlets.jsp;

import com.brivilix.io.HtmlifyWriter;
import com.brivilix.util.Debug;
import com.brivilix.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Simple Jsp processor.
 *<p>
 * Initialization parameters are:
 *<dl>
 *<dt> <i>repository</i> <dd> Path name for repository directory.
 *<dt> <i>compile</i> <dd> Command used to invoke java compiler.
 *</dl>
 *
 */
public 
class JspServlet 
    extends HttpServlet
{

    //===================================================================
    // locks compilation

    static Object compileLock = new Object();

    //===================================================================
    // class loaders

    ClassLoader parentClassLoader;

    //===================================================================
    // Servlet members

    /** The servlet config */
    ServletConfig config;

    /** The servlet context */
    ServletContext context;

    /** Repository of compiled Jsp pages */
    File           repository;

    //===================================================================
    // cache of loaded pages

    /** All loaded pages */
    Hashtable pages = new Hashtable();

    //===================================================================
    // JspServlet state

    JspClassLoader classLoader     = null;
    /**
     * Built in init from the compile init parameter, the repository and the system properties;
     * compilePage hands it each page's java file and class file.
     */
    JavaCompiler   javaCompiler    = null;

    //===================================================================
    /**
     * Initialize this JspServlet
     */
    public void init(ServletConfig config) throws ServletException {
        new JspFactory();
        super.init(config);
        this.config = config;
        this.context = config.getServletContext();

        /* Our repository comes from a param on our ServletConfig
         */
        this.repository = new File(config.getInitParameter("repository"));

        /* javaCompiler uses the compile command to translate java to class
         */
        this.javaCompiler = new JavaCompiler(getServletContext(), repository,
                                             config.getInitParameter("compile"),
                                             System.getProperties());

        /** The parent class loader optionally provided via the 
         * com.brivilix.classLoader servlet attribute. Otherwise it
         * is the class loader that loaded this servlet
         */
        this.parentClassLoader = (ClassLoader)context.getAttribute("com.brivilix.classLoader");
        // A context attribute lets the host supply the parent loader for page classes; without it
        // the loader that loaded this servlet is used as the parent.
        if (this.parentClassLoader == null) {
            this.parentClassLoader = getClass().getClassLoader();
        }

        // Needs parentClassLoader and repository set above, since the JspClassLoader is built from
        // both.
        refreshClassLoader();
    }

    //===================================================================
    /**
     * Refresh the class loader
     */
    void refreshClassLoader() {
        // A fresh loader is how a recompiled class gets defined again, because a class loader
        // keeps returning the class it first defined for a name. Instances created from the
        // previous loader keep their old classes.
        this.classLoader = new JspClassLoader(parentClassLoader, repository);
    }

    //===================================================================
    /**
     * Process a Jsp request
     */
    protected void service(HttpServletRequest req,
                           HttpServletResponse resp) 
        throws IOException, ServletException 
    {
        // The servlet path is both the cache key and the name of the page resource.
        // During an include the container keeps the including page's path there and names the
        // included page in a request attribute.
        String curPageName = (String)req.getAttribute("javax.servlet.include.servlet_path");
        if (curPageName == null) {
            curPageName = req.getServletPath();
        }

        JspPage page = null;
        try {
            page = getJspPageForName(curPageName, resp);
        } catch (JspException e) {
            // A set report flag means compilePage already wrote an error page into the response,
            // so nothing more is sent; any other JspException propagates to the container.
            if (e.getReportedError()) {
                return;
            } else {
                throw e;
            }
        }

        // null comes back when there is no cached entry and the servlet context has no resource at
        // that path.
        if (page == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                           "Not found: " + req.getRequestURI());
        } else {
            // An Expires value of 0 marks the output as already expired, so clients and caches
            // fetch it again each time.
            resp.setHeader("Expires", "0");

            // A page implementing SingleThreadModel is one shared instance, so its calls are
            // serialized by locking the instance itself; other pages are called concurrently.
            if (page instanceof SingleThreadModel) {
                synchronized (page) {
                    page._jspService(req, resp);
                }
            } else {
                page._jspService(req, resp);
            }
        }
    }

    //===================================================================
    /**
     * Get an instance of a JspPage for some name/url. One request at a time looks up, compiles
     * and loads pages, so a new or changed page is compiled, and its old instance destroyed, once.
     */
    synchronized JspPage getJspPageForName(String curPage, HttpServletResponse resp) 
        throws IOException, ServletException
    {
        // pages maps a servlet path to its JspObject, which records the page's files and its
        // currently loaded instance.
        JspObject info = (JspObject)pages.get(curPage);
        boolean found = info != null;
        if (info == null) {
            // Checking the resource first keeps nonexistent paths out of the cache, so a 404 adds
            // no entry.
            if (getServletContext().getResource(curPage) == null) {
                return null;
            }
            synchronized(this) {
                info = new JspObject(config.getServletContext(), repository, curPage);
            }
        }

        // A stale page's old instance is destroyed and the class loader replaced before loading,
        // so the new class is not resolved from the old loader.
        if (info.needRecompile()) {
            JspPage old = info.getJspPage();
            if (old != null) {
                unload(old);
                info.setJspPage(null);
            }

            loadJspPage(info, resp);
        }

        // The entry is cached only after loading succeeded; if loadJspPage throws, a new page
        // stays out of pages and the next request starts over.
        if (!found) {
            pages.put(curPage, info);
        }

        return info.getJspPage();
    }

    //===================================================================
    /**
     * Unload a Jsp Page
     */
    void unload(JspPage jspPage) {
        // jspDestroy runs before the loader is swapped, so the old instance is shut down first;
        // the swap changes the loader used for every later load, not just for this page.
        jspPage.jspDestroy();
        refreshClassLoader();
    }
    
    //===================================================================
    /**
     * Load a Jsp Page
     */
    JspPage loadJspPage(JspObject jspObject, HttpServletResponse resp) 
        throws IOException, ServletException, JspException
    {
        if (Trace.level() > 1) {
            Debug.println("loadPage(" + jspObject.getFullClassName() + ")");
        }

        Class        clazz = null;

        try {
            // needRecompile is asked again here. compileLock is static, so compiles from all
            // JspServlet instances loaded by the same class loader run one at a time.
            if (jspObject.needRecompile()) {
                synchronized (compileLock) {
                    compilePage(jspObject, resp);
                }
            }

            // Loaded by name through classLoader, which unload may have just replaced.
            clazz = classLoader.loadClass(jspObject.getFullClassName());

            // newInstance needs an accessible no-argument constructor; if the class is not a
            // JspPage the cast throws ClassCastException, which the Throwable handler below turns
            // into a ServletException.
            JspPage jspPage = (JspPage)clazz.newInstance();

            // init with this servlet's config comes before jspInit, so the config is already set
            // when the page's own jspInit runs.
            jspPage.init(getServletConfig());
            jspPage.jspInit();

            jspObject.setJspPage(jspPage);
            return(jspPage);
        } catch (JspException e) {
            throw e;
        } catch (Throwable t) {
            Debug.print(t);
            throw new ServletException(t.toString());
        }
    }

    //===================================================================
    /**
     * Compile a Jsp Page
     */
    void compilePage(JspObject jspObject, HttpServletResponse resp)
        throws IOException, ServletException, ClassNotFoundException
    {
        // The java file is regenerated on every compile and then compiled to the class file; a
        // compile failure arrives as a JspException whose text holds the diagnostics.
        translatePage(jspObject);
        try {
            javaCompiler.compile(jspObject.getJavaFile(), jspObject.getClassFile());
        } catch (JspException e) {
            /* Produce a compile error report.
             */
            File inFile = jspObject.getJavaFile();
            // The report lists the generated Java source rather than the JSP, because the
            // diagnostics refer to that file's line numbers.
            FileReader fread = new FileReader(inFile);
            LineNumberReader in  = new LineNumberReader(fread);
            PrintWriter out = resp.getWriter();
            HtmlifyWriter hout = new HtmlifyWriter(out);
            // The exception text is read back line by line, one diagnostic per line.
            ByteArrayInputStream bin = new ByteArrayInputStream(e.toString().getBytes());
            DataInputStream ein = new DataInputStream(bin);

            boolean done = false;
            // errLine to errCol2 hold the pending diagnostic's span as 1-based line and column
            // numbers, with -1 meaning none is pending; nl is the number of the last source line
            // already printed.
            int errLine = -1;
            int errLine2 = -1;
            int errCol   = -1;
            int errCol2  = -1;

            int nl = 0;
            String line = null;
            String diagnostic = null;
            String errMsg = "";
            out.println("<html><head><title>Compile Error</title>");
            out.println("<style type=\"text/css\">");
            out.println(".errMsg {");
            out.println("  background-color: #202020;");
            out.println("  color: #ffff00;");
            out.println("  font-size: bigger;");
            out.println("}");
            out.println(".errText {");
            out.println("  background-color: #80a0c0;");
            out.println("  color: #000000;");
            out.println("  font-size: bigger;");
            out.println("}");
            out.println("</style>");
            out.println("</head>");
            out.println("<body bgcolor=#a0c0e0 text=#000000>");
            out.print("<h2>Compile Error for ");
            hout.print(jspObject.getName());
            out.println("</h2><pre>");
            // Each pass takes the next diagnostic when none is pending, copies source lines up to
            // its start line, prints that line with the span highlighted, then prints the message.
            // Once the diagnostics run out, the rest of the source is copied and the loop ends at
            // end of file.
            while (!done) {
                if (errLine < 0) {
                    diagnostic = ein.readLine();
                    Debug.println("errLine = " + diagnostic);
                    if (diagnostic != null) {
                        try {
                            String loc = diagnostic;
                            int x = diagnostic.indexOf(".java:");
                            if (x > 0) {
                                loc = diagnostic.substring(x);
                            }
                            Vector parts = Util.split(loc, ':');
                            for (x = 0; x < parts.size(); x++) {
                                Debug.println(x + ": " + parts.elementAt(x));
                            }
                            // With fewer than five fields no location is taken and errLine stays
                            // -1, so the copy loop below runs to end of file and ends the report.
                            if (parts.size() >= 5) {
                                errLine = Integer.parseInt(parts.elementAt(1).toString());
                                errCol  = Integer.parseInt(parts.elementAt(2).toString());
                                errLine2= Integer.parseInt(parts.elementAt(3).toString());
                                errCol2 = Integer.parseInt(parts.elementAt(4).toString());
                                if (parts.size() > 6) {
                                    errMsg = parts.elementAt(6).toString();
                                }
                            }
                        } catch (Exception parseError) {
                            // A non-numeric field leaves whatever was parsed before it in place;
                            // the end is set to the start and the whole diagnostic line becomes
                            // the message.
                            Debug.print(parseError);
                            errLine2 = errLine;
                            errCol2 = errCol;
                            errMsg = diagnostic;
                        }
                    } else {
                        // With no diagnostics left, setting all four to -1 makes the copy loop run
                        // to end of file.
                        errCol2 = -1;
                        errLine2 = -1;
                        errCol = -1;
                        errLine = -1;
                    }
                }
                while (errLine < 0 || in.getLineNumber() < errLine) {
                    line = in.readLine();
                    if (in.getLineNumber() == errLine) {
                        break;
                    }
                    if (line == null) {
                        done = true;
                        break;
                    }
                    hout.println(line);
                    nl = in.getLineNumber();
                }
                if (done) break;
                if (errLine >= 0) {
                    // When two diagnostics start on the same line, that line was already printed
                    // with the first one, nl equals the current number, and only the second
                    // message is added below it.
                    if (nl < in.getLineNumber()) {
                        hout.print(substring(line, 0, errCol - 1));
                        out.print("<b><span class=\"errText\">");
                        // A span that ends on a later line highlights the rest of this line, every
                        // line in between and the end line up to errCol2; reaching end of file
                        // first closes the span and ends the report.
                        if (errLine2 != in.getLineNumber()) {
                            hout.println(substring(line, errCol - 1));
                            while (in.getLineNumber() < errLine2) {
                                line = in.readLine();
                                if (line == null) {
                                    out.println("</span></b>");
                                    done = true;
                                    break;
                                }
                                if (in.getLineNumber() < errLine2) {
                                    hout.println(line);
                                }
                            }
                            if (done) break;
                            hout.print(substring(line, 0, errCol2));
                            out.print("</span></b>");
                            hout.println(substring(line, errCol2));
                        } else {
                            // Columns are 1-based and the end column is inclusive: for the line
                            // "abcdef" with columns 2 to 4 this prints "a", then "bcd"
                            // highlighted, then "ef".
                            hout.print(substring(line, errCol - 1, errCol2));
                            out.print("</span></b>");
                            hout.println(substring(line, errCol2));
                        }
                        // Recording nl marks the error line, or the end line, as printed, so a
                        // following diagnostic on it only adds its message.
                        nl = in.getLineNumber();
                    }                  
                    // Clearing the span makes the next pass read a new diagnostic.
                    errLine = errLine2 = errCol = errCol2 = -1;
                    out.print("<i><span class=\"errMsg\">");
                    hout.println(errMsg);
                    out.println("</span></i>");
                }
            }
            out.println("</pre></body></html>");
            in.close();

            // The flag tells service that the response already holds this report, so it returns
            // instead of rethrowing.
            e.setReportedError(true);
            throw e;
        }
    }

    /**
     * The index is clamped into 0..length. For "abc", x = -2 gives "abc" and x = 7 gives "".
     */
    static String substring(String s, int x) {
        int l = s.length();
        if (x < 0) x = 0;
        if (x > l) x = l;

        return s.substring(x);
    }

    /**
     * Both bounds are clamped into 0..length. For "abcdef", (2, 99) gives "cdef".
     */
    static String substring(String s, int x, int y) {
        int l = s.length();
        if (x < 0) x = 0;
        if (x > l) x = l;
        if (y < 0) y = 0;
        if (y > l) y = l;

        return s.substring(x, y);
    }

    /**
     * Translate a jsp page into java source in its java file.
     */
    void translatePage(JspObject info)
        throws IOException, ServletException
    {
        // Any previous java file is removed and rewritten from the current JSP source.
        File outFile = info.getJavaFile();
        if (outFile.exists()) {
            outFile.delete();
        }

        FileOutputStream fos = new FileOutputStream(outFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        PrintWriter out = new PrintWriter(bos);

        // The reader closes in the inner finally and the buffered writer, which flushes on close,
        // in the outer one, so both close even when parsing throws.
        try {
            Reader in = info.getJspReader();

            try {
                compileJsp(info, in, out);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    //===================================================================
    /**
     * Parse a Jsp input stream from reader, producing a java 
     * implementation of same on writer
     * @param info Provides info about the page we're compiling.
     * @param reader File from which Jsp source is read
     * @param writer Java output for the compiler
     */
    void compileJsp(JspObject info, Reader reader, PrintWriter writer)
        throws IOException, ServletException
    {
        try {
            JspParser parser = new JspParser();
            // The single JspHandler receives the SAX document events and the parser's JSP-specific
            // events and also resolves entities, writing the generated Java to writer.
            JspHandler handler = new JspHandler(context, parser, writer, info);
            parser.setDocumentHandler(handler);
            parser.setJspHandler(handler);
            parser.setEntityResolver(handler);
            parser.parse(new InputSource(reader));
        } catch (SAXException e) {
            // Parse errors surface as a ServletException that carries only the SAXException's
            // text.
            throw new ServletException(e.toString());
        }
    }

    //===================================================================
    /**
     * Cleanup
     */
    public void destroy() {
        // Each loaded page gets its jspDestroy call.
        for (Enumeration e = pages.elements(); e.hasMoreElements(); ) {
            JspPage page = ((JspObject)e.nextElement()).getJspPage();
            if (page != null) {
                page.jspDestroy();
            }
        }
        super.destroy();
    }

    //===================================================================
    /**
     * Describe this servlet instance
     */
    public String getServletInfo()  {
        return("Brivilix Jsp Servlet");
    }
}
