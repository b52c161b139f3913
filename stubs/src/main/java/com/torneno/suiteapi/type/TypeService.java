// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

/** The host's data type service. Members are added by the parts that call them. */
public interface TypeService {

	/** Id of the data type {namespace}name. */
	Long getTypeIdByQualifiedName(QName qualifiedName) throws InvalidTypeException;

	/** The fields of the data type, in order: name and type id each (no value). */
	NamedTypedValue[] getInstanceProperties(Long typeId) throws InvalidTypeException;

	/** The data type's design-time properties (its id and qualified name). */
	DatatypeProperties getDatatypeProperties(Long typeId) throws InvalidTypeException;
}
