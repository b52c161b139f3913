/*
 * A JAXB-bound row of cell texts, marshalled field by field as a values list.
 */
package com.torneno.ps.exceltools.datatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One row of an ExcelSheetResultSet: the texts of its cells, as {values[]}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExcelRow", namespace = "urn:com:appian:ps:excel:types", propOrder = { "values" })
public class ExcelRow {

	// nillable writes a null entry as a nil element instead of dropping it, so cell positions stay
	// aligned.
	@XmlElement(nillable = true)
	protected List<String> values;

	public List<String> getValues() {
		if (values == null) {
			values = new ArrayList<String>();
		}
		return this.values;
	}
}
