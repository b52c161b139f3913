/*
 * Expression function that lists rules and constants having at least a given number of versions,
 * formatted as CSV rows or as bracketed labelled text. The public entry point stores its inputs in
 * instance fields, resolves the type keyword to a filter code, then scans every rule-type child of
 * the system rules root and formats the matching items. The scan and the formatter read
 * minimumVersions and isCsv from those fields, so the fields must be set before
 * countRulesAndConstantsVersions runs.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class RulesAndConstantsVersionsCounter {

  private static final Logger LOG = Logger.getLogger(RulesAndConstantsVersionsCounter.class);
  
  /**
   * Stored version counts leave out the base version, so the threshold is lowered by one and the
   * reported total is raised by one.
   */
  private final int CURRENT_VERSION_OFFSET = 1; // When counting versions, one needs to account for the base version.
  
  /**
   * These fields carry a single call's inputs and result and are overwritten on every call to the
   * public function.
   */
  private Long minimumVersions;
  private Long filter;
  private String[] searchResult;
  private Boolean isCsv;

  /**
   * Maps the lowercase type keyword to a filter code; the -1 code for "all" matches the checks in
   * both branches of the scan.
   */
  public static final Map<String, Long> OBJECT_TYPE_TO_COUNT_ITS_VERSIONS = new HashMap<String, Long>() {
    public static final long serialVersionUID = 1L;
    {
      put("constant", 1L);
      put("rule", 2L);
      put("all", -1L);
    }
  };

  @Function
  public String[] getContentObjectsWithNumOfVersions(ContentService cs, 
      @Parameter(required = true) Long minVersions,
      @Parameter(required = true) String type,
      @Parameter(required = true) Boolean isCsv
      ) {
    
    minimumVersions = minVersions;
    
    // Unknown keywords fall back to the constant filter, so "Rule" selects rules but "rules"
    // selects constants only; type must be non-null because toLowerCase is called on it.
    filter = (OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get(type.toLowerCase()) != null)? 
        OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get(type.toLowerCase()) : OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get("constant");
    
    this.isCsv = isCsv;
    // minVersions is narrowed to an int for the scan, while the Long field keeps the original
    // value for the empty-result message.
    searchResult = countRulesAndConstantsVersions(cs, filter, minimumVersions.intValue());
    return searchResult;
  }
  
  private String[] countRulesAndConstantsVersions(ContentService cs, long objectTypeToAnalyze, int minVersion) {
    
    // Rules and constants are searched under the container that this fixed UUID resolves to.
    Long containerId_ = cs.getIdByUuid("SYSTEM_RULES_ROOT");
    ArrayList<String> rulesOrConstantsList = new ArrayList<String>();
    
    try {
      Content[] contents = (Content[]) cs.getAllChildrenPaging(
          containerId_,
          ContentFilter.RULES,
          0,
          0,
          -1,
          ContentConstants.COLUMN_NAME,
          Constants.SORT_ORDER_DESCENDING
          ).getResults();
      
      for (Content content: contents) {
        
        // With minVersion 3, an item whose stored count is 2 passes, since 2 >= 3 - 1, and is then
        // reported with 3 total versions.
        if ( content.getNumberOfVersions() >= (minVersion-CURRENT_VERSION_OFFSET)) {
          
          if (content instanceof FreeformRule) {
            
            // The primitive filter is compared with unboxed map values, so the comparison is by
            // value, not by reference.
            if ((objectTypeToAnalyze == OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get("all")) || (objectTypeToAnalyze == OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get("rule"))) {
              FreeformRule rule = (FreeformRule) content;
              String contentDetails = formatRuleOrConstantDetails(rule.getDisplayName(), rule.getUuid(), (rule.getNumberOfVersions()+CURRENT_VERSION_OFFSET), rule.getCreatedTimestamp(), rule.getParentName(), isCsv);
              rulesOrConstantsList.add(contentDetails);
            }
            
          } else if (content instanceof Constant) {
            
            if ((objectTypeToAnalyze == OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get("all")) || (objectTypeToAnalyze == OBJECT_TYPE_TO_COUNT_ITS_VERSIONS.get("constant"))) {
              Constant constant = (Constant) content;
              String contentDetails = formatRuleOrConstantDetails(constant.getDisplayName(), constant.getUuid(), (constant.getNumberOfVersions()+CURRENT_VERSION_OFFSET), constant.getCreatedTimestamp(), constant.getParentName(), isCsv);
              rulesOrConstantsList.add(contentDetails);
            }
            
          }
        }
      }
    } catch (InvalidContentException ice) {
      // Content and type-mask failures are logged only when debug logging is on, and the method
      // then goes on with whatever was collected before the failure.
      if (LOG.isDebugEnabled()) {
        LOG.error(ice);
      }
    } catch (InvalidTypeMaskException itme) {
      if (LOG.isDebugEnabled()) {
        LOG.error(itme);
      }
    }
    
    // An empty list becomes a single-element array holding a message, so callers always receive at
    // least one string.
    if (rulesOrConstantsList.isEmpty()) {
      return new String[] {"No constants with more than " + minimumVersions + " versions were found"};
    }
    
    return rulesOrConstantsList.toArray(new String[0]);
    
    
  }

  /**
   * Builds one output line: CSV mode joins the five values with commas and no quoting, and the
   * other mode labels each value inside square brackets.
   */
  private String formatRuleOrConstantDetails(String displayName, String uuid, long numOfVersions, Timestamp creationTimestamp, String parentName, Boolean isCsv) {
    StringBuilder formattedRuleOrConstantDetails = new StringBuilder();
    // The creation time uses the JVM default locale's short date and time style, so the text
    // differs between locales.
    String createdOn = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(creationTimestamp);
    
    if (isCsv) {
      formattedRuleOrConstantDetails.append(displayName + "," + uuid + "," + numOfVersions + "," + createdOn + "," + parentName);      
    } else {
      formattedRuleOrConstantDetails.append("[Name: " + displayName);
      formattedRuleOrConstantDetails.append(",UUID: " + uuid);
      formattedRuleOrConstantDetails.append(",Total versions: " + numOfVersions);
      formattedRuleOrConstantDetails.append(",Created On: " + createdOn);
      formattedRuleOrConstantDetails.append(",Location: " + parentName);
      formattedRuleOrConstantDetails.append("]");
    }
    
    return formattedRuleOrConstantDetails.toString();
    
  }
  
}
