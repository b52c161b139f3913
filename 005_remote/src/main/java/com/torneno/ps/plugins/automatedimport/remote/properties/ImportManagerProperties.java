/*
 * Keeps one process-wide Properties table, filled first from import-manager.properties in the
 * working directory and decoded with ImportUtils.HTTP_CHARSET. loadPropertiesFromCommandLine then
 * overwrites entries for any options given on the command line. ScriptProperty pairs each
 * setting's property key with its option name, so values from the file and from the command line
 * land under the same key. Later writes win over earlier ones, and reset discards everything,
 * including the file's values.
 */
package com.torneno.ps.plugins.automatedimport.remote.properties;

import com.torneno.ps.plugins.automatedimport.remote.ImportUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;

public class ImportManagerProperties {
  private static Logger LOG = Logger.getLogger(ImportManagerProperties.class);
  private static Properties properties = new Properties();

  // set some defaults
  static {
    // A missing or unreadable file is only logged, so class loading still succeeds and the table
    // simply starts empty.
    loadProperties("import-manager.properties");
  }
  
  /**
   * Each constant takes the property key first and the command-line option name second.
   */
  public static enum ScriptProperty {
    //Name of the script property, Name of the command line option    
    AC_CUSTOMIZATION_PATH("acCustomizationPath", "ac_customization_path"),
    ADMIN_CONSOLE_PATH("adminConsolePath", "admin_console_path"), 
    APN_USERNAME("username", "username"), 
    APN_PASSWORD("password", "password"), 
    APPLICATION_PATH("applicationPath", "application_path"),
    DDL_DS("ddlDs", "ddl_ds"),
    DDL_PATH("ddlPath", "ddl_path"), 
    FLYWAY_PATH("flywayPath", "flyway_path"), 
    FORCE_IMPORT("forceImport", "force_import"),
    IMPORT_CUSTOMIZATION_PATH("importCustomizationPath", "import_customization_path"), 
    INSPECT_ONLY("inspectOnly", "inspect_only"),
    PROXY_PORT("proxyPort", "proxy_port"),
    PROXY_URL("proxyUrl", "proxy_url"),
    PROXY_USERNAME("proxyUsername", "proxy_username"),
    PROXY_PASSWORD("proxyPassword", "proxy_password"),
    URL("url", "url"), 
    UUID("uuid", "uuid");
    
    private final String propertyName;
    private final String optionName;
    
    private ScriptProperty(String property, String option){
      this.propertyName=property;
      this.optionName=option;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public String getOptionName(){
      return optionName;
    }
  }

  protected static void loadProperties(String propertiesFile)  {
    try (InputStream input = new FileInputStream(propertiesFile)){
      properties.load(new InputStreamReader(input, ImportUtils.HTTP_CHARSET));
    } catch (FileNotFoundException e) {
      LOG.error(e);
    } catch (IOException e) {
      LOG.error(e);
    }
  }
  
  public static void loadPropertiesFromCommandLine(CommandLine commandLine){
    for(ScriptProperty sp:ScriptProperty.values()){
      
      String optionName=sp.getOptionName();
      if(commandLine.hasOption(optionName)){
        
        String name=sp.getPropertyName();
        
        // INSPECT_ONLY acts as a flag: when the option is present it is stored as "true", whatever
        // value came with it.
        String value= ScriptProperty.INSPECT_ONLY.getPropertyName().equals(name)?
          String.valueOf(true):commandLine.getOptionValue(optionName);
        
        properties.setProperty(name,value);
      }
    }
  }

  public static String getProperty(String propertyName) {
    String propertyValue = properties.getProperty(propertyName);
    // Absent keys give null. Present values are trimmed, so " 8080 " comes back as "8080".
    if (propertyValue != null) {
      return propertyValue.trim();
    }
    return null;
  }
  
  public static void setProperty(ScriptProperty property,String value){
    // The value is stored untrimmed. Because Properties is a Hashtable, a null value throws
    // NullPointerException.
    properties.put(property.getPropertyName(),value);
  }  
  
  public static Set<Object> getAllSubmittedPropertyNames() {
      // This is the table's own key view, not a copy, and it includes file keys that match no
      // ScriptProperty. After reset it still reflects the old table.
      return properties.keySet();
  }
  
  public static HashSet<String> getAllValidPropertyNames(){
    HashSet<String> propertyNames=new HashSet<String>();
    for(ScriptProperty sp:ScriptProperty.values()){
      propertyNames.add(sp.getPropertyName());
    }
    return propertyNames;
  }
  
  public static boolean hasProperty(String propertyName){
    return properties.containsKey(propertyName);        
  }
  
  public static String propertiesToString(){
    StringBuilder sb=new StringBuilder("ImportManagerProperties:");
    sb.append("\n");
    // Entries follow enum order, one per ScriptProperty. Both password keys are masked, and absent
    // keys are marked as not provided.
    for(ScriptProperty sp:ScriptProperty.values()){
      String propertyName=sp.getPropertyName();
      sb.append("[").append(propertyName).append(":");
      if (properties.containsKey(propertyName)){
        if(!propertyName.equals(ScriptProperty.APN_PASSWORD.getPropertyName()) && 
           !propertyName.equals(ScriptProperty.PROXY_PASSWORD.getPropertyName())){
          sb.append(properties.get(propertyName));
        }else{
          sb.append("***");//don't log the password
        }
      }else{
        sb.append("value not provided");
      }
      sb.append("],\n");
    }
    return sb.toString();
  }
  
  public static int size () {
    return properties.size();
  }

  public static void reset () {
      // Installs a new empty table without reloading the file, so getProperty returns null for
      // every key until values are set again.
      properties = new Properties();
  }

}
