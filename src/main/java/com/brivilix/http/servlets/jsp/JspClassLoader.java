/*
 * Class loader that defines compiled page classes from the repository directory, after
 * ClassLoader's usual delegation to the parent has failed.
 */
package com.brivilix.http.servlets.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads compiled page classes from the repository. Other classes come from the parent.
 */
public class JspClassLoader extends ClassLoader {
    File repository;

    public JspClassLoader(ClassLoader parent, File repository) {
	super(parent);
	this.repository = repository;
    }

    /**
     * For example, "jsp._sub._hello_jsp" is read from repository/jsp/_sub/_hello_jsp.class, and a
     * missing or unreadable file becomes ClassNotFoundException.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
	File file = new File(repository, name.replace('.', File.separatorChar) + ".class");
	try {
	    byte[] bytes = Files.readAllBytes(file.toPath());
	    return defineClass(name, bytes, 0, bytes.length);
	} catch (IOException e) {
	    throw new ClassNotFoundException(name);
	}
    }
}
