// Stand-in for the host: an installed plug-in, whose resources are those on its class path.
package com.atlassian.plugin;

import java.net.URL;

public class Plugin {

	private final ClassLoader loader;

	public Plugin(ClassLoader loader) {
		this.loader = loader;
	}

	/**
	 * The plug-in's resource of that name (a path from the root of its jar), or null.
	 */
	public URL getResource(String name) {
		return loader.getResource(name.startsWith("/") ? name.substring(1) : name);
	}
}
