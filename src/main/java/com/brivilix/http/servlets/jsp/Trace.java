/*
 * Holds a global trace switch, read through level(); the default 0 leaves tracing off.
 */
package com.brivilix.http.servlets.jsp;

/**
 * Trace level of the Jsp servlet: above 1, page loads and page exceptions go to Debug.
 */
public class Trace {
    static int level = 0;

    public static int level() {
	return level;
    }
}
