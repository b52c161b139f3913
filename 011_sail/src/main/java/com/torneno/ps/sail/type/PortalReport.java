/*
 * A JAXB bean holding a report's name and description; with PROPERTY access the getters carry the
 * bindings, and propOrder writes name before description in the given namespace.
 */
package com.torneno.ps.sail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name and description of the report a grid subset was read from.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "PortalReport", propOrder = {  
  "name", "description"
}, namespace = "http://types.torneno.com/ps")
public class PortalReport
{
  private String name;
  private String description;

  // The binding sits on the getter, not the field, because of PROPERTY access.
  @XmlElement
  public String getName() {
    return name;
  }

  @XmlElement
  public String getDescription() {
    return description;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
