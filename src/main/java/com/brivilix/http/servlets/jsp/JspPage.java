/*
 * Abstract base that generated page classes extend unless a page directive names another class.
 * They supply _jspService and may override the empty jspInit and jspDestroy through declarations.
 */
package com.brivilix.http.servlets.jsp;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Default superclass of generated pages. JspServlet calls init, jspInit, _jspService and
 * jspDestroy itself.
 */
public abstract class JspPage extends GenericServlet implements HttpJspPage {
    public void jspInit() {
    }

    public void jspDestroy() {
    }

    /**
     * Plain servlet requests are cast to their HTTP types before the generated code runs.
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException {
	_jspService((HttpServletRequest)req, (HttpServletResponse)res);
    }
}
