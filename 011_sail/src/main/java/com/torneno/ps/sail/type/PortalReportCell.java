/*
 * Holds one grid cell: the typed value shown and the typed drilldown from the same result row,
 * serialized with value before drilldown.
 */
package com.torneno.ps.sail.type;

import com.torneno.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "PortalReportCell", propOrder = {  
  "value", "drilldown"
}, namespace = "http://types.torneno.com/ps")
public class PortalReportCell
{
  private TypedValue value;
  // Null when the row has no drilldown entry for the column.
  private TypedValue drilldown;

  @XmlElement
  public TypedValue getValue() {
    return value;
  }

  @XmlElement
  public TypedValue getDrilldown() {
	    return drilldown;
  }

  public void setValue(TypedValue value) {
    this.value = value;
  }

  public void setDrilldown(TypedValue drilldown) {
	    this.drilldown = drilldown;
  }
}
