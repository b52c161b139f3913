/*
 * Reads deployment settings from command-line options, checks that the application path, username,
 * password and URL are present, and passes them to DeployUtils.deploy. The values are stored in
 * static fields in a fixed order: the URL and port are derived before the deploy call, and the DDL
 * file list is paired with its datasource list. DeployUtils.deploy posts the zip, then polls the
 * status and ends the JVM with exit code 0 only when the final status is Complete. A missing
 * required option, a malformed URL or a thrown exception logs an error and exits with code 1.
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

/**
 * Main class to deploy an application
 */
public class DeployApplication {
	
	private static Logger LOG = Logger.getLogger(DeployApplication.class);

	private static final String REMOTE_SERVLET_URL = "/plugins/servlet/stateless/remotedeploymentautomation";
	private static final String helpHeader = "\nThis utility allows you to deploy applications and associated database changes in Appian with 1 click.\n\n";
	private static final String helpFooter = "\n- This tool does NOT execute Impact Analysis after importing the application.\n"
			+ "- For deployments to higher environments such as QA or Production, the application must contain "
			+ "all changes.\n- When supplying an automated deployment package the parent application and DDL options cannot be used.";
	
	private static String url;
	private static URL convertedUrl;
	private static String username, password, uuid;
	private static File applicationZip;
	/**
	 * Stays null when ddl_path is not given; DeployUtils.sendPost skips DDL parts only when this
	 * is null.
	 */
	private static File[] ddlSql;
	private static String[] ddlDatasources;
	private static boolean updateDbSchema, forceImport;
	private static int port;
	
	/**
	 * Each of these options is registered below with hasArg true, so the parser expects one value
	 * after the option name.
	 */
	private static String
	APP_FILE_OPTION_NAME = "application_path",
	USERNAME_OPTION_NAME = "username",
	PASSWORD_OPTION_NAME = "password",
	URL_OPTION_NAME = "url",
	UPDATE_DB_SCHEMA_OPTION_NAME = "update_db_schema",
	DDL_PATH_OPTION_NAME = "ddl_path",
	DDL_DS_OPTION_NAME = "ddl_ds",
	UUID_OPTION_NAME = "uuid",
	FORCE_IMPORT_OPTION_NAME = "force_import";
	
	/**
	 * Main method for deploying an application and executing db DDL
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {

		try {
			// These are the options accepted by the command line interface
			Options options = new Options();
			options.addOption(APP_FILE_OPTION_NAME, true,
					"path to the application or automated deployment package ZIP to deploy");
			options.addOption(USERNAME_OPTION_NAME, true,
					"username of the Appian user account to use for the deployment");
			options.addOption(PASSWORD_OPTION_NAME, true, "password of the Appian user account");
			options.addOption(URL_OPTION_NAME, true,
					"URL of the appian environment including the path '/suite', of the format http://server.example/suite");
			options.addOption(UPDATE_DB_SCHEMA_OPTION_NAME, true,
					"true or false, specifies whether or not the user allows Appian to update database schemas");
			options.addOption(DDL_PATH_OPTION_NAME, true,
					"paths to the database DDL files to execute - can enter multiple if separated by comma");
			options.addOption(DDL_DS_OPTION_NAME, true,
					"name of the datasource to use when executing each ddl file - will be executed in order. The "
							+ "number of datasources referenced here must match the number of ddl files to "
							+ "execute. Can enter multiple if separated by comma");
			options.addOption(UUID_OPTION_NAME, true,
					"UUID of the application into which the patch content of the application to deploy - only required for patch deployments");
			options.addOption(FORCE_IMPORT_OPTION_NAME, true,
					"true or false, specifies whether or not the import ignores impact analysis results");
			options.addOption("help", "h", false, "Opens the help menu.");

			

			// Set up the command line parser
			CommandLineParser parser = new DefaultParser();
			// Unknown options or an option missing its value make the parser throw, which falls
			// through to the catch block and exits with code 1.
			CommandLine cmd = parser.parse(options, args);

			// Show the help menu if the option was supplied
			if (cmd.hasOption("help") || cmd.hasOption("h")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("deploy-application", helpHeader, options, helpFooter);
				System.exit(0);
			}

			// The file is only wrapped here, and its existence is not checked; System.exit in the
			// else branch stops the JVM, so later steps never run without a zip.
			if (cmd.hasOption(APP_FILE_OPTION_NAME)) {
	            Path path = Paths.get(cmd.getOptionValue(APP_FILE_OPTION_NAME));
	            applicationZip = path.toFile();
	         } else {
	        	 LOG.error("An application zip file is required for deployment.");
	        	 System.exit(1);
	         }
			
			if (cmd.hasOption(USERNAME_OPTION_NAME)) {
				username = cmd.getOptionValue(USERNAME_OPTION_NAME);
	         } else {
	        	 LOG.error("An Appian username is required for deployment.");
	        	 System.exit(1);
	         }
			
			if (cmd.hasOption(PASSWORD_OPTION_NAME)) {
				password = cmd.getOptionValue(PASSWORD_OPTION_NAME);
	         } else {
	        	 LOG.error("A password is required for deployment.");
	        	 System.exit(1);
	         }
			
			if (cmd.hasOption(URL_OPTION_NAME)) {
				// The URL is built before validation, so the servlet path is part of what gets
				// checked and stored.
				url = cmd.getOptionValue(URL_OPTION_NAME) + REMOTE_SERVLET_URL;
				
				// isValidURL only tries to construct a java.net.URL, so it rejects unknown
				// protocols but not unreachable hosts.
				if(!DeployUtils.isValidURL(url)) {
					LOG.error("The URL is not valid. Please enter a valid URL of the format: http://server.example/suite");
					System.exit(1);
				}
				else{
					convertedUrl = new URL(url);
					port = DeployUtils.getPort(convertedUrl);
				}
	         } else {
	        	 LOG.error("The URL for the Appian environment is required for deployment. URL format: http://server.example/suite");
	        	 System.exit(1);
	         }
			
			if(cmd.hasOption(UPDATE_DB_SCHEMA_OPTION_NAME)) {
				// Boolean.parseBoolean returns true only for "true" in any letter case, so a value
				// like "yes" is taken as false.
				updateDbSchema = Boolean.parseBoolean(cmd.getOptionValue(UPDATE_DB_SCHEMA_OPTION_NAME));
			}
			else{
				updateDbSchema = false;
			}
			
			if(cmd.hasOption(FORCE_IMPORT_OPTION_NAME)) {
				forceImport = Boolean.parseBoolean(cmd.getOptionValue(FORCE_IMPORT_OPTION_NAME));
			}
			else{
				forceImport = false;
			}
			
			if (cmd.hasOption(DDL_PATH_OPTION_NAME)) {
				String ddlPaths = cmd.getOptionValue(DDL_PATH_OPTION_NAME);
				// Commas are not followed by trimming, so "a.sql, b.sql" gives the files "a.sql"
				// and " b.sql" with a leading space.
				String[] ddlPathArray = ddlPaths.split(",");
				ddlSql = new File[ddlPathArray.length];
	            for (int j=0; j< ddlPathArray.length; j++) {
	            	ddlSql[j] = new File(ddlPathArray[j]);
	            }
	        }

			if (cmd.hasOption(DDL_DS_OPTION_NAME)) {
				// The datasource at each index is sent together with the DDL file at the same
				// index, so the two lists must be in matching order.
				ddlDatasources = cmd.getOptionValue(DDL_DS_OPTION_NAME).split(",");
	        }
			
			if (cmd.hasOption(UUID_OPTION_NAME)) {
				uuid = cmd.getOptionValue(UUID_OPTION_NAME);
	        }
			
			// This passes when both lists are absent or have equal length, e.g. two files with one
			// datasource, or files with no datasources, exits with code 1.
			if(!DeployUtils.isDdlArrayLengthSame(ddlSql, ddlDatasources)) {
				LOG.error("The number of DDL scripts provided is not the same as the number of data source names.");
				System.exit(1);
			}
			
			// Deploy the application
			DeployUtils.deploy(url, convertedUrl, port, username, password, applicationZip, ddlSql, 
					ddlDatasources, uuid, updateDbSchema, forceImport);
		} 
		catch (Exception e) {
			// Catches parse errors, URL errors and the IllegalStateException thrown by DeployUtils
			// when the server answers with a status other than 200.
			LOG.error(e);
			System.exit(1);
		}
	}
}
