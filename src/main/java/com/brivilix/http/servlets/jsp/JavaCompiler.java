/*
 * Builds an external compiler command for one generated java file, runs it as a child process, and
 * checks that it produced the expected class file. The command template is split at white space,
 * and each token has its ${name} references replaced from the properties. The output directory and
 * the source path are then appended. The compiler's merged output is kept only so it can become
 * the message of the JspException thrown on failure.
 */
package com.brivilix.http.servlets.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Runs the compile command on a page's java file. In the command, ${name} stands for the property
 * of that name, e.g. ${java.class.path}; "-d repository" and the java file are added at its end.
 */
public class JavaCompiler {
    File repository;
    String compileCommand;
    Properties properties;

    public JavaCompiler(ServletContext context, File repository, String compileCommand,
			Properties properties) {
	this.repository = repository;
	this.compileCommand = compileCommand;
	this.properties = properties;
    }

    /**
     * Throws a JspException with the compiler's output when the class file is not made.
     */
    public void compile(File javaFile, File classFile) throws JspException {
	Vector command = new Vector();
	StringTokenizer t = new StringTokenizer(compileCommand);
	while (t.hasMoreTokens()) {
	    command.addElement(expand(t.nextToken()));
	}
	command.addElement("-d");
	command.addElement(repository.getPath());
	command.addElement(javaFile.getPath());
	// Removing the old class file first means the exists check below passes only if this run wrote
	// it.
	classFile.delete();
	try {
	    ProcessBuilder builder = new ProcessBuilder(command);
	    // Standard error is merged into standard output, so all the compiler's messages arrive in
	    // the one stream read below.
	    builder.redirectErrorStream(true);
	    Process process = builder.start();
	    InputStream in = process.getInputStream();
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    byte[] buf = new byte[4096];
	    int n;
	    // The output is read to its end before waitFor, so the child process never blocks on a
	    // full pipe.
	    while ((n = in.read(buf)) > 0) {
		output.write(buf, 0, n);
	    }
	    if (process.waitFor() != 0 || !classFile.exists()) {
		throw new JspException(output.toString());
	    }
	} catch (IOException | InterruptedException e) {
	    throw new JspException(e);
	}
    }

    /**
     * Replaces each ${name} in one token with that property, or with nothing when it is unset;
     * e.g. with java.class.path = "a.jar", "-cp=${java.class.path}:x" becomes "-cp=a.jar:x". A
     * "${" with no later "}" stops the expansion, and the rest stays as written.
     */
    String expand(String s) {
	int x;
	while ((x = s.indexOf("${")) >= 0) {
	    int y = s.indexOf('}', x);
	    if (y < 0) {
		break;
	    }
	    s = s.substring(0, x) + properties.getProperty(s.substring(x + 2, y), "") + s.substring(y + 1);
	}
	return s;
    }
}
