/*
 * Implements the JSP page context for one request. initialize stores the servlet, request and
 * response and picks the page's writer. The attribute methods map the four scopes onto a private
 * table, the request, the session and the servlet context, while forward, include and
 * handlePageException dispatch to other resources. initialize must be called before any other
 * method, and release drops the per-request references. Session scope works only after getSession
 * has been called, because until then the session field is null and session-scope reads, writes
 * and removals do nothing.
 */
package com.brivilix.http.servlets.jsp;

import com.brivilix.http.server22.HttpResponse;
import com.brivilix.io.HtmlifyWriter;
import com.brivilix.util.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * PageContext implementation.
 *
 */
public 
class PageContext
    extends javax.servlet.jsp.PageContext
{

    Servlet servlet;
    HttpServletRequest request;
    HttpServletResponse response;
    String errorPageURL;
    boolean needsSession;
    int bufferSize;
    boolean autoFlush;

    /**
     * Created on the first page-scope write; until then page-scope reads return null and
     * page-scope removals do nothing.
     */
    Hashtable pageAttributes = null;

    javax.servlet.jsp.JspWriter out;
    HttpSession session = null;

    public void initialize(Servlet servlet,
                           ServletRequest request,
                           ServletResponse response,
                           String errorPageURL,
                           boolean needsSession,
                           int    bufferSize,
                           boolean autoFlush)
        throws IOException, IllegalStateException,
        IllegalArgumentException
    {
        this.servlet = servlet;
        this.request = (HttpServletRequest)request;
        this.response = (HttpServletResponse)response;
        this.errorPageURL = errorPageURL;
        this.needsSession = needsSession;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        
        // Reset on each initialize, so a session obtained during a previous request is not carried
        // over.
        this.session = null;
        // The server's own response type supplies its JspWriter directly; any other response has
        // its writer wrapped in a JspWriter with the same buffer size and flush setting.
        if (response instanceof HttpResponse) {
            this.out = ((HttpResponse)response).getJspWriter(bufferSize, autoFlush);
        } else {
            this.out = new JspWriter(response.getWriter(), bufferSize, autoFlush);
        }
    }

    /**
     * out, bufferSize, autoFlush and needsSession keep their values here; the next initialize
     * replaces them.
     */
    public void release() {
        servlet = null;
        request = null;
        response = null;
        errorPageURL = null;
        session = null;
        pageAttributes = null;
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            if (pageAttributes == null) {
                pageAttributes = new Hashtable();
            }
            pageAttributes.put(name, value);
            break;
        case REQUEST_SCOPE:
            request.setAttribute(name, value);
            break;
        case SESSION_SCOPE:
            // Without a prior getSession call, the value is dropped.
            if (session != null) {
                session.putValue(name, value);
            }
            break;
        case APPLICATION_SCOPE:
            getServletContext().setAttribute(name, value);
            break;
        }
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            if (pageAttributes != null) {
                return pageAttributes.get(name);
            }
            break;
        case REQUEST_SCOPE:
            return request.getAttribute(name);

        case SESSION_SCOPE:
            if (session != null) {
                return session.getValue(name);
            }
            break;
        case APPLICATION_SCOPE:
            return getServletContext().getAttribute(name);

        }
        return null;
    }

    public Object findAttribute(String name) {
        Object result = null;
        int scope;
        // Relies on the scope constants being consecutive from PAGE_SCOPE to APPLICATION_SCOPE, so
        // the search runs page, request, session, application and stops at the first non-null
        // value.
        for (scope = PAGE_SCOPE; result == null && scope <= APPLICATION_SCOPE; scope++) {
            result = getAttribute(name, scope);
        }

        return result;
    }

    public void removeAttribute(String name) {
        removeAttribute(name, PAGE_SCOPE);
    }

    public void removeAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            if (pageAttributes != null) {
                pageAttributes.remove(name);
            }
            break;
        case REQUEST_SCOPE:
            request.removeAttribute(name);
            break;
        case SESSION_SCOPE:
            if (session != null) {
                session.removeValue(name);
            }
            break;
        case APPLICATION_SCOPE:
            getServletContext().removeAttribute(name);
            break;
        }
    }

    public int getAttributesScope(String name) {
        int scope;
        // 0 is returned when no scope holds the name, since no scope constant is 0.
        int result = 0;
        for (scope = PAGE_SCOPE; result == 0 && scope <= APPLICATION_SCOPE; scope++) {
            Object obj = getAttribute(name, scope);
            if (obj != null) result = scope;
        }
        return result;
    }

    public Enumeration getAttributeNamesInScope(int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            if (pageAttributes != null) {
                return pageAttributes.keys();
            }
            break;
        case REQUEST_SCOPE:
            return request.getAttributeNames();
        case SESSION_SCOPE:
        {
            // Session names are copied into a Vector because the session returns them as an array;
            // without a session the enumeration is empty.
            Vector v = new Vector();
            if (session != null) {
                String[] names = session.getValueNames();
                for (int x = 0; x < names.length; x++) {
                    v.addElement(names[x]);
                }
            }
            return v.elements();
        }
        case APPLICATION_SCOPE:
            return getServletContext().getAttributeNames();
        }
        // Unknown scopes, and page scope before any page attribute exists, give an empty
        // enumeration.
        return new Vector().elements();
    }

    public javax.servlet.jsp.JspWriter getOut() {
        return out;
    }

    public HttpSession getSession() {
        if (session == null) {
            // The wrapper fetches the real session from the request only when one of its methods
            // is called; storing it here is what turns on session scope in the attribute methods.
            session = new JspSession(request);
        }
        return session;
    }

    public Object getPage() {
        return servlet;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        // Reads the attribute that handlePageException sets before it forwards to an error page.
        return (Exception)request.getAttribute("exception");
    }

    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }
    
    public ServletContext getServletContext() {
        return getServletConfig().getServletContext();
    }

    final String relativize(String url) throws ServletException {
        // A URL without a leading slash is taken relative to the directory of the current servlet
        // path: with servlet path /app/list.jsp, "edit.jsp" becomes /app/edit.jsp.
        if (url.charAt(0) != '/') {
            String servPath = request.getServletPath();
            int x = servPath.lastIndexOf('/');
            if (x >= 0) {
                url = servPath.substring(0, x) + "/" + url;
            }
        }
        return url;
    }

    public void forward(String url) throws ServletException, IOException {
        url = relativize(url);
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(url);
        // Buffered page output is discarded first, so only the target's output reaches the client.
        out.clearBuffer();
        dispatcher.forward(request, response);
    }

    public void include(String url) throws ServletException, IOException {
        url = relativize(url);
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(url);
        // Unlike forward, the buffer is not cleared before dispatching.
        dispatcher.include(request, response);
    }

    public void handleFinally() throws IOException {
        // With autoFlush off, buffered output is left in out here.
        if (autoFlush) {
            out.flush();
        }
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        // Without an error page, the exception text becomes the title and the stack trace the body
        // of a 500 response, both passed through HtmlifyWriter. The local out is the response's
        // own writer, not the page's JspWriter field.
        if (errorPageURL == null) {
            if (Trace.level() > 1) {
                Debug.print(e);
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            PrintWriter out = response.getWriter();
            HtmlifyWriter hout = new HtmlifyWriter(out);
            out.println("<html><head><title>");
            hout.println(e.toString());
            out.println("</title></head><body>");
            out.println("<pre>");
            StringWriter trace = new StringWriter();
            PrintWriter traceOut = new PrintWriter(trace);
            e.printStackTrace(traceOut);
            traceOut.flush();
            hout.print(trace.toString());
            out.println("</pre></body></html>");
            out.flush();
        } else {
            // The exception is stored under "exception", where getException finds it, before
            // forwarding, and the forward also clears the page buffer.
            request.setAttribute("exception", e);
            forward(errorPageURL);
        }
    }
}
