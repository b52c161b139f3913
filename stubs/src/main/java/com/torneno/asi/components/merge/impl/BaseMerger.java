// Stand-in for the host: the base of the host's template mergers (keys found in a template, then replaced).
package com.torneno.asi.components.merge.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class BaseMerger {

	/**
	 * The keys the template holds.
	 */
	public abstract String[] retrieveKeys(InputStream template);

	/**
	 * Writes the template to the document with each key replaced by its value.
	 */
	public abstract void substituteForKeys(InputStream template, OutputStream document, Map<String, String> values);
}
