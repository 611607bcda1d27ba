/*
 * Small string helpers.
 */
package com.brivilix.util;

import java.util.Vector;

public class Util {
    /**
     * Splits s at each separator c. Empty fields are kept, e.g. "a::b" gives "a", "" and "b".
     */
    public static Vector split(String s, char c) {
	// Always yields at least one field: "" gives one empty field, and "a:" gives "a" and "".
	Vector fields = new Vector();
	int start = 0;
	int x;
	while ((x = s.indexOf(c, start)) >= 0) {
	    fields.addElement(s.substring(start, x));
	    start = x + 1;
	}
	fields.addElement(s.substring(start));
	return fields;
    }
}
