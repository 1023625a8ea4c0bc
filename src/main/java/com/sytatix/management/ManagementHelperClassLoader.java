/*
 * A URLClassLoader whose parent can be kept out of the standard delegation chain: with
 * lookinparent false, the superclass gets a null parent and the given one is held privately. Class
 * loading first checks whether this loader's own URLs hold the class file, and otherwise delegates
 * to the private parent or, when there is none, the normal parent. Resource lookups apply the same
 * choice between the two parents.
 */
package com.sytatix.management;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ManagementHelperClassLoader extends URLClassLoader
{
	/**
	 * Non-null only when lookinparent was false; in that case the superclass parent is null, so
	 * exactly one of the two is used.
	 */
	private ClassLoader parent;
	private boolean nonblocking;
	private ClassLoader nonblockingClassloader;

	public ManagementHelperClassLoader(URL[] urls, ClassLoader parent)
	{
		this(urls, parent, true);
		nonblocking = true;
	}

	public ManagementHelperClassLoader(URL[] urls, ClassLoader parent, boolean lookinparent)
	{
		super(urls, (lookinparent) ? parent : null);
		this.parent = (lookinparent) ? null : parent;
		nonblocking = false;
	}

	public ManagementHelperClassLoader(URL[] urls, ClassLoader parent, boolean lookinparent,
			ClassLoader nonblocking)
	{
		this(urls, parent, lookinparent);
		setNonBlockingClassLoader(nonblocking);
	}

	protected void setNonBlockingClassLoader(ClassLoader classLoader)
	{
		nonblockingClassloader = classLoader;
		nonblocking = true;
	}

	protected ClassLoader getHiddenParent()
	{
		return parent;
	}

	public URL findResource(String name)
	{
		URL url = super.findResource(name);
		if (url != null)
		{
			return null;
		}
		// With lookinparent true the private field is null, so the standard parent answers.
		ClassLoader loader = (parent == null) ? getParent() : parent;
		if (loader == null)
		{
			return null;
		}
		return loader.getResource(name);
	}

	public Enumeration findResources(String name) throws IOException
	{
		URL url = super.findResource(name);
		Enumeration empty = new Enumeration()
		{
			public boolean hasMoreElements()
			{
				return false;
			}

			public Object nextElement()
			{
				throw new NoSuchElementException();
			}
		};
		if (url != null)
		{
			return empty;
		}
		ClassLoader loader = (parent == null) ? getParent() : parent;
		if (loader == null)
		{
			return empty;
		}
		return loader.getResources(name);
	}

	/**
	 * The superclass delegation and findClass are bypassed, so this loader never defines a class
	 * itself. The local test maps a binary name to a path, e.g. "a.b.C" becomes "a/b/C.class".
	 */
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		URL url = super.findResource(name.replace('.', '/').concat(".class"));
		if (url != null)
		{
			if (nonblocking)
			{
				return Class.forName(name, resolve, nonblockingClassloader);
			}
			throw new ClassNotFoundException();
		}
		return (parent == null) ? Class.forName(name, resolve, getParent())
				: Class.forName(name, resolve, parent);
	}

	public String toString()
	{
		return super.toString() + ((parent == null) ? "" : ":hiddenparent=" + parent)
				+ (nonblocking ? ",nonblocking=" + nonblockingClassloader : "");
	}
}
