/*
 * Class loader that, once its parent has failed, searches a fixed array of child loaders in order
 * and returns the first class or resource found, falling back to its own lookup.
 */
package subzero.lib.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class MultiClassLoader extends ClassLoader {
	private ClassLoader[] m_children;

	public MultiClassLoader(ClassLoader parent, ClassLoader[] children) {
		super(parent);
		m_children = children;
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		for (int i = 0; i < m_children.length; i++) {
			try {
				return m_children[i].loadClass(name);
			} catch (ClassNotFoundException e) {
				// not in this child, try the next one
			}
		}

		return super.findClass(name);
	}

	@Override
	protected URL findResource(String name) {
		for (int i = 0; i < m_children.length; i++) {
			URL url = m_children[i].getResource(name);
			if (url != null) {
				return url;
			}
		}

		return super.findResource(name);
	}

	@Override
	protected Enumeration findResources(String name) throws IOException {
		// Collects at most one URL per child, the one getResource returns; the set drops
		// duplicates and does not keep child order.
		Set set = new HashSet();
		for (int i = 0; i < m_children.length; i++) {
			URL url = m_children[i].getResource(name);
			if (url != null) {
				set.add(url);
			}
		}

		return new Vector(set).elements();
	}

}
