/*
 * Extends the suite DataSubset paging type with untyped data and identifier lists, so JAXB writes
 * it under the DataSubset root element with child elements in the order startIndex, batchSize,
 * sort, totalCount, data, identifiers.
 */
package com.torneno.ps.exceltools.datatype;

import com.torneno.suiteapi.common.paging.DataSubset;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAX-B wrapping class as pass-through for the Appian Type
 */
@XmlRootElement(namespace = "http://www.appian.com/ae/types/2009", name = "DataSubset")
@XmlType(name = "ExcelDataSubset", namespace = "urn:com:appian:ps:excel:types", propOrder = { "startIndex",
		"batchSize", "sort", "totalCount", "data", "identifiers" })
public class ExcelDataSubset extends DataSubset {

	private List data;
	private List identifiers;

	@XmlElement(type = Object.class, nillable = true, namespace = "")
	public List getData() {
		return data;
	}

	@XmlElement(type = Object.class, nillable = true, namespace = "")
	public List getIdentifiers() {
		return identifiers;
	}

	// The setters are protected, so only subclasses or code in the same package can fill the
	// lists; JAXB reads them through the annotated public getters.
	protected void setData(List data) {
		this.data = data;
	}

	protected void setIdentifiers(List identifiers) {
		this.identifiers = identifiers;
	}

}
