// Stand-in for the host's data type helper library (the real one cannot be had here); written from the callers.
package com.torneno.tools.cdth;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

public final class CDTHelperUtils {
	private CDTHelperUtils() {
	}

	/** An empty value of the data type {namespace}name, which the type service must know. */
	public static CDTHelper fromQualifiedName(TypeService ts, String namespace, String name) {
		try {
			Long typeId = ts.getTypeIdByQualifiedName(new QName(namespace, name));
			return new CDTHelper(typeId, ts.getInstanceProperties(typeId));
		} catch (InvalidTypeException e) {
			throw new IllegalArgumentException("No data type {" + namespace + "}" + name, e);
		}
	}
}
