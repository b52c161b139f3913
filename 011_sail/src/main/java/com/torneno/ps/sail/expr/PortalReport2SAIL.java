/*
 * Exposes process reports to expression callers, either as chart data or as a paged grid subset.
 * Both public functions load a report and pass it through getReportDataWithContext, which sets the
 * report's context objects and merges caller filters into its base filters. They then fetch one
 * result page with typed values. getChartReport turns each result row into a chart series, while
 * getPortalReportDataSubset turns the visible columns into column definitions, column-major cell
 * lists and row ids. Result rows are maps keyed "c" plus a column's local id for values, "dp" plus
 * the local id for drilldowns, and "id" for the row identifier.
 */
package com.torneno.ps.sail.expr;

import com.torneno.ps.sail.type.PortalReport;
import com.torneno.ps.sail.type.PortalReportCell;
import com.torneno.ps.sail.type.PortalReportColumn;
import com.torneno.ps.sail.type.PortalReportColumnData;
import com.torneno.ps.sail.type.PortalReportDataSubset;
import com.torneno.ps.sail.type.PortalReportFilter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.exceptions.ExpressionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.process.exceptions.ReportComplexityException;
import com.torneno.suiteapi.process.exceptions.ReportSizeException;
import com.torneno.suiteapi.process.exceptions.UnsupportedReportSpecificationException;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tools.cdth.CDTHelper;
import com.torneno.tools.cdth.CDTHelperUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Unchecked warnings are suppressed for the raw HashMap casts of result rows; apart from the
 * shared logger the class holds no state, so each call works only on its arguments.
 */
@SuppressWarnings("unchecked")
@AppianScriptingFunctionsCategory
public class PortalReport2SAIL
{
  private static final Logger LOG = Logger.getLogger(PortalReport2SAIL.class);

  /**
   * Loads the report, applies context and filters, fetches one page and picks the chart type from
   * the report's display type. No paging is applied here, so the page uses whatever start index
   * and batch size the stored report data already carries.
   */
  @Function
  public TypedValue executePortalReportForSail(ServiceContext sc, ProcessAnalyticsService pas, TypeService ts, 
      @Parameter @DocumentDataType Long reportId, 
      @Parameter(required=false) Long[] contextIds, 
      @Parameter(required=false) PortalReportFilter[] filters) 
          throws PrivilegeException, UnsupportedReportSpecificationException, ReportComplexityException, ReportSizeException, ExpressionException
  {    
    final ProcessReport processReport = pas.getProcessReport(reportId);
    final ReportData reportData = getReportDataWithContext(sc, processReport, contextIds, filters);
    // Must run after getReportDataWithContext, because the page query reads the context and base
    // filters just set on reportData.
    final ReportResultPage rp = pas.getReportPageWithTypedValues(reportData);
    
    // display type 2 is rendered as a pie chart, everything else as a stacked bar chart
    switch (processReport.getDisplay().getDisplayType())
    {   
    case 2:
      return getChartReport(ts, processReport, reportData, rp, "PieChart");
    default:
      return getChartReport(ts, processReport, reportData, rp, "StackedBarChart");
    }
  }

  /**
   * Builds a chart value of the named type with one series per result row. Within a row, each
   * shown column formatted as "string" sets the series label, so with several such columns the
   * last one wins. Each shown "number" column appends one data point, in column order.
   */
  public TypedValue getChartReport(
      TypeService ts, 
      ProcessReport processReport, 
      ReportData reportData,
      ReportResultPage rp,
      String typeName)
  {
    // The chart type is resolved by name in a fixed namespace, so typeName must name a type that
    // exists there.
    final CDTHelper chart = CDTHelperUtils.fromQualifiedName(ts,"http://www.appian.com/ae/types/2009",typeName);

    chart.setValue("label", processReport.getDisplay().getName());
    chart.setValue("instructions", processReport.getDisplay().getDescription());
    // The display's legend flag decides whether data labels are shown.
    chart.setValue("showDataLabels", processReport.getDisplay().getShowLegend());

    for (HashMap map : (HashMap[]) rp.getResults())
    {
      // A fresh series is created for each row, so points from different rows never mix.
      final CDTHelper series = CDTHelperUtils.fromQualifiedName(ts,"http://www.appian.com/ae/types/2009","StackedBarChartSeries");

      for(Column column : reportData.getColumns())
      {
        // Hidden columns contribute neither a label nor a data point.
        if (!column.getShow()) continue;
        if (column.getFormatToken().equals("string"))
        {
          // Values are read from key "c" plus the local id; for example, local id 3 reads "c3".
          series.setValue("label", ((TypedValue)map.get("c" + column.getLocalId())).getValue());
        }
        else if (column.getFormatToken().equals("number"))
        {
          Object valObj = ((TypedValue)map.get("c" + column.getLocalId())).getValue();
          // Normalizes the number to a Double: null becomes 0.0, a Long such as 42 becomes 42.0,
          // and a Double passes through. Any other type leaves value null, which is still added.
          Double value = null;
          if (valObj == null)
            value = 0D;
          else if (valObj instanceof Long)
            value = ((Long)valObj).doubleValue();
          else if (valObj instanceof Double)
            value = (Double)valObj;
          series.addValue("data", value);
        }
      }
      // Series are added in result order, so the chart keeps the report's row order.
      chart.addValue("series", series);
    }
    return chart.toTypedValue();
  }

  /**
   * Returns one page of the report as a grid subset, or null when the report cannot be loaded.
   * When paging is given, it overrides the report's own start, batch size and sort before the
   * query. Without it, the report's defaults are echoed back in the returned paging info.
   */
  @Function
  public PortalReportDataSubset getPortalReportDataSubset(
      ServiceContext sc, 
      ProcessAnalyticsService pas, 
      TypeService ts,
      @Parameter @DocumentDataType Long reportId, 
      @Parameter(required=false) PagingInfo pagingInfo, 
      @Parameter(required=false) Long[] contextIds, 
      @Parameter(required=false) PortalReportFilter[] filters) 
          throws PrivilegeException, UnsupportedReportSpecificationException, ReportComplexityException, ReportSizeException, ExpressionException
  {
    ProcessReport processReport = null;
    try
    { 
      processReport = pas.getProcessReport(reportId);
    }
    catch (Exception e)
    {
      LOG.warn("Unable to find report with report id: " + reportId); 
      // Any exception while loading is logged and turned into a null result instead of being
      // thrown.
      return null;
    }

    final ReportData reportData = getReportDataWithContext(sc, processReport, contextIds, filters);

    // process paging info to reportData
    if (pagingInfo != null)
    {
      // convert start index from 1 base to 0 base
      reportData.setStartIndex(pagingInfo.getStartIndex() - 1);
      reportData.setBatchSize(pagingInfo.getBatchSize());
      // Each sort entry overwrites the previous one, so only the last entry takes effect. Its
      // field must be a numeric column local id, or parseInt throws NumberFormatException.
      for (SortInfo sortInfo: pagingInfo.getSort())
      {
        reportData.setSortColumnLocalId(Integer.parseInt(sortInfo.getField()));
        reportData.setSortOrder(sortInfo.isAscending() ? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING);
      }
    } else {
      // provide default paging info if not passed in
      pagingInfo = new PagingInfo(reportData.getStartIndex() + 1, reportData.getBatchSize());
    }

    // The query must follow the paging step so that start, batch size and sort apply to this page.
    final ReportResultPage rp = pas.getReportPageWithTypedValues(reportData);

    PortalReport pReport = new PortalReport();
    List<PortalReportColumn> columnList = new ArrayList<PortalReportColumn>();
    List<PortalReportColumnData> dataList = new ArrayList<PortalReportColumnData>();
    List<Long> identifierList = new ArrayList<Long>();
    pReport.setName(processReport.getDisplay().getName());
    pReport.setDescription(processReport.getDisplay().getDescription());
    // Creates one column definition and one empty cell list per shown column. Both lists stay
    // index-aligned, so position j in each refers to the same column.
    for(Column column : reportData.getColumns())
    {
      if (!column.getShow()) continue;
      PortalReportColumn pColumn = new PortalReportColumn();
      pColumn.setLabel(StringEscapeUtils.unescapeHtml(column.getName()));
      // The field holds the local id as text; it rebuilds the row keys below and is also the form
      // parseInt expects for sort fields.
      pColumn.setField(column.getLocalId().toString());
      // Number columns align right and all other formats align left.
      pColumn.setAlignment((column.getFormatToken().equals("number")) ? "RIGHT" : "LEFT");
      columnList.add(pColumn);
      dataList.add(new PortalReportColumnData());
    }

    // Data is filled column-major: each row appends one cell to every column's list while its "id"
    // value is collected in parallel. With 10 rows and 3 shown columns, each of the 3 lists ends
    // with 10 cells and 10 ids are collected.
    for (HashMap map : (HashMap[]) rp.getResults())
    {
      //populate identifierList
      identifierList.add((Long) ((TypedValue) map.get("id")).getValue());
      
      for (int j=0; j<columnList.size(); j++)
      {
        PortalReportColumn pColumn = columnList.get(j);
        PortalReportColumnData pData = dataList.get(j);
        PortalReportCell cell = new PortalReportCell();
        // Value and drilldown come from "c" and "dp" plus the field, for example "c3" and "dp3"; a
        // missing drilldown key just leaves the drilldown null.
        cell.setValue((TypedValue) map.get("c" + pColumn.getField()));
        cell.setDrilldown((TypedValue) map.get("dp" + pColumn.getField()));
        pData.addCell(cell);       
      }
    }

    // The total count is the page's available item count narrowed to int.
    return new PortalReportDataSubset(pagingInfo, (int) rp.getAvailableItems(), dataList, identifierList, pReport, columnList);
  }

  /**
   * Sets the context and base filters on the report's data object and returns that same object, so
   * the caller queries with both applied. For the user-resolved context types, the current user
   * becomes the single context and contextIds are ignored. Otherwise each id becomes one context
   * object, and null or empty ids leave the stored context unchanged.
   */
  public ReportData getReportDataWithContext(ServiceContext sc, ProcessReport processReport, Long[] contextIds, PortalReportFilter[] filters)
  {
    final ReportData reportData = processReport.getData();
    int contextType = reportData.getContextType();

    switch (contextType) 
    {
    // context types that are resolved against the current user
    case 7:
    case 8:
    case 10:
      // The calling service context's identity names the user, which is stored as a string id
      // rather than a numeric id.
      String username = sc.getIdentity().getIdentity();

      LocalObject userContext = new LocalObject();
      userContext.setType(ObjectTypeMapping.TYPE_USER);
      userContext.setStringId(username);
      reportData.setContext(new LocalObject[] { userContext });
      break;
    default:
      // Null or empty ids skip this block, keeping whatever context the report already held.
      if (contextIds != null && contextIds.length > 0)
      {
        LocalObject[] contexts = new LocalObject[contextIds.length];
        for (int i=0; i<contextIds.length; i++)
        {
          contexts[i] = new LocalObject();
          switch (contextType) 
          {
          case 1:
            contexts[i].setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
            break;
          case 4:
            contexts[i].setType(ObjectTypeMapping.TYPE_BPM_PROCESS);
            break;
          default:
            // Unsupported types are only logged; the object still gets its id below but no type.
            LOG.warn("Report context type " + contextType + " not supported");
          }
          contexts[i].setId(contextIds[i]);
        }
        reportData.setContext(contexts);
      }
      break;
    }
    Filter[] baseFilters = getReportFilter(reportData, filters);
    reportData.setBaseFilters(baseFilters);

    return reportData;
  }
  
  /**
   * Appends one column filter per caller filter to the report's existing base filters, and returns
   * the stored array unchanged when no filters are given. The field must parse as an integer
   * column local id and the operator must exactly name a ComparisonType constant, or parsing
   * throws.
   */
  private Filter[] getReportFilter(ReportData reportData, PortalReportFilter[] filters)
  {  
    // add criteria that was defined by this function
    Filter[] baseFilters = reportData.getBaseFilters();  
    if (filters == null || filters.length == 0)
    {
      return baseFilters;
    } else {
   
      // Copies the base filters into a growable list, because Arrays.asList alone is fixed-size;
      // null base filters start an empty list.
      List<Filter> filterList = baseFilters == null ? new ArrayList<Filter>() : new ArrayList<Filter>(Arrays.asList(baseFilters));
      for (PortalReportFilter filter : filters)
      {
        Integer columnLocalId = Integer.parseInt(filter.getField());
        NamedTypedValue ntv = new NamedTypedValue(filter.getValue());
        SimpleColumnFilter baseFilter = new SimpleColumnFilter(columnLocalId, SimpleColumnFilter.ComparisonType.valueOf(filter.getOperator()), ntv, true);
        filterList.add(baseFilter);
      }
      // For example, two stored filters plus one caller filter give an array of three, with the
      // stored ones first.
      return filterList.toArray(new Filter[filterList.size()]);
    }
  }
 
}
