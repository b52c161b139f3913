package com.torneno.ps.plugins.automatedimport.remote;

import com.torneno.ps.plugins.automatedimport.remote.properties.ImportManagerProperties;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Command-line entry point for a remote deployment. main fills the static fields below once and
 * then hands them to ImportUtils.deploy, so the class holds the state of a single run only.
 */
public class ImportApplication {
    private static Logger LOG = Logger.getLogger(ImportApplication.class);
    
    private static final String REMOTE_SERVLET_URL = "/plugins/servlet/stateless/remotedeploymentautomation";
    
    private static final String helpHeader = "\n" +
        "This utility allows you to deploy applications and associated database changes in Appian with 1 click.\n\n";
    private static final String helpFooter = "\n" +
        "- This tool does NOT execute Impact Analysis after importing the application.\n" +
        "- For deployments to higher environments such as QA or Production, the application must contain all changes.\n" +
        "- When supplying an automated deployment package the parent application and DDL options cannot be used.";

    private static String url;
    private static URL convertedUrl;
    private static String username;
    private static String password;
    private static String uuid;
    private static File applicationZip;
    private static File adminConsoleZip;
    private static File acCustomizationFile; 
    private static File[] ddlSql;
    /**
     * Keys are "flywayDirectory0", "flywayDirectory1", and so on, one per comma-separated
     * flyway_path entry. A HashMap keeps no iteration order, so the index in the key is the only
     * record of input order.
     */
    private static HashMap<String, File[]> flywaySql = new HashMap<String, File[]>();
    private static String[] ddlDatasources;
    private static boolean updateDbSchema;
    private static boolean forceImport;
    private static int port;
    private static boolean inspectOnly;

    private static String proxyUrl;
    private static int proxyPort;
    private static String proxyUsername;
    private static String proxyPassword;
    
    private static String APP_FILE_OPTION_NAME = "application_path";
    private static String ADMIN_CONSOLE_FILE_OPTION_NAME = "admin_console_path";
    private static String USERNAME_OPTION_NAME = "username";
    private static String PASSWORD_OPTION_NAME = "password";
    private static String URL_OPTION_NAME = "url";
    private static String UPDATE_DB_SCHEMA_OPTION_NAME = "update_db_schema";
    private static String DDL_PATH_OPTION_NAME = "ddl_path";
    private static String FLYWAY_PATH_OPTION_NAME = "flyway_path";
    private static String DDL_DS_OPTION_NAME = "ddl_ds";
    private static String UUID_OPTION_NAME = "uuid";
    private static String FORCE_IMPORT_OPTION_NAME = "force_import";
    private static String CHECK_VERSION_OPTION_NAME = "version";
    private static String CHECK_VERSION_OPTION_NAME_SHORTHAND = "v";
    @Deprecated
    private static String AC_CUSTOMIZATION_FILE_OPTION_NAME = "ac_customization_path";
    private static String IMPORT_CUSTOMIZATION_FILE_OPTION_NAME = "import_customization_path";
    private static String INSPECT_ONLY = "inspect_only";
    private static String PROXY_URL_OPTION_NAME = "proxy_url";
    private static String PROXY_PORT_OPTION_NAME = "proxy_port";
    private static String PROXY_USERNAME_OPTION_NAME = "proxy_username";
    private static String PROXY_PASSWORD_OPTION_NAME = "proxy_password";

    /**
     * Main function for the remote deployment utility.
     * Allowed arguments:
     *  -h -help                      Displays the help menu.
     *  -application_path             Path to the application or automated deployment package ZIP to deploy.
     *  -admin_console_path           Path to the admin console settings ZIP to deploy. Only applicable for Appian 16.2 and above.
     *  -ac_customization_path        [DEPRECATED] Path to the admin console customization file to deploy. Only applicable for Appian 16.2 and above.
     *  -import_customization_path    Path to the import customization file to deploy. Only applicable for Appian 16.2 and above.
     *  -username                     Username of the Appian user account to use for the deployment.
     *  -password                     Password of the Appian user account.
     *  -url                          URL of the appian environment including the path '/suite', of the format http://example.appian.com/suite
     *  -update_db_schema             True or false, specifies whether or not the user allows Appian to update database schemas.  Only applicable for Appian 7.11 and below.
     *  -ddl_path                     List of paths to the database DDL files to execute - can enter multiple if separated by comma.
     *  -flyway_path                  List of paths to the folders to execute database migrations via Flyway.
     *  -ddl_ds                       Name of the datasource to use when executing each ddl file - will be executed in order. The number of
     *                                datasources referenced here must match the number of ddl files to execute. Can enter multiple if separated by comma.
     *  -uuid                         UUID of the parent application into which the patch content of the application to deploy - only required for patch
     *                                deployments.
     *  -force_import                 True or false, specifies whether or not the import ignores impact analysis results.
     *  -inspect_only                 If set, packages are inspected but not imported.
     *  -proxy_url                    URL of the proxy, of the format http://example.proxy.org.
     *  -proxy_port                   Port of the proxy; defaults to 8080 when not provided.
     *  -proxy_username               Username to use in proxy authentication; leave empty for unauthenticated proxies
     *  -proxy_password               Password to use in proxy authentication; leave empty for unauthenticated proxies
     *  -v -version                   Version of the tool
     */
    public static void main(String[] args) {
      Options options = getCommandLineOptions();
      
      CommandLineParser parser = new DefaultParser();
      
      try {
        CommandLine cmd = parser.parse( options, args);
        // Help is handled before any properties are loaded or validated, so it works even when
        // required options such as username or url are missing.
        if (cmd.hasOption("help") || cmd.hasOption("h")) {
          HelpFormatter formatter = new HelpFormatter();
          formatter.printHelp( "deploy-application", helpHeader, options, helpFooter);
          System.exit(0);
        }
        
        if (cmd.hasOption(CHECK_VERSION_OPTION_NAME) || cmd.hasOption(CHECK_VERSION_OPTION_NAME_SHORTHAND)) {
            // The version is read from project.properties on the classpath. A missing resource
            // prints an error, but the exit status is still 0.
            InputStream stream = ImportApplication.class.getClassLoader().getResourceAsStream("project.properties");
            if (stream == null)
                System.out.println("ERROR: Version not found.");
            else {
                Properties properties = new Properties();
                properties.load(stream);
                System.out.println(properties.getProperty("version"));
            }
            System.exit(0);
        }
        
        //Load the properties
        ImportManagerProperties.loadPropertiesFromCommandLine(cmd);
        if (LOG.isInfoEnabled()) {
          LOG.info(ImportManagerProperties.propertiesToString());
        }
        // Validate the properties
        ValidateParameters.validateArgs();
        ValidateParameters.validateDDL();
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.APPLICATION_PATH.getPropertyName())) {
          Path appPath = Paths.get(
              ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.APPLICATION_PATH.getPropertyName()));
          applicationZip = appPath.toFile();
        }
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.ADMIN_CONSOLE_PATH.getPropertyName())) {
          Path acPath = Paths.get(
              ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.ADMIN_CONSOLE_PATH.getPropertyName()));
          adminConsoleZip = acPath.toFile(); 
        }
        // Rejecting the deprecated path together with its replacement means at most one of them is
        // set when acCustomizationFile is assigned further down.
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.AC_CUSTOMIZATION_PATH.getPropertyName()) && 
            ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.IMPORT_CUSTOMIZATION_PATH.getPropertyName())) {
          LOG.error("The deprecated parameter " + ImportManagerProperties.ScriptProperty.AC_CUSTOMIZATION_PATH.getPropertyName() +
              " cannot be used jointly with the parameter " + ImportManagerProperties.ScriptProperty.IMPORT_CUSTOMIZATION_PATH.getPropertyName() +
              ".");
          System.exit(1);
        }
        
        // The username is mandatory, but a missing password falls back to an interactive prompt.
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.APN_USERNAME.getPropertyName())) {
          username = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.APN_USERNAME.getPropertyName());
        } else {
          LOG.error("An Appian username is required for deployment.");
          System.exit(1);
        }
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.APN_PASSWORD.getPropertyName())) {
          password = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.APN_PASSWORD.getPropertyName());
        } else {
          System.out.print("Enter Appian Password: ");
          // System.console() returns null when there is no interactive console, such as with piped
          // input. The resulting exception reaches the catch below and exits with status 1.
          password = new String(System.console().readPassword());
        }
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.URL.getPropertyName())) {
          url = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.URL.getPropertyName());
          if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
          }
          // Append the servlet path to the environment URL
          url = url + REMOTE_SERVLET_URL;
          if (!ImportUtils.isValidURL(url)) {
              LOG.error("The URL is not valid. Please enter a valid URL of the format: http://example.appian.com/suite");
              System.exit(1);
          } else {
              // This is reached only after isValidURL accepted the full servlet URL.
              convertedUrl = new URL(url);
              port = ImportUtils.getPort(convertedUrl);
          }
        } else {
          LOG.error("The URL for the Appian environment is required for deployment. URL format: http://example.appian.com/suite");
          System.exit(1);
        }
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.FORCE_IMPORT.getPropertyName())) {
          // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value,
          // such as "yes", silently means false.
          forceImport = Boolean.parseBoolean(
              ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.FORCE_IMPORT.getPropertyName()));
        } else {
          forceImport = false;
        }
        
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.DDL_PATH.getPropertyName())) {
          String ddlPaths = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.DDL_PATH.getPropertyName());
          // Entries are not trimmed, so a space after a comma becomes part of the file name.
          // String.split also drops trailing empty entries, so "a.sql,b.sql," yields two files.
          // ddlSql[j] is paired by position with ddlDatasources[j].
          String[] ddlPathArray = ddlPaths.split(",");
          
          ddlSql = new File[ddlPathArray.length];
          for (int j=0; j<ddlPathArray.length; j++) {
            ddlSql[j] = new File(ddlPathArray[j]);
          }
        }
        
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.FLYWAY_PATH.getPropertyName())) {
          String flywayPathList = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.FLYWAY_PATH.getPropertyName());
          String[] flywayPaths = flywayPathList.split(",");
          for (int i = 0; i < flywayPaths.length; i++) {
            File folder = new File(flywayPaths[i]); 
            // exists() alone is checked, so a path that names a regular file gets past this test.
            if (!folder.exists()) {
              LOG.error("The directory " + flywayPaths[i] + " does not exist. Please enter a valid Flyway directory.");
              System.exit(1);
            }
            // listFiles returns null for a path that is not a readable directory, and
            // fileList.length then throws into the catch below. The order of the listed files is
            // not defined by the JDK.
            File[] fileList = folder.listFiles();
            int numOfFiles = fileList.length;
            File[] files = new File[numOfFiles];
            for (int j=0; j<numOfFiles; j++) {
              files[j] = new File(fileList[j].getPath());
            }
            flywaySql.put("flywayDirectory"+i, files);
          }
        }
        
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.DDL_DS.getPropertyName())) {
          // This uses the same untrimmed comma split as ddl_path, so its entries line up by index
          // with ddlSql.
          ddlDatasources = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.DDL_DS.getPropertyName()).split(",");
        }
        
        // A uuid marks the deployment as a patch; see the validation choice further down.
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.UUID.getPropertyName())) {
          uuid = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.UUID.getPropertyName());
        }


        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.IMPORT_CUSTOMIZATION_PATH.getPropertyName())) {
          Path p = Paths.get(ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.IMPORT_CUSTOMIZATION_PATH.getPropertyName()));
          acCustomizationFile = p.toFile();
        }
        // This runs after the import_customization_path branch, so the deprecated option would
        // take precedence. The earlier both-set check keeps them from competing.
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.AC_CUSTOMIZATION_PATH.getPropertyName())) {
          Path p = Paths.get(ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.AC_CUSTOMIZATION_PATH.getPropertyName()));
          acCustomizationFile = p.toFile();
        }
        
        // The command-line flag is stored as "true"; a value from import-manager.properties is used as given.
        if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.INSPECT_ONLY.getPropertyName())) {
            inspectOnly = Boolean.parseBoolean(ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.INSPECT_ONLY.getPropertyName()));
        } else {
            inspectOnly = false;
        }
        
		if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.PROXY_URL.getPropertyName())) {
			proxyUrl = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.PROXY_URL.getPropertyName());
			// As with the Appian URL, a single trailing slash is removed.
			if (proxyUrl.endsWith("/")) {
				proxyUrl = proxyUrl.substring(0, proxyUrl.length() - 1);
			}
			if (ImportManagerProperties.hasProperty(ImportManagerProperties.ScriptProperty.PROXY_PORT.getPropertyName())) {
				// A non-numeric proxy_port throws NumberFormatException, which exits through the
				// catch with status 1.
				proxyPort = Integer.parseInt(ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.PROXY_PORT.getPropertyName()));
			} else {
				proxyPort = 8080;
			}
			// The same host and port are used for both HTTPS and HTTP traffic of this JVM. These
			// system properties must be set before deploy opens any connection.
			// The proxy_url is a URL (http://example.proxy.org); these properties take its host.
			String proxyHost = proxyUrl.contains("://") ? new URL(proxyUrl).getHost() : proxyUrl;
			System.setProperty("https.proxyHost", proxyHost);
			System.setProperty("https.proxyPort", String.valueOf(proxyPort));
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", String.valueOf(proxyPort));
			
      // Proxy Authentication
      if (isPropertySetAndNotBlank(ImportManagerProperties.ScriptProperty.PROXY_USERNAME) &&
          isPropertySetAndNotBlank(ImportManagerProperties.ScriptProperty.PROXY_PASSWORD)) {
        LOG.debug("Adding proxy credentials");
        // proxy username and password
        proxyUsername = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.PROXY_USERNAME.getPropertyName());
        // The Authenticator below reads these system properties each time it is asked, so they
        // must be set before it can be called.
        System.setProperty("http.proxyUser", proxyUsername);
        proxyPassword = ImportManagerProperties.getProperty(ImportManagerProperties.ScriptProperty.PROXY_PASSWORD.getPropertyName());
        System.setProperty("http.proxyPassword", proxyPassword);
        // For BASIC authentication.
        initializeProxyAuthenticator(proxyUsername, proxyPassword);
        // Allow Basic authentication when tunneling HTTPS through the proxy.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		  }
		}
        
        // Without an application path neither validation runs. With a uuid the ZIP is checked as a
        // patch into that parent application; otherwise it is checked as a full application or
        // multi-patch package.
        if(applicationZip != null) {
            if(uuid != null) {
              ValidateParameters.validatePatch(applicationZip);
            } else {
              ValidateParameters.validateApplicationOrMultiPatch(applicationZip);
            }
        }
        
        // Always disabled; the update_db_schema option is not applied.
        updateDbSchema = false;
        
        // Fields whose options were not given stay null (or 0 for proxyPort) and are passed
        // through as such.
        ImportUtils.deploy(url, convertedUrl, port, username, password, applicationZip, adminConsoleZip, acCustomizationFile, ddlSql,
          flywaySql, ddlDatasources, uuid, updateDbSchema, forceImport, inspectOnly,
          proxyUrl, proxyPort, proxyUsername, proxyPassword);
        
  
      } catch( Exception e ) {
        // Any exception from parsing, I/O or validation ends the run with status 1. System.exit
        // calls inside the try are not caught here.
        LOG.error(e);
        System.exit(1);
      }
    }
    
    /**
     * The long and short forms of help ("help"/"h") and version ("version"/"v") are separate
     * options, so main checks both names. This option set is also what the help text is printed
     * from.
     */
    public static Options getCommandLineOptions() {
      Options options = new Options();
      options.addOption( APP_FILE_OPTION_NAME, true, "Path to the application or automated deployment package ZIP to deploy." );
      options.addOption( ADMIN_CONSOLE_FILE_OPTION_NAME, true, "Path to the admin console settings ZIP to deploy. Only applicable for Appian 16.2 and "
          + "above." );
      options.addOption( AC_CUSTOMIZATION_FILE_OPTION_NAME, true, "[DEPRECATED - use import_customization_path] " );
      options.addOption( IMPORT_CUSTOMIZATION_FILE_OPTION_NAME, true, "Path to the import customization file to deploy. Only applicable for Appian "
          + "16.2 and above." );      
      options.addOption( USERNAME_OPTION_NAME, true, "Username of the Appian user account to use for the deployment." );
      options.addOption( PASSWORD_OPTION_NAME, true, "Password of the Appian user account." );
      options.addOption( URL_OPTION_NAME, true, "URL of the appian environment including the path '/suite', of the format http://example.appian.com/suite" );
      options.addOption( UPDATE_DB_SCHEMA_OPTION_NAME, true, "True or false, specifies whether or not the user allows Appian to update database schemas.  "
          + "Only applicable for Appian 7.11 and below." );
      options.addOption( DDL_PATH_OPTION_NAME, true, "List of paths to the database DDL files to execute - can enter multiple if separated by comma." );
      options.addOption( FLYWAY_PATH_OPTION_NAME, true, "List of paths to the directories to execute DB migrations via Flyway - can enter multiple if "
          + "separated by comma." );
      options.addOption( DDL_DS_OPTION_NAME, true, "Name of the datasource to use when executing each ddl file - will be executed in order. The number of "
          + "datasources referenced here must match the number of ddl files to execute. Can enter multiple if separated by comma." );
      options.addOption( UUID_OPTION_NAME, true, "UUID of the application into which the patch content of the application to deploy - only required for "
          + "patch deployments." );
      options.addOption( FORCE_IMPORT_OPTION_NAME, true, "True or false, specifies whether or not the import ignores impact analysis results." );
      options.addOption( INSPECT_ONLY, false, "Optional if only executing inspect and not executing import. Does not require any argument after -inspect_only.");
      options.addOption( "help", false, "Displays the help menu.");
      options.addOption( "h", false, "Displays the help menu.");
      options.addOption( PROXY_URL_OPTION_NAME, true, "URL of the proxy, of the format http://example.proxy.org");
      options.addOption( PROXY_PORT_OPTION_NAME, true, "Port of the proxy; defaults to 8080 when not provided." );
      options.addOption( PROXY_USERNAME_OPTION_NAME, true, "Username to use in proxy authentication; leave empty for unauthenticated proxies" );
      options.addOption( PROXY_PASSWORD_OPTION_NAME, true, "Password to use in proxy authentication; leave empty for unauthenticated proxies" );
      options.addOption( CHECK_VERSION_OPTION_NAME, false, "Displays version of Automated Import Manager tool.");
      options.addOption( CHECK_VERSION_OPTION_NAME_SHORTHAND, false, "Displays version of Automated Import Manager tool.");


      
      return options;
    }
    
    /**
     * Checks if a property is set in the ImportManagerProperties and is not blank / empty.
     * @param property the property to check
     * @return True if the property is set and not blank/empty.
     */
    private static boolean isPropertySetAndNotBlank(ImportManagerProperties.ScriptProperty property) {
      // isNotBlank also rejects strings made only of whitespace, so a proxy username of "  "
      // counts as unset.
      return ImportManagerProperties.hasProperty(property.getPropertyName()) && 
          StringUtils.isNotBlank(ImportManagerProperties.getProperty(property.getPropertyName()));
    }

    /**
     * Configures the default Authenticator to answer with the proxy credentials held in the
     * http.proxyUser and http.proxyPassword system properties.
     *
     * @param proxyUser     The proxy Username.
     * @param proxyPassword The proxy Password.
     */
    private static void initializeProxyAuthenticator(String proxyUser, String proxyPassword) {
      // This replaces the JVM-wide default Authenticator for the rest of the process.
      Authenticator.setDefault(new Authenticator() {
        @Override public PasswordAuthentication getPasswordAuthentication() {
          // The method parameters are not used here. Credentials come from the system properties
          // at the moment of each challenge, so a later change to those properties changes what is
          // sent.
          return new PasswordAuthentication(System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword").toCharArray());
        }
      });
    }
}
