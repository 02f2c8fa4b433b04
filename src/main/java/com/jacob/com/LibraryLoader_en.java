package com.jacob.com;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * Empty resource bundle: it holds no keys and returns no objects.
 */
public class LibraryLoader_en extends ResourceBundle {
    @Override
    public Object handleGetObject(String key) {
        // Returning null for every key makes ResourceBundle look in the parent bundle, if any,
        // before throwing MissingResourceException.
        return null;
    }

	@Override
	public Enumeration<String> getKeys() {
		Vector<String> vector = new Vector<>();
		return vector.elements();
	}

	@Override
	protected Set<String> handleKeySet() {
		return Collections.emptySet();
	}
}
