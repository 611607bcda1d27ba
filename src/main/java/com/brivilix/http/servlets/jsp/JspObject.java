/*
 * Keeps the state of one page: its path in the web application, and the package and class names
 * derived from it. It also holds the java and class files under the repository, the source's
 * modification time at the last read, and the loaded page instance. needRecompile compares the
 * file's current time with the one getJspReader recorded, so reading the source is what marks a
 * version as current.
 */
package com.brivilix.http.servlets.jsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * One Jsp page: its source, the java and class files it is translated and compiled to in the
 * repository, and the loaded page instance. The page "/sub/hello.jsp" becomes the class
 * _hello_jsp in the package jsp._sub.
 */
public class JspObject {
    ServletContext context;
    String name;
    String packageName = "jsp";
    String className;
    File javaFile;
    File classFile;
    /**
     * Stays -1 until the source is first read.
     */
    long lastModified = -1;
    JspPage jspPage = null;

    public JspObject(ServletContext context, File repository, String pageName) {
	this.context = context;
	this.name = pageName;
	// Every path segment but the last becomes a package part, and the last becomes the class name.
	// For "/sub/hello.jsp" the loop sets className to "_sub" and appends it, giving "jsp._sub",
	// then sets className to "_hello_jsp". A page at the root stays in package "jsp".
	StringTokenizer t = new StringTokenizer(pageName, "/");
	while (t.hasMoreTokens()) {
	    className = identifier(t.nextToken());
	    if (t.hasMoreTokens()) {
		packageName = packageName + "." + className;
	    }
	}
	File dir = new File(repository, packageName.replace('.', File.separatorChar));
	// The package directory is created up front, so the compiler can write both files there.
	dir.mkdirs();
	javaFile = new File(dir, className + ".java");
	classFile = new File(dir, className + ".class");
    }

    /**
     * "_" followed by the name, with each character that may not stand in a Java name made "_".
     */
    static String identifier(String s) {
	// The leading "_" keeps the result a legal name even when the segment starts with a digit;
	// e.g. "1.jsp" gives "_1_jsp".
	StringBuffer b = new StringBuffer("_");
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    b.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
	}
	return b.toString();
    }

    File getJspFile() {
	return new File(context.getRealPath(name));
    }

    /**
     * True while no page is loaded, and once the source has changed since it was last read.
     */
    public boolean needRecompile() {
	return jspPage == null || getJspFile().lastModified() != lastModified;
    }

    /**
     * Opens the source, noting its modification time. Its bytes are read as ISO-8859-1 characters,
     * so that they are written back unchanged.
     */
    public Reader getJspReader() throws IOException {
	File file = getJspFile();
	// The time is taken before the file is read, so an edit made during the read still differs
	// from it and causes another recompile.
	lastModified = file.lastModified();
	return new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1);
    }

    public JspPage getJspPage() {
	return jspPage;
    }

    public void setJspPage(JspPage jspPage) {
	this.jspPage = jspPage;
    }

    public String getName() {
	return name;
    }

    public String getPackageName() {
	return packageName;
    }

    public String getClassName() {
	return className;
    }

    public String getFullClassName() {
	return packageName + "." + className;
    }

    public File getJavaFile() {
	return javaFile;
    }

    public File getClassFile() {
	return classFile;
    }
}
