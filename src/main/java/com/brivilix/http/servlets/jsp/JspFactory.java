/*
 * Factory through which generated pages get a fresh, initialized PageContext for each request and
 * hand it back afterwards; it also reports JSP specification 1.1 as engine info.
 */
package com.brivilix.http.servlets.jsp;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;

/**
 * Creating one makes it the default factory, from which generated pages get their PageContext.
 */
public class JspFactory extends javax.servlet.jsp.JspFactory {
    public JspFactory() {
	setDefaultFactory(this);
    }

    /**
     * Each call builds a new context of this package's PageContext type, and nothing is pooled. An
     * IOException from initialize is rethrown unchecked, keeping its text, because this method's
     * signature declares none.
     */
    public javax.servlet.jsp.PageContext getPageContext(Servlet servlet,
							ServletRequest request,
							ServletResponse response,
							String errorPageURL,
							boolean needsSession,
							int bufferSize,
							boolean autoFlush) {
	PageContext pageContext = new PageContext();
	try {
	    pageContext.initialize(servlet, request, response, errorPageURL, needsSession,
				   bufferSize, autoFlush);
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	return pageContext;
    }

    public void releasePageContext(javax.servlet.jsp.PageContext pageContext) {
	pageContext.release();
    }

    public JspEngineInfo getEngineInfo() {
	return new JspEngineInfo() {
	    public String getSpecificationVersion() {
		return "1.1";
	    }
	};
    }
}
