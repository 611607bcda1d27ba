/*
 * Factory for tag instances, each bound to the given tag context.
 */
package com.brivilix.http.servlets.jsp;

public interface TagHandler {
    TagInstance makeInstance(TagContext ctx);
}
