/*
 * Implements HttpSession by forwarding each call to the request's session, which is fetched on the
 * first call and kept afterwards. Because nothing asks the request for a session until one of
 * these methods is used, a page that holds this wrapper but never calls it does not cause a
 * session to be created.
 */
package com.brivilix.http.servlets.jsp;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Wrapper for an Http Session. 
 *
 */
public 
class JspSession 
    implements HttpSession 
{
    /**
     * The request given to the constructor, used only to fetch the session.
     */
    HttpServletRequest req;
    HttpSession        session = null;

    /**
     * The first call stores the result of req.getSession(), which creates a session if the request
     * has none; every method below goes through here, so all of them act on that same session.
     */
    final HttpSession getSession() {
        if (session == null) {
            session = req.getSession();
        }
        return session;
    }

    public long getCreationTime() {
        return getSession().getCreationTime();
    }

    public String getId() {
        return getSession().getId();
    }

    public long getLastAccessedTime() {
        return getSession().getLastAccessedTime();
    }

    public void setMaxInactiveInterval(int interval) {
        getSession().setMaxInactiveInterval(interval);
    }

    public int getMaxInactiveInterval(){
        return getSession().getMaxInactiveInterval();
    }

    public HttpSessionContext getSessionContext() {
        return getSession().getSessionContext();
    }

    public Object getAttribute(String name) {
        return getSession().getAttribute(name);
    }

    public Object getValue(String name) {
        return getSession().getValue(name);
    }

    public Enumeration getAttributeNames() {
        return getSession().getAttributeNames();
    }

    public String[] getValueNames() {
        return getSession().getValueNames();
    }

    public void setAttribute(String name, Object value) {
        getSession().setAttribute(name, value);
    }

    public void putValue(String name, Object value) {
        getSession().putValue(name, value);
    }

    public void removeAttribute(String name) {
        getSession().removeAttribute(name);
    }

    public void removeValue(String name) {
        getSession().removeValue(name);
    }

    public void invalidate(){
        getSession().invalidate();
    }

    public boolean isNew() {
        return getSession().isNew();
    }

    //=======================================================
    /**
     * Construct a wrapper that obtains the session from the
     * request on first use.
     */
    public
    JspSession(HttpServletRequest req) {
        this.req = req;
    }
}
