// Stand-in for the host: the design-time properties of a data type.
package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

/**
 * Callers only log it.
 */
public class DatatypeProperties {
	private final Long id;
	private final QName qualifiedName;

	public DatatypeProperties(Long id, QName qualifiedName) {
		this.id = id;
		this.qualifiedName = qualifiedName;
	}

	@Override
	public String toString() {
		return "DatatypeProperties[id=" + id + ", qualifiedName=" + qualifiedName + "]";
	}
}
