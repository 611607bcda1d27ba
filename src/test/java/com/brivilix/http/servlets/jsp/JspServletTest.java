/*
 * End-to-end tests that write pages into a temporary web directory, serve them through JspServlet
 * under Jetty, and compare the HTTP responses. The class-wide server starts once. Some tests start
 * a second server on the same directories, which overwrites the shared port, so they restore the
 * first server's port when done. Pages are written through page, which also pushes the file time
 * forward, so a page rewritten within one test is seen as changed and recompiled.
 */
package com.brivilix.http.servlets.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs JspServlet in an embedded Jetty on 127.0.0.1 and requests pages from it.
 */
public class JspServletTest {
    /**
     * Compile command passed as JspServlet's "compile" parameter. The -XD options only change how
     * javac formats its messages. JavaCompiler expands ${java.class.path}, and start appends any
     * extra class path right after it.
     */
    static final String COMPILE = "javac -encoding UTF-8 -XDdiags.layout=%f:%l:%c:%l:%c:%_%p%m"
	+ " -XDdiags.formatterOptions=-source,short -classpath ${java.class.path}";
    static File web;
    static File repository;
    static Server server;
    static int port;

    /**
     * Base class named by a page's extends directive; the page's code calls greeting as an
     * inherited method.
     */
    public static abstract class BasePage extends JspPage {
	public String greeting() {
	    return "from base";
	}
    }

    /**
     * Bean with wrapper, array, String and int properties, so jsp:setProperty conversions of each
     * kind are exercised.
     */
    public static class Person {
	String name; Integer age; Boolean member; Double score; Integer[] tags; String city; int rank;
	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public Integer getAge() { return age; }
	public void setAge(Integer v) { age = v; }
	public Boolean getMember() { return member; }
	public void setMember(Boolean v) { member = v; }
	public Double getScore() { return score; }
	public void setScore(Double v) { score = v; }
	public Integer[] getTags() { return tags; }
	public void setTags(Integer[] v) { tags = v; }
	public String getCity() { return city; }
	public void setCity(String v) { city = v; }
	public int getRank() { return rank; }
	public void setRank(int v) { rank = v; }
    }

    @BeforeClass
    public static void start() throws Exception {
	web = Files.createTempDirectory("web").toFile();
	repository = Files.createTempDirectory("repository").toFile();
	// A null parent means no class loader attribute is set, and "" adds nothing to the class path.
	server = start(null, "");
    }

    @AfterClass
    public static void stop() throws Exception {
	server.stop();
    }

    static Server start(ClassLoader parent, String classPath) throws Exception {
	// Port 0 lets the system pick a free port, which is read back after start and stored in port
	// for the request helpers. All servers started here share the repository directory, so they
	// see the same compiled classes.
	Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
	ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	context.setResourceBase(web.getPath());
	if (parent != null) {
	    // This context attribute supplies the parent class loader of the page classes.
	    context.setAttribute("com.brivilix.classLoader", parent);
	}
	ServletHolder jsp = context.addServlet(JspServlet.class, "*.jsp");
	jsp.setInitParameter("repository", repository.getPath());
	// classPath is appended with no space, so a value such as ":/tmp/classes" extends the same
	// -classpath argument.
	jsp.setInitParameter("compile", COMPILE + classPath);
	// Paths other than *.jsp go to Jetty's DefaultServlet, which serves static files such as
	// static.html.
	context.addServlet(DefaultServlet.class, "/");
	s.setHandler(context);
	s.start();
	port = ((ServerConnector)s.getConnectors()[0]).getLocalPort();
	return s;
    }

    static void page(String name, String text) throws IOException {
	File file = new File(web, name);
	long before = file.lastModified();
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	// File times can be as coarse as a second, so a rewrite right after the last one might keep
	// the old time. Forcing the time at least a second past the previous one makes
	// JspObject.needRecompile see a change. For a new file, before is 0, so the real write time
	// wins.
	file.setLastModified(Math.max(before + 1000, file.lastModified()));
    }

    static HttpURLConnection connect(String path, String cookie) throws IOException {
	HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
	if (cookie != null) {
	    c.setRequestProperty("Cookie", cookie);
	}
	return c;
    }

    static String body(HttpURLConnection c) throws IOException {
	// For responses of 400 and up the body is in the error stream, because getInputStream throws
	// for them.
	try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
	    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
    }

    static String get(String path) throws IOException {
	return body(connect(path, null));
    }

    // Translate, compile, load and run a page, in both syntaxes.
    @Test
    public void pageCountsVisitsInItsLoadedClass() throws Exception {
	// hits is a field from the declaration, so it lives in the loaded page instance and counts
	// across requests. Each page has its own counter, which is why both pages see 1 and then 2.
	page("hello.jsp", "<%! int hits = 0; %><html><body><% hits++; String who = request.getParameter(\"who\"); %>"
	     + "Hello <%= who %>, visit <%= hits %></body></html>");
	page("hellox.jsp", "<jsp:declaration> int hits = 0; </jsp:declaration><html><body><jsp:scriptlet> hits++;"
	     + " String who = request.getParameter(\"who\"); </jsp:scriptlet>Hello <jsp:expression>who</jsp:expression>,"
	     + " visit <jsp:expression>hits</jsp:expression></body></html>");
	for (String name : new String[] {"/hello.jsp", "/hellox.jsp"}) {
	    assertEquals("<html><body>Hello Ann, visit 1</body></html>", get(name + "?who=Ann"));
	    assertEquals("<html><body>Hello Bo, visit 2</body></html>", get(name + "?who=Bo"));
	}
    }

    @Test
    public void templateTextComesBackUnchanged() throws Exception {
	// Quotes, a backslash, a tab, non-ASCII chars and CRLF must survive translation into java
	// literals and come back byte for byte; the page is written and read as UTF-8.
	String text = "<p class=\"q\" title='t'>back\\slash\ttab \u00e9t\u00e9 \u20ac \u03b1</p>\r\n";
	page("text.jsp", text);
	assertEquals(text, get("/text.jsp"));
    }

    @Test
    public void pageIsServedAfterRestartWithRepositoryInPlace() throws Exception {
	page("restart.jsp", "still <%= 6 * 7 %>");
	assertEquals("still 42", get("/restart.jsp"));
	// A second server on the same repository must serve the page. Afterwards the first server's
	// port is restored, so later tests reach it.
	Server second = start(null, "");
	try {
	    assertEquals("still 42", get("/restart.jsp"));
	} finally {
	    second.stop();
	    port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}
    }

    // Page directives, sessions, exceptions, attribute scopes, translation errors.
    @Test
    public void pageDirectivesShapeThePageClass() throws Exception {
	// This page mixes both directive syntaxes. import lists two packages in one comma list, and
	// isThreadSafe false makes the page a SingleThreadModel. buffer "16kb" reads back as 16384,
	// that is 16 * 1024, and info becomes getServletInfo.
	page("dir.jsp", "<%@ page import=\"java.util.*, java.text.*\" isThreadSafe=\"false\" buffer=\"16kb\""
	     + " autoFlush=\"false\" %><jsp:directive.page info=\"about dir\"/><%= new ArrayList<Object>(List.of("
	     + "new SimpleDateFormat(\"yyyy\").format(new Date(0L)))) %> <%= this instanceof javax.servlet.SingleThreadModel %>"
	     + " <%= getServletInfo() %> <%= out.getBufferSize() %> <%= out.isAutoFlush() %>");
	assertEquals("[1970] true about dir 16384 false", get("/dir.jsp"));

	page("ext.jsp", "<%@ page extends=\"com.brivilix.http.servlets.jsp.JspServletTest.BasePage\" %><%= greeting() %>");
	assertEquals("from base", get("/ext.jsp"));

	page("type.jsp", "<%@ page contentType=\"text/plain; charset=UTF-8\" %>\u00e9");
	HttpURLConnection c = connect("/type.jsp", null);
	// Servers vary the spacing and letter case of this header, so both are normalized before
	// comparing.
	assertEquals("text/plain;charset=utf-8", c.getContentType().replace(" ", "").toLowerCase());
    }

    @Test
    public void sessionLastsAcrossRequestsUnlessTurnedOff() throws Exception {
	page("sess.jsp", "<% Object n = session.getValue(\"n\"); session.putValue(\"n\", \"seen\"); %><%= n %>");
	HttpURLConnection first = connect("/sess.jsp", null);
	assertEquals("null", body(first));
	// The first response sets the session cookie, and its name=value part before the first ";" is
	// sent back to reach the same session.
	String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
	assertEquals("seen", body(connect("/sess.jsp", cookie)));

	page("nosess.jsp", "<%@ page session=\"false\" %><%= session %>");
	// With session off the page has no session variable, so compiling fails and the compile error
	// report is served instead.
	assertTrue(get("/nosess.jsp").contains("Compile Error for /nosess.jsp"));
    }

    @Test
    public void exceptionGoesToErrorPageOrFailsThePage() throws Exception {
	page("err.jsp", "<%@ page isErrorPage=\"true\" %>Sorry: <%= exception.getMessage() %>");
	page("boom.jsp", "<%@ page errorPage=\"err.jsp\" %>partial<% if (true) throw new IllegalStateException(\"gone\"); %>");
	// Output written before the throw is dropped; only the error page's text, with the exception's
	// message, comes back.
	assertEquals("Sorry: gone", get("/boom.jsp"));

	page("boom2.jsp", "<% if (true) throw new IllegalStateException(\"bad <thing>\"); %>");
	HttpURLConnection c = connect("/boom2.jsp", null);
	assertEquals(500, c.getResponseCode());
	String body = body(c);
	// Without an error page the request fails with 500, and the stack trace is shown with < and >
	// escaped. Its frame names the generated class jsp._boom2_jsp.
	assertTrue(body.contains("java.lang.IllegalStateException: bad &lt;thing&gt;"));
	assertTrue(body.contains("at jsp._boom2_jsp._jspService("));
    }

    @Test
    public void pageContextAttributesFollowTheScopeOrder() throws Exception {
	// Sets "a" in all four scopes, then for each scope reads the value, finds the innermost one
	// and its scope, and removes it. Traced: at s = 1 all four are set, giving v1,v1,1. With scope
	// 1 removed, s = 2 finds v2 in scope 2, and so on. Once all are removed, findAttribute gives
	// null.
	page("scope.jsp", "<% for (int s = 1; s <= 4; s++) pageContext.setAttribute(\"a\", \"v\" + s, s);"
	     + " for (int s = 1; s <= 4; s++) { %><%= pageContext.getAttribute(\"a\", s) %>,<%= pageContext.findAttribute(\"a\") %>,"
	     + "<%= pageContext.getAttributesScope(\"a\") %> <% pageContext.removeAttribute(\"a\", s); } %><%= pageContext.findAttribute(\"a\") %>");
	assertEquals("v1,v1,1 v2,v2,2 v3,v3,3 v4,v4,4 null", get("/scope.jsp"));
    }

    @Test
    public void translationErrorIsReportedInsteadOfAPage() throws Exception {
	// Each page fails translation, and the response is a 500 whose body carries the text of the
	// translation error.
	page("badset.jsp", "<% Object b = null; %><jsp:setProperty name=\"b\" property=\"x\"/>");
	HttpURLConnection c = connect("/badset.jsp", null);
	assertEquals(500, c.getResponseCode());
	assertTrue(body(c).contains("Bad jsp:setProperty tag"));

	page("badinc.jsp", "<%@ include %>");
	c = connect("/badinc.jsp", null);
	assertEquals(500, c.getResponseCode());
	assertTrue(body(c).contains("attribute specified for include directive"));
    }

    // Includes, forward and bean properties.
    @Test
    public void includeDirectiveTranslatesTheFileInPlace() throws Exception {
	page("inc/frag.txt", "f1<% out.print(\"s1\"); %>");
	page("inc/frag2.txt", "f2<% out.print(\"s2\"); %>");
	// "frag.txt" resolves against /inc/page.jsp to /inc/frag.txt, while the XML form names an
	// absolute path. Included code is translated inline, so each scriptlet's output lands between
	// the surrounding texts.
	page("inc/page.jsp", "A<%@ include file=\"frag.txt\" %>B<jsp:directive.include file=\"/inc/frag2.txt\"/>C");
	assertEquals("Af1s1Bf2s2C", get("/inc/page.jsp"));
    }

    @Test
    public void jspIncludeRunsTheIncludedResourceInPlace() throws Exception {
	page("part.jsp", "part<%= 1 + 1 %>");
	page("static.html", "static");
	// jsp:include runs another page at request time and also passes a static file through the
	// default servlet; both outputs appear in place.
	page("incl.jsp", "A<jsp:include page=\"part.jsp\"/>B<jsp:include page=\"/static.html\"/>C");
	assertEquals("Apart2BstaticC", get("/incl.jsp"));
    }

    @Test
    public void forwardSendsOnlyTheTargetsOutput() throws Exception {
	page("sub/target.jsp", "target <%= request.getServletPath() %>");
	// The relative target resolves to /sub/target.jsp. Text before the forward is discarded and
	// code after it never runs, which ran.jsp confirms when the application attribute is still
	// unset.
	page("sub/fwd.jsp", "before<jsp:forward page=\"target.jsp\"/>after<% application.setAttribute(\"ran\", \"yes\"); %>");
	assertEquals("target /sub/target.jsp", get("/sub/fwd.jsp"));
	page("ran.jsp", "<%= application.getAttribute(\"ran\") %>");
	assertEquals("null", get("/ran.jsp"));
    }

    @Test
    public void beanPropertiesComeFromRequestAndValues() throws Exception {
	// Traced: property="*" copies matching parameters into p, converting name Ann, age 31 and rank
	// 7, and collecting tags 1 and 2 into an Integer array. member stays true because its
	// parameter is empty, and class=x matches no setter. q gets score from points (2.5), city from
	// a literal with a backslash and quotes, and age from an expression (42); q's name stays null.
	page("bean.jsp", "<%@ page import=\"com.brivilix.http.servlets.jsp.JspServletTest\" %><% JspServletTest.Person p = new JspServletTest.Person(); p.setMember(Boolean.TRUE);"
	     + " JspServletTest.Person q = new JspServletTest.Person(); %>"
	     + "<jsp:setProperty name=\"p\" property=\"*\"/><jsp:setProperty name=\"q\" property=\"score\" param=\"points\"/>"
	     + "<jsp:setProperty name=\"q\" property=\"city\" value='O\\slo \"N\"'/><jsp:setProperty name=\"q\" property=\"age\" value=\"<%= 40 + 2 %>\"/>"
	     + "<jsp:getProperty name=\"p\" property=\"name\"/> <jsp:getProperty name=\"p\" property=\"age\"/>"
	     + " <jsp:getProperty name=\"p\" property=\"member\"/> <%= java.util.Arrays.asList(p.getTags()) %>"
	     + " <jsp:getProperty name=\"q\" property=\"score\"/> <jsp:getProperty name=\"q\" property=\"city\"/>"
	     + " <jsp:getProperty name=\"q\" property=\"age\"/> <jsp:getProperty name=\"q\" property=\"name\"/>"
	     + " <jsp:getProperty name=\"p\" property=\"rank\"/>");
	assertEquals("Ann 31 true [1, 2] 2.5 O\\slo \"N\" 42 null 7",
		     get("/bean.jsp?name=Ann&age=31&member=&tags=1&tags=2&score=9&points=2.5&rank=7&class=x"));
    }

    // Page life cycle.
    @Test
    public void missingPageIsNotFound() throws Exception {
	// A page whose source does not exist yields 404, not a compile error.
	assertEquals(404, connect("/nothere.jsp", null).getResponseCode());
    }

    @Test
    public void changedPageIsRecompiledAndReloaded() throws Exception {
	// The page counts its jspInit and jspDestroy calls in application attributes, which outlive
	// each page instance.
	String count = "<%! public void jspInit() { count(\"init\"); } public void jspDestroy() { count(\"destroy\"); }"
	    + " void count(String n) { Integer i = (Integer)getServletContext().getAttribute(n);"
	    + " getServletContext().setAttribute(n, i == null ? 1 : i + 1); } %>";
	String counts = " <%= application.getAttribute(\"init\") %> <%= application.getAttribute(\"destroy\") %>";
	page("life.jsp", count + "v1" + counts);
	assertEquals("v1 1 null", get("/life.jsp"));
	assertEquals("v1 1 null", get("/life.jsp"));
	page("life.jsp", count + "v2" + counts);
	// The change to v2 reloads the page: a new instance is initialized (init 2) and the old one
	// destroyed (destroy 1), and a repeat request reuses the new instance.
	assertEquals("v2 2 1", get("/life.jsp"));
	assertEquals("v2 2 1", get("/life.jsp"));
	page("life.jsp", count + "v3" + counts);
	ExecutorService pool = Executors.newFixedThreadPool(4);
	// Four concurrent requests right after a change must still yield one recompile, so init and
	// destroy each rise by exactly one.
	pool.invokeAll(Collections.nCopies(4, () -> get("/life.jsp")));
	pool.shutdown();
	assertEquals("v3 3 2", get("/life.jsp"));
    }

    @Test
    public void compileErrorReportShowsTheSourceAndMessages() throws Exception {
	page("cerr.jsp", "<html><%= undefinedName %>\n<% int i = \"s\"; %></html>");
	String report = get("/cerr.jsp");
	assertTrue(report.contains("<h2>Compile Error for /cerr.jsp</h2>"));
	assertTrue(report.contains("out.print(\"&lt;html&gt;\");"));
	// The report shows the generated source escaped, marks the error's column in bold, and puts
	// the compiler's message below that line.
	assertTrue(report.contains("out.print(String.valueOf( <b><span class=\"errText\">u</span></b>ndefinedName ));\n"
				   + "<i><span class=\"errMsg\"> cannot find symbol"));
	assertTrue(report.contains(" int i = <b><span class=\"errText\">\"</span></b>s\"; out.print(\"&lt;/html&gt;\");\n"
				   + "<i><span class=\"errMsg\"> incompatible types"));
	// Lists this process's open file descriptors under Linux /proc, so the test also checks that
	// the failed compile left no handle open on the generated java file.
	for (File fd : new File("/proc/self/fd").listFiles()) {
	    assertFalse(fd.getCanonicalPath().contains("_cerr_jsp.java"));
	}
	// Fixing the page makes it recompile and serve the new output.
	page("cerr.jsp", "<html>fixed</html>");
	assertEquals("<html>fixed</html>", get("/cerr.jsp"));
    }

    @Test
    public void classLoaderAttributeIsTheParentOfThePages() throws Exception {
	File classes = Files.createTempDirectory("classes").toFile();
	File source = new File(classes, "hidden/Hidden.java");
	source.getParentFile().mkdirs();
	// Hidden is compiled into a directory outside the test class path, so the page can reach it
	// only through the parent loader and the extra compile class path.
	Files.writeString(source.toPath(), "package hidden; public class Hidden { public String toString() { return \"hidden\"; } }");
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
	page("hidden.jsp", "<%= new hidden.Hidden() %>");
	ClassLoader parent = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
	Server second = start(parent, File.pathSeparator + classes.getPath());
	try {
	    assertEquals("hidden", get("/hidden.jsp"));
	} finally {
	    second.stop();
	    port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}
    }
}
