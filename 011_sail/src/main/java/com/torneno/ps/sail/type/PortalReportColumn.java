/*
 * Describes one visible report column for the grid. It holds the HTML-unescaped display label, the
 * field, and the alignment. The field is the column's local id as text and keys the row values.
 * The alignment is RIGHT for number columns and LEFT otherwise.
 */
package com.torneno.ps.sail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "PortalReportColumn", propOrder = {  
  "label", "field", "alignment"
}, namespace = "http://types.torneno.com/ps")
public class PortalReportColumn
{
  private String label;
  private String field;
  private String alignment;

  @XmlElement
  public String getLabel() {
    return label;
  }

  @XmlElement
  public String getField() {
	    return field;
  }

  @XmlElement
  public String getAlignment() {
    return alignment;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }

  public void setField(String field) {
	    this.field = field;
  }

  public void setAlignment(String alignment) {
    this.alignment = alignment;
  }
}
