/*
 * Holds a separate static Properties table for metrics settings. It is loaded once at class
 * initialization from metrics.properties in the working directory, using Properties.load's default
 * ISO-8859-1 decoding. Any failure logs only its message and leaves the table empty.
 */
package com.torneno.ps.plugins.automatedimport.remote.properties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MetricsProperties {
  private static Logger LOG = Logger.getLogger(MetricsProperties.class);

  private static Properties properties = new Properties();
  /**
   * This must stay declared above the static block so it is already set when loading runs.
   * Changing it later has no effect, because loading happens only once.
   */
  public static String METRICS_PROPERTIES_FILE="metrics.properties";

  public static enum ScriptProperty {
    COLLECT_METRICS("collectMetrics"),
    PIPELINE_USAGE("pipelineUsage");
    
    private final String propertyName;
    
    private ScriptProperty(String property){
      this.propertyName=property;
    }
        
    public String getPropertyName() {
      return propertyName;
    }
  }
  
  static{
    loadProperties(METRICS_PROPERTIES_FILE);
  }
  
  protected static void loadProperties(String propertiesFile)  {
    try (InputStream input = new FileInputStream(propertiesFile)){
      properties.load(input);
    }catch (Exception e) {
      LOG.error("Error: "+ e.getMessage());
    }
  }   
  
  public static String getProperty(ScriptProperty property) {
    // Returns null when the key is missing; otherwise the value comes back trimmed.
    String propertyValue = properties.getProperty(property.getPropertyName());
    if (propertyValue != null) {
      return propertyValue.trim();
    }
    return null;
  } 
  
  public static void setProperty(ScriptProperty property,String value){
    properties.put(property.getPropertyName(),value);
  }  
}
