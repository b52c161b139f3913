package com.torneno.ps.sail.type;

import com.torneno.suiteapi.type.TypedValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One extra report filter: field is a column local id as text, operator the name of a
 * SimpleColumnFilter.ComparisonType, value the constant the column is compared with.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "PortalReportFilter", propOrder = {  
  "field", "operator", "value"
}, namespace = "http://types.torneno.com/ps")
public class PortalReportFilter
{
  private String field;
  private String operator;
  private TypedValue value;

  @XmlElement
  public String getField() {
    return field;
  }

  @XmlElement
  public String getOperator() {
    return operator;
  }

  @XmlElement
  public TypedValue getValue() {
    return value;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public void setValue(TypedValue value) {
    this.value = value;
  }
}
