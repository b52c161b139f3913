/*
 * Holds what an export needs: field names, column labels, an Excel data subset and an optional
 * filename. JAXB binds the fields directly as elements named by the FIELD_ constants, under the
 * ExportableDataSubset type in the Excel types namespace. Constructors and the setter that accept
 * a plain DataSubset cast it to ExcelDataSubset, so callers must pass that subclass or a
 * ClassCastException is thrown. The filename is left null by the constructors that do not take
 * one.
 */
package com.torneno.ps.exceltools.datatype;

import com.torneno.suiteapi.common.paging.DataSubset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "urn:com:appian:ps:excel:types", name = "ExportableDataSubset")
public class ExportableDataSubset {

	public final static String NAMESPACE = "urn:com:appian:ps:excel:types";
	public final static String LOCAL_PART = "ExportableDataSubset";
	/**
	 * QNAME joins NAMESPACE and LOCAL_PART, so it matches the XmlType declared on the class.
	 */
	public final static QName QNAME = new QName(NAMESPACE, LOCAL_PART);

	public final static String FIELD_FIELDNAMES = "fieldNames";
	public final static String FIELD_FIELDLABELS = "fieldLabels";
	public final static String FIELD_DATASUBSET = "datasubset";
	public final static String FIELD_FILENAME = "filename";

	@XmlElement(name = FIELD_FIELDNAMES)
	private String[] fieldNames;
	@XmlElement(name = ExportableDataSubset.FIELD_FIELDLABELS)
	private String[] fieldLabels;
	@XmlElement(name = ExportableDataSubset.FIELD_DATASUBSET)
	private ExcelDataSubset datasubset;
	@XmlElement(name = ExportableDataSubset.FIELD_FILENAME)
	private String filename;

	public ExportableDataSubset(String[] fieldNames, String[] fieldLabels, ExcelDataSubset datasubset, String filename) {
		super();
		this.fieldNames = fieldNames;
		this.fieldLabels = fieldLabels;
		this.datasubset = datasubset;
		this.filename = filename;
	}

	/**
	 * JAXB needs a no-argument constructor to create instances while unmarshalling; all fields
	 * stay null until set.
	 */
	public ExportableDataSubset() {
		super();
	}

	public ExportableDataSubset(String[] fieldNames, String[] fieldLabels, DataSubset datasubset) {
		super();
		this.fieldNames = fieldNames;
		this.fieldLabels = fieldLabels;
		this.datasubset = (ExcelDataSubset) datasubset;
	}

	/**
	 * With no separate labels, the field names array is reused as the labels, so the column
	 * headings equal the field names.
	 */
	public ExportableDataSubset(String[] fieldNames, DataSubset datasubset, String filename) {
		super();
		this.fieldNames = fieldNames;
		this.fieldLabels = fieldNames;
		this.datasubset = (ExcelDataSubset) datasubset;
		this.filename = filename;
	}

	public ExportableDataSubset(String[] fieldNames, DataSubset datasubset) {
		super();
		this.fieldNames = fieldNames;
		this.fieldLabels = fieldNames;
		this.datasubset = (ExcelDataSubset) datasubset;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldLabels() {
		return fieldLabels;
	}

	public void setFieldLabels(String[] fieldLabels) {
		this.fieldLabels = fieldLabels;
	}

	/**
	 * Returns the stored ExcelDataSubset as its DataSubset parent type.
	 */
	public DataSubset getDataSubset() {
		return datasubset;
	}

	/**
	 * Despite its name, this replaces the whole data subset and applies the same cast as the
	 * constructors.
	 */
	public void setData(DataSubset datasubset) {
		this.datasubset = (ExcelDataSubset) datasubset;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return this.filename;
	}

	@Override
	public String toString() {
		return "ExportableDataSubset [filename: " + filename + ", fieldNames: " + fieldNames + ", fieldLabels: "
				+ fieldLabels + ", DataSubset: " + datasubset + "]";
	}

}
