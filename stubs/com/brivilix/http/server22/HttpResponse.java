package com.brivilix.http.server22;

import com.brivilix.http.servlets.jsp.JspWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * STAND-IN: the response class of the maker's own web server, the host this servlet was written
 * for, which cannot be had. PageContext asks such a response for its JspWriter; under any other
 * container the response is not one and PageContext wraps the response's writer itself.
 */
public abstract class HttpResponse implements HttpServletResponse {
    public JspWriter getJspWriter(int bufferSize, boolean autoFlush) throws IOException {
	return new JspWriter(getWriter(), bufferSize, autoFlush);
    }
}
