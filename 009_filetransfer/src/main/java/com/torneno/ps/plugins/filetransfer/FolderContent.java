/*
 * A JAXB-bound bean carrying two string properties, which it writes and reads as XML elements in
 * the fixed order name, then type. Callers build it with both values, while the no-argument
 * constructor and setters let JAXB fill it when unmarshalling.
 */
package com.torneno.ps.plugins.filetransfer;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * One entry of a remote folder listing: its name and its type ("file", "directory", "link" or
 * "unknown").
 */
@XmlRootElement(namespace = "http://plugins.ps.torneno.com/suite/types/", name = "folderContent")
@XmlType(namespace = "http://plugins.ps.torneno.com/suite/types/", name = FolderContent.LOCAL_PART, propOrder = {
		"name",
		"type"
})
public class FolderContent {

	public static final String NAMESPACE = "urn:torneno:ps:plugins";
	public static final String LOCAL_PART = "FT_FolderContent";
	public static final QName QNAME = new QName(NAMESPACE, LOCAL_PART);

	private String name;
	private String type;

	// JAXB needs this no-argument constructor to create an instance before calling the setters.
	public FolderContent() {
	}

	public FolderContent(String name, String type) {
		this.name = name;
		this.type = type;
	}

	// The annotation sits on the getter, so JAXB maps the property through its accessors and not
	// the field.
	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String val) {
		name = val;
	}

	@XmlElement
	public String getType() {
		return type;
	}

	public void setType(String val) {
		type = val;
	}
}
