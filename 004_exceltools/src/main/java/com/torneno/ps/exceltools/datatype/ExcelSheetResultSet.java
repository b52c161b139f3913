package com.torneno.ps.exceltools.datatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads the fields directly and does not call getResult. An unset result
 * therefore stays null when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExcelSheetResultSet", namespace = "urn:com:appian:ps:excel:types", propOrder = { "success", "error",
		"result" })
public class ExcelSheetResultSet {

	// With required and nillable set, success and error always appear in the XML. They are written
	// as nil when unset, so a consumer can tell an unset value from a missing element.
	@XmlElement(required = true, type = java.lang.Boolean.class, nillable = true)
	protected Boolean success;

	@XmlElement(required = true, nillable = true)
	protected String error;

	// There is no setter, so callers fill this list through getResult.
	protected List<ExcelRow> result;

	/**
	 * Gets the value of the success property.
	 * 
	 * @return possible object is {@link java.lang.Boolean }
	 * 
	 */
	public Boolean isSuccess() {
		return success;
	}

	/**
	 * Sets the value of the success property.
	 * 
	 * @param value
	 *            allowed object is {@link java.lang.Boolean }
	 * 
	 */
	public void setSuccess(Boolean value) {
		this.success = value;
	}

	/**
	 * Gets the value of the error property.
	 * 
	 * @return possible object is {@link java.lang.String }
	 * 
	 */
	public String getError() {
		return error;
	}

	/**
	 * Sets the value of the error property.
	 * 
	 * @param value
	 *            allowed object is {@link java.lang.String }
	 * 
	 */
	public void setError(String value) {
		this.error = value;
	}

	/**
	 * Gets the value of the result property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the result property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResult().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ExcelRow
	 * }
	 * 
	 * 
	 */
	public List<ExcelRow> getResult() {
		// The list is created on first access so callers can add rows without a null check. Later
		// calls return the same instance.
		if (result == null) {
			result = new ArrayList<ExcelRow>();
		}
		return this.result;
	}

}
