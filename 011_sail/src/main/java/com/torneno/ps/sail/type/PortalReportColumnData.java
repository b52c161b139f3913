/*
 * Collects the cells of one column across rows, in row order. The list starts empty and addCell
 * appends, so its size equals the number of rows added.
 */
package com.torneno.ps.sail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "PortalReportColumnData", propOrder = {  
  "cells"
}, namespace = "http://types.torneno.com/ps")
public class PortalReportColumnData
{
  private List<PortalReportCell> cells = new ArrayList<PortalReportCell>();
  
  @XmlElement
  public List<PortalReportCell> getCells() {
    // Returns the live list, so a caller that adds to it changes this object.
    return cells;
  }

  public void addCell(PortalReportCell cell) {
    cells.add(cell);
  }
}
