/*
 * Error type for page translation and compilation, with a flag telling later handlers whether the
 * error report has already been written.
 */
package com.brivilix.http.servlets.jsp;

import javax.servlet.ServletException;

/**
 * A translation or compile error of a Jsp page. Once JspServlet has written a compile error
 * report to the response, it marks the exception as reported.
 */
public class JspException extends ServletException {
    boolean reportedError = false;

    public JspException(String message) {
	super(message);
    }

    /**
     * The cause's toString is the message, so its class name shows in the report.
     */
    public JspException(Exception e) {
	super(e.toString(), e);
    }

    public boolean getReportedError() {
	return reportedError;
    }

    public void setReportedError(boolean reportedError) {
	this.reportedError = reportedError;
    }
}
