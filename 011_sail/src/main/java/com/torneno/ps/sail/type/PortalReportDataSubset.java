/*
 * Packages one page of grid data for serialization: the inherited paging fields plus per-column
 * cell lists, row identifiers, the report's name and description, and column definitions, in the
 * propOrder shown. The paging constructor copies start index, batch size and sort from the
 * PagingInfo. It passes total count, data and identifiers to the parent, while report and columns
 * are kept in this class's own fields.
 */
package com.torneno.ps.sail.type;

import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DataSubset type wrapping portal report data and column definitions.
 */
@XmlType(name = "PortalReportDataSubset", propOrder = { "startIndex", "batchSize", "sort",
    "totalCount", "data", "identifiers", "report", "columns"}, namespace = "http://types.torneno.com/ps")
public class PortalReportDataSubset extends DataSubset<PortalReportColumnData, Long> 
{   
  private List<PortalReportColumnData> data;
  private List<Long> identifiers;
  private PortalReport report;
  private List<PortalReportColumn> columns;
  
  // No-argument constructor, which JAXB binding needs to create instances.
  public PortalReportDataSubset() 
  {
  }

  public PortalReportDataSubset(PagingInfo pagingInfo, int totalCount, List<PortalReportColumnData> data, List<Long> identifiers, PortalReport report, List<PortalReportColumn> columns)
  {
    // pagingInfo must be non-null; its start index is passed as given, which from
    // getPortalReportDataSubset is the one-based value.
    super(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(), totalCount, data, identifiers);
    this.report = report;
    this.columns = columns;
  }

  @XmlElement
  public List<PortalReportColumnData> getData() {
    return data;
  }

  @XmlElement
  public List<Long> getIdentifiers() {
    return identifiers;
  }

  @XmlElement
  public PortalReport getReport() {
    return report;
  }

  @XmlElement
  public List<PortalReportColumn> getColumns() {
	  return columns;
  }
  
  // The setters are protected, so code outside this package and its subclasses cannot change these
  // fields after construction.
  protected void setData(List<PortalReportColumnData> data) {
    this.data = data;
  }

  protected void setIdentifiers(List<Long> identifiers) {
    this.identifiers = identifiers;
  }

  protected void setReport(PortalReport report) {
    this.report = report;
  }
   
  protected void setColumns(List<PortalReportColumn> columns) {
    this.columns = columns;
  }
}
