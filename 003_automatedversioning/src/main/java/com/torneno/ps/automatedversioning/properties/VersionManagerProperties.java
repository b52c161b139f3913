/*
 * Keeps the tool's settings in one static Properties table that every caller shares. The static
 * initializer fills it from the properties file when the class is first used.
 * loadPropertiesFromCommandLine then overwrites any key whose matching option was given. Each
 * ScriptProperty pairs a table key with the command-line option that feeds it. setLocalTrunk must
 * run after the repository path and version control type are set, because it extends that path and
 * may end the process.
 */
package com.torneno.ps.automatedversioning.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Settings are read once, at class load, from version-manager.properties in the working directory,
 * then command-line options may overwrite them. Setters change only the in-memory values. The typed
 * getters below and getProperty read the same keys (e.g. localRepoPath, repoUrl, packagePath).
 */
public class VersionManagerProperties {
  private static Logger LOG = Logger.getLogger(VersionManagerProperties.class);
  
  /**
   * All static methods read and write this one table; reset swaps in an empty one, which discards
   * what was loaded at class load.
   */
  private static Properties properties = new Properties();
  
  /**
   * The first argument is the key stored in the table and the second is the option name looked up
   * on the CommandLine; declaration order sets the order of both command-line loading and
   * propertiesToString output.
   */
  public enum ScriptProperty{
    // Version Control Information
    VC_USERNAME("vcUsername", "vc_username"),
    VC_PASSWORD("vcPassword", "vc_password"),
    COMMIT_MESSAGE("commitMessage", "commit_message"),
    ACTION("action", "action"),

    // File Information
    APPLICATION_PATH("applicationPath", "application_path"),
    ADMIN_CONSOLE_PATH("adminConsolePath", "admin_console_path"),
    DDL_PATH("ddlPath", "ddl_path"),

    // DDL Information
    DDL_DS("ddlDs", "ddl_ds"),

    // Application Information
    APPLICATION_UUID("uuid", "uuid"),
    APPLICATION_NAME("applicationName", "application_name"),

    // Hash Information
    START_HASH("startHash", "start_hash"),
    END_HASH("endHash", "end_hash"),
    
    PACKAGE_PATH("packagePath", "package_path"),

    // Version Control Information
    VERSION_CONTROL_TYPE("versionControlType", "version_control_type"),
    REPO_URL("repoUrl", "repo_url"),
    LOCAL_REPO_PATH("localRepoPath", "local_repo_path"),
    BRANCH_NAME("branchName", "branch_name"),

    // Appian Information
    APPIAN_OBJECTS_REPO_PATH("appianObjectsRepoPath", "appian_objects_repo_path"),

    NO_UPDATE("noUpdate", "no_update");
    
    private final String propertyName;
    private final String optionName;

    private ScriptProperty(String propertyName, String optionName){
      this.propertyName = propertyName;
      this.optionName = optionName;
    }
    
    public String getPropertyName(){
      return propertyName;
    }
    
    public String getOptionName(){
      return optionName;
    }
  }

  static {
    VersionManagerProperties.loadProperties("version-manager.properties");
  } 

  /**
   * A missing or unreadable file is only logged, so the table keeps whatever it already held and
   * unset keys later read as null. Loaded keys are merged in, replacing same-named entries.
   */
  protected static void loadProperties(String propertiesFile){
    try (InputStream input = new FileInputStream(propertiesFile)){
      properties.load(input);
    }
    catch (FileNotFoundException e) {
      LOG.error(e);
    } 
    catch (IOException e) {
      LOG.error(e);
    }
  }
  
  /**
   * Options that are absent leave file values untouched; for example, if only an option named
   * repo_url is given, repoUrl takes its value while localRepoPath keeps the file's value. Options
   * not listed in ScriptProperty are never copied.
   */
  public static void loadPropertiesFromCommandLine(CommandLine cl) {
    for(ScriptProperty property : ScriptProperty.values()) {
      if(cl.hasOption(property.getOptionName())) {
        properties.setProperty(property.getPropertyName(), cl.getOptionValue(property.getOptionName()));
      }
    }
  }
  
  /**
   * Unlike the typed getters, this trims surrounding whitespace; it returns null when the key is
   * unset.
   */
  public static String getProperty(String name) {
    if(properties.getProperty(name) != null) {
        return properties.getProperty(name).trim();
    }
    
    return null;
  }
  
  public static void setProperty(ScriptProperty property, String value) {
    // Properties is a Hashtable, so a null value makes put throw a NullPointerException.
    properties.put(property.getPropertyName(), value);
  }

  public static boolean hasProperty(String propertyName) {
    return properties.containsKey(propertyName);
  }
  
  /**
   * Only ScriptProperty keys are listed, so svnTrunk and any other file keys never appear.
   */
  public static String propertiesToString() {
    StringBuilder sb = new StringBuilder("VersionManagerProperties:\n");
    for(ScriptProperty property : ScriptProperty.values()) {
      sb.append("[");
      sb.append(property.getPropertyName()).append(":");
      if(properties.containsKey(property.getPropertyName())) {
        //redact password
        if(property.getPropertyName().equals(ScriptProperty.VC_PASSWORD.getPropertyName())) {
          sb.append("***");
        } else {
          sb.append(properties.get(property.getPropertyName()));
        }
      } else {
        sb.append("value not provided");
      }
      sb.append("],\n");
    }
    
    return sb.toString();
  }
  
  public static String getRepoPath() {
    return properties.getProperty("localRepoPath");
  }

  public static String getRepoUrl() {
    return properties.getProperty("repoUrl");
  }

  public static String getVersionType() {
    // Throws a NullPointerException if versionControlType was never set; lowercasing lets a value
    // such as SVN still satisfy isSvn.
    return properties.getProperty("versionControlType").toLowerCase();
  }

  public static String getPackagePath() {
    String packagePath = properties.getProperty("packagePath");
    // A missing or blank path becomes an empty string, so callers can concatenate it without a
    // null check.
    return StringUtils.isBlank(packagePath) ? "" : packagePath;
  }

  public static String getBranchName() {
    return properties.getProperty("branchName");
  }

  public static void setRepoPath(String path) {
    properties.setProperty("localRepoPath", path);
  }

  public static void setRepoUrl(String url) {
    properties.setProperty("repoUrl", url);
  }

  public static void setVersionType(String type) {
    properties.setProperty("versionControlType", type);
  }

  public static void setPackagePath(String path) {
    properties.setProperty("packagePath", path);
  }

  public static String getTrunkName() {
    return properties.getProperty("svnTrunk");
  }

  public static void setTrunkName(String svnTrunk) {
    properties.setProperty("svnTrunk", svnTrunk);
  }

  public static void setLocalTrunk() {
    if(isSvn()) {
      // Example: localRepoPath /work/repo with no svnTrunk becomes /work/repo/trunk on a system
      // whose separator is /. A second call would append the trunk name again.
      final String trunkName = StringUtils.isBlank(getTrunkName()) ? "trunk" : getTrunkName();
      setRepoPath(getRepoPath() + File.separator + trunkName);

      if(!new File(getRepoPath()).exists()) {
        LOG.error("The trunk name provided does not exist in the repo. Exiting.");
        // The JVM exits here, so the caller never regains control when the trunk folder is absent.
        System.exit(1);
      }
    }

  }

  public static boolean isSvn() {
    if(getVersionType().equals("svn")) {
      return true;
    }
    return false;
  }

  public static void setBranchName(String branchName) {
    properties.setProperty("branchName", branchName);
  }

  public static int size() {
    return properties.size();
  } 

  public static void reset() {
    properties = new Properties();
  }
}
