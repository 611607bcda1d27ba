/*
 * Minimal debug sink: messages and stack traces both go to standard error.
 */
package com.brivilix.util;

/**
 * Debug output, written to the standard error stream.
 */
public class Debug {
    public static void println(String s) {
	System.err.println(s);
    }

    public static void print(Throwable t) {
	t.printStackTrace();
    }
}
