// Stand-in for the host: a value of the host's type system as the plug-ins build it.
package com.torneno.plugins.typetransformer;

/**
 * A primitive, a dictionary (AppianObject) or a list (AppianList), with its type id.
 */
public interface AppianElement {

	Long getTypeId();
}
