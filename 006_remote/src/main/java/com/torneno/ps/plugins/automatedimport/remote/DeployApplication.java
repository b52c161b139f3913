/*
 * Command-line entry point that turns options into one remote deployment request. main parses the
 * options with Commons CLI and checks the required ones: an application or admin console ZIP, a
 * username and a URL. It fills the static fields and passes them all to DeployUtils.deploy, which
 * posts the files and then polls for the result. A missing requirement, a failed check or any
 * exception ends the process with exit code 1, and help ends it with 0. When no password option is
 * given, the password is read from the console.
 */
package com.torneno.ps.plugins.automatedimport.remote;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class DeployApplication {

  private static Logger LOG = Logger.getLogger(DeployApplication.class);

  /**
   * Servlet path appended to the user-supplied suite URL; both the deployment POST and the later
   * status GET requests go to the combined URL.
   */
  private static final String REMOTE_SERVLET_URL = "/plugins/servlet/stateless/remotedeploymentautomation";
  private static final String helpHeader = "\nThis utility allows you to deploy applications and associated database changes in Appian with 1 click.\n\n";
  private static final String helpFooter = "\n- This tool does NOT execute Impact Analysis after importing the application.\n- For deployments to higher environments such as QA or Production, the application must contain all changes.\n- When supplying an automated deployment package the parent application and DDL options cannot be used.";

  /**
   * State filled by main from the parsed options and handed unchanged to DeployUtils.deploy;
   * fields for absent optional options stay null, false or 0.
   */
  private static String url;
  /**
   * Parsed form of url, used for the host, the protocol and the port.
   */
  private static URL convertedUrl;
  private static String username;
  private static String password;
  private static String uuid;
  private static File applicationZip;
  private static File adminConsoleZip;
  private static File acCustomizationFile;
  private static File[] ddlSql;
  private static String[] ddlDatasources;
  private static boolean updateDbSchema;
  private static boolean forceImport;
  /**
   * Explicit port of the URL or the protocol default, as chosen by DeployUtils.getPort.
   */
  private static int port;
  private static boolean inspectOnly;
  private static String proxyUrl;
  /**
   * Set only when proxy_url is present; otherwise it stays 0 and proxyUrl stays null, so no proxy
   * is configured.
   */
  private static int proxyPort;

  /**
   * Option names double as the flag text and are given with a leading dash, such as -username.
   */
  private static String APP_FILE_OPTION_NAME = "application_path";
  private static String ADMIN_CONSOLE_FILE_OPTION_NAME = "admin_console_path";
  private static String USERNAME_OPTION_NAME = "username";
  private static String PASSWORD_OPTION_NAME = "password";
  private static String URL_OPTION_NAME = "url";
  private static String UPDATE_DB_SCHEMA_OPTION_NAME = "update_db_schema";
  private static String DDL_PATH_OPTION_NAME = "ddl_path";
  private static String DDL_DS_OPTION_NAME = "ddl_ds";
  private static String UUID_OPTION_NAME = "uuid";
  private static String FORCE_IMPORT_OPTION_NAME = "force_import";
  /**
   * Older name for import_customization_path; both fill acCustomizationFile and may not be used
   * together.
   */
  @Deprecated
  private static String AC_CUSTOMIZATION_FILE_OPTION_NAME = "ac_customization_path";
  private static String IMPORT_CUSTOMIZATION_FILE_OPTION_NAME = "import_customization_path";
  private static String INSPECT_ONLY = "inspect_only";
  private static String PROXY_URL_OPTION_NAME = "proxy_url";
  private static String PROXY_PORT_OPTION_NAME = "proxy_port";

    public static void main(String[] args) {

        try {

          // Every option except inspect_only, help and h takes one argument.
          Options options = new Options();

          options.addOption(APP_FILE_OPTION_NAME, true, "Path to the application or automated deployment package ZIP to deploy.");
          options.addOption(ADMIN_CONSOLE_FILE_OPTION_NAME, true, "Path to the admin console settings ZIP to deploy. Only applicable for Appian 16.2 and above.");
          options.addOption(AC_CUSTOMIZATION_FILE_OPTION_NAME, true, "[DEPRECATED - use import_customization_path] ");
          options.addOption(IMPORT_CUSTOMIZATION_FILE_OPTION_NAME, true, "Path to the import customization file to deploy. Only applicable for Appian 16.2 and above.");
          options.addOption(USERNAME_OPTION_NAME, true, "Username of the Appian user account to use for the deployment.");
          options.addOption(PASSWORD_OPTION_NAME, true, "Password of the Appian user account.");
          options.addOption(URL_OPTION_NAME, true, "URL of the appian environment including the path '/suite', of the format http://server.example/suite");
          options.addOption(UPDATE_DB_SCHEMA_OPTION_NAME, true, "True or false, specifies whether or not the user allows Appian to update database schemas.  Only applicable for Appian 7.11 and below.");
          options.addOption(DDL_PATH_OPTION_NAME, true, "List of paths to the database DDL files to execute - can enter multiple if separated by comma.");
          options.addOption(DDL_DS_OPTION_NAME, true, "Name of the datasource to use when executing each ddl file - will be executed in order. The number of datasources referenced here must match the number of ddl files to execute. Can enter multiple if separated by comma.");
          options.addOption(UUID_OPTION_NAME, true, "UUID of the application into which the patch content of the application to deploy - only required for patch deployments.");
          options.addOption(FORCE_IMPORT_OPTION_NAME, true, "True or false, specifies whether or not the import ignores impact analysis results.");
          options.addOption(INSPECT_ONLY, false, "Optional if only executing inspect and not executing import. Does not require any argument after -inspect_only.");
          options.addOption("help", false, "Opens the help menu.");
          options.addOption("h", false, "Opens the help menu.");
          options.addOption(PROXY_URL_OPTION_NAME, true, "URL of the proxy, of the format http://proxy.example");
          options.addOption(PROXY_PORT_OPTION_NAME, true, "Port of the proxy; defaults to 8080 when not provided");

            CommandLineParser parser = new DefaultParser();
            // Parsing throws for an unknown option or a missing argument, and the catch below logs
            // it and exits with 1.
            CommandLine cmd = parser.parse( options, args);

            // Help is checked first and exits with 0, so no other option is validated when help is
            // requested.
            if(cmd.hasOption("help") || cmd.hasOption("h")){
              HelpFormatter formatter = new HelpFormatter();
              formatter.printHelp("deploy-application", helpHeader, options, helpFooter );
              System.exit(0);
            }

            // Only the path is recorded here; the file is first opened when it is uploaded.
            if(cmd.hasOption(APP_FILE_OPTION_NAME)){
                Path p   = Paths.get(cmd.getOptionValue(APP_FILE_OPTION_NAME));
                applicationZip = p.toFile();
            }

            if (cmd.hasOption(ADMIN_CONSOLE_FILE_OPTION_NAME)) {
              Path p = Paths.get(cmd.getOptionValue(ADMIN_CONSOLE_FILE_OPTION_NAME));
              adminConsoleZip = p.toFile();
            }

            // At least one of the two ZIPs is required, and either may be sent alone.
            if (!cmd.hasOption(APP_FILE_OPTION_NAME) && !cmd.hasOption(ADMIN_CONSOLE_FILE_OPTION_NAME)) {
              LOG.error("An application or admin console zip file is required for deployment.");
              System.exit(1);
            }
            
            // Both customization options later fill the same field, so giving both is rejected
            // here.
            if(cmd.hasOption(AC_CUSTOMIZATION_FILE_OPTION_NAME)&&cmd.hasOption(IMPORT_CUSTOMIZATION_FILE_OPTION_NAME)){
              LOG.error("The deprecated parameter " + AC_CUSTOMIZATION_FILE_OPTION_NAME + " cannot be used jointly with the parameter " + IMPORT_CUSTOMIZATION_FILE_OPTION_NAME + ".");
              System.exit(1);
            }

            if(cmd.hasOption(USERNAME_OPTION_NAME)){
                username = cmd.getOptionValue(USERNAME_OPTION_NAME);
            } else {
                LOG.error("An Appian username is required for deployment.");
                System.exit(1);
            }

            // Without the option, the password is read from the console without echo.
            if(cmd.hasOption(PASSWORD_OPTION_NAME)){
                password = cmd.getOptionValue(PASSWORD_OPTION_NAME);
            } else {
              System.out.print("Enter Appian Password: ");
              password = new String(System.console().readPassword());
            }

            if(cmd.hasOption(URL_OPTION_NAME)){
                url = cmd.getOptionValue(URL_OPTION_NAME);
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                //append suffixes required for getting to the remote servlet
                url = url + REMOTE_SERVLET_URL;

                // isValidURL only checks that java.net.URL can parse the string, for example that
                // it starts with a known protocol.
                if(!DeployUtils.isValidURL(url)){
                    LOG.error("The URL is not valid. Please enter a valid URL of the " +
                        "format: http://server.example/suite");
                    System.exit(1);
                } else {
                    // Creating URL class object
                    convertedUrl = new URL(url);
                    // getPort falls back to 80 or 443 when the URL names no port, and exits on
                    // port 0.
                    port = DeployUtils.getPort(convertedUrl);
                }
            }   else {
                LOG.error("The URL for the Appian environment is required for deployment." +
                    " URL format: http://server.example/suite");
                System.exit(1);
            }

            // parseBoolean yields true only for the text true in any letter case; any other value,
            // such as yes, gives false.
            if(cmd.hasOption(UPDATE_DB_SCHEMA_OPTION_NAME)){
                updateDbSchema = Boolean.parseBoolean(cmd.getOptionValue(UPDATE_DB_SCHEMA_OPTION_NAME));
            }else{
                updateDbSchema = false;
            }

            if(cmd.hasOption(FORCE_IMPORT_OPTION_NAME)){
                forceImport = Boolean.parseBoolean(cmd.getOptionValue(FORCE_IMPORT_OPTION_NAME));
            }else{
                forceImport = false;
            }

          // Comma-separated list: a.sql,b.sql gives two File entries in the given order, which
          // sendPost later pairs by index with the datasource names.
          if (cmd.hasOption(DDL_PATH_OPTION_NAME)) {
                String ddlPaths   = cmd.getOptionValue(DDL_PATH_OPTION_NAME);
                String[] ddlPathArray = ddlPaths.split(",");

                ddlSql = new File[ddlPathArray.length];

                for (int j = 0; j < ddlPathArray.length; j++) {
                    ddlSql[j] = new File(ddlPathArray[j]);
                }
            }

            if (cmd.hasOption(DDL_DS_OPTION_NAME)){
                // Split the same way as the DDL paths so the two counts can be compared below.
                ddlDatasources = cmd.getOptionValue(DDL_DS_OPTION_NAME).split(",");
            }

            // Sent as targetAppUUID only when given.
            if (cmd.hasOption(UUID_OPTION_NAME)) {
                uuid = cmd.getOptionValue(UUID_OPTION_NAME);

            }
            
            if (cmd.hasOption(IMPORT_CUSTOMIZATION_FILE_OPTION_NAME)) {
              Path p = Paths.get(cmd.getOptionValue(IMPORT_CUSTOMIZATION_FILE_OPTION_NAME));
              acCustomizationFile = p.toFile();
            }

          // Runs after the newer option, but the earlier check ensures that at most one of the two
          // is present.
          if (cmd.hasOption(AC_CUSTOMIZATION_FILE_OPTION_NAME)) {
              Path p = Paths.get(cmd.getOptionValue(AC_CUSTOMIZATION_FILE_OPTION_NAME));
              acCustomizationFile = p.toFile();
          }

          // Flag without an argument; its presence alone turns on inspect-only mode.
          if (cmd.hasOption(INSPECT_ONLY)) {
            inspectOnly = true;
          }else{
            inspectOnly=false;
          }

          if (cmd.hasOption(PROXY_URL_OPTION_NAME)) {
            proxyUrl = cmd.getOptionValue(PROXY_URL_OPTION_NAME);
            // Trailing slash removed as for the main URL; later only the host and protocol of the
            // proxy URL are used, with proxyPort as the port.
            if (proxyUrl.endsWith("/")) {
              proxyUrl = proxyUrl.substring(0, proxyUrl.length() - 1);
            }
            // A non-numeric port makes parseInt throw, and the outer catch turns that into exit
            // code 1.
            if(cmd.hasOption(PROXY_PORT_OPTION_NAME)) {
              proxyPort = Integer.parseInt(cmd.getOptionValue(PROXY_PORT_OPTION_NAME));
            } else {
              proxyPort = 8080;
            }
          }

            // Both DDL options must be absent, or both present with equal counts; two files with
            // one datasource fails here. This guards the index pairing in sendPost.
            if(!DeployUtils.isDdlArrayLengthSame(ddlSql, ddlDatasources)){
                LOG.error("The number of DDL scripts provided is not the same " +
                    "as the number of data source names.");
                System.exit(1);
            }

            // deploy posts the request and polls until done, then exits the process itself with 0
            // for Complete or 1 otherwise.
            DeployUtils.deploy(url, convertedUrl, port, username, password, applicationZip, adminConsoleZip, acCustomizationFile, ddlSql, ddlDatasources, uuid, updateDbSchema, forceImport, inspectOnly, proxyUrl, proxyPort);

        } catch (Exception e) {
            // Any exception, including parse, network and non-200 failures, is logged and ends the
            // process with 1.
            LOG.error(e);
            System.exit(1);
        }
    }
}
