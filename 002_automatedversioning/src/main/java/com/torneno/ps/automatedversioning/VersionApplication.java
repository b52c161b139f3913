/*
 * Command-line entry point that parses options with Apache Commons CLI, merges them into the
 * shared VersionManagerProperties settings, validates them, and runs one of three
 * VCSAndBuildController actions. Every value passed to the controller is read back from those
 * shared settings, so loading the command line must come before the validators and the getProperty
 * calls. The process ends with exit status 0 after help or a finished action, and with 1 when
 * parsing or any later step throws.
 */
package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;
import com.torneno.ps.automatedversioning.properties.VersionManagerProperties.ScriptProperty;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VersionApplication {

  private static Logger LOG = Logger.getLogger(VersionApplication.class);
  /**
   * Text printed above the option list in the help output.
   */
  private static String header = "\nThis script is responsible for preparing "
      + "an Appian application ZIP file for versioning to either github or subversion. "
      + "Version control credentials, DDLs, and other metadata are passed in as "
      + "arguments and processed appropriately.\n\n";
  private static String footer = "";

  public static void main(String[] args) {

    // Handle command line inputs
    Options options = new Options();
    // The second argument, true, makes each of these options take a value, e.g. -action
    // buildPackage.
    options.addOption("action", true,
        "REQUIRED. Valid choices are \"addContents\", \"buildPackage\", " + "or \"updateLocalRepo\"");
    options.addOption("application_path", true,
        "Path for the application ZIP to add to version control. Used for the addContents action.");
    options.addOption("ddl_path", true,
        "List of comma-separated paths for the DDL files to execute. Used for the addContents action.");
    options.addOption("ddl_ds", true,
        "List of comma-separated datasources associated with the provided DDL files. Used for the addContents action.");
    options.addOption("uuid", true,
        "The UUID of the application to which the contents of the application should be added. " + "Used for the addContents action.");

    options.addOption("commit_message", true,
        "The message that will be associated with the commit. " + "Used for the addContents action.");
    options.addOption("vc_username", true, "REQUIRED. Username of the version control account to use for the deployment");
    options.addOption("vc_password", true, "REQUIRED. Password of the version control account");
    options.addOption("start_hash", true, "Optional. Start hash of the commit you want to start building the package. "
        + "If not populated, everything in the local repository will be included up to the end commit (if specified). "
        + "Used for the buildPackage action.");
    options.addOption("end_hash", true, "Optional. End hash of the commit you want to start building the package. "
        + "If not populated, will get all files to the latest commit. " + "Used for the buildPackage action.");
    // The only option with both a short and a long name, and the only one that takes no value.
    options.addOption("h", "help", false, "Prints this help menu");

    CommandLineParser parser = new DefaultParser();

    try {
      // DefaultParser throws ParseException for an unrecognised option or a missing value; that
      // exception is handled by the first catch below.
      CommandLine line = parser.parse(options, args);
      // Help is checked before any validation, so -h works even when required options are absent.
      if (line.hasOption("h")) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("versionapplication", header, options, footer);
        // Exiting here stops the run before the settings are loaded or validated.
        System.exit(0);
      }

      // The validators and the controller read the settings, so the command line goes in first,
      // over the values from version-manager.properties.
      VersionManagerProperties.loadPropertiesFromCommandLine(line);

      // Validate action and DDL parameters
      ValidateParameters.validateAction();
      ValidateParameters.validateDDL();

      // Pull the parameters out of the settings the validators checked (command line over file)
      String vcUsername = VersionManagerProperties.getProperty(ScriptProperty.VC_USERNAME.getPropertyName());
      String vcPassword = VersionManagerProperties.getProperty(ScriptProperty.VC_PASSWORD.getPropertyName());
      String commitMessage = VersionManagerProperties.getProperty(ScriptProperty.COMMIT_MESSAGE.getPropertyName());
      String action = VersionManagerProperties.getProperty(ScriptProperty.ACTION.getPropertyName());
      String applicationPath = VersionManagerProperties.getProperty(ScriptProperty.APPLICATION_PATH.getPropertyName());

      // ddlPath stays null when the setting is blank, so the controller gets null rather than an
      // empty array.
      String[] ddlPath = null;
      if (StringUtils.isNotBlank(VersionManagerProperties.getProperty(ScriptProperty.DDL_PATH.getPropertyName()))) {
        // split does not trim, so "a.sql, b.sql" gives "a.sql" and " b.sql", and trailing empty
        // entries from a final comma are dropped.
        ddlPath = VersionManagerProperties.getProperty(ScriptProperty.DDL_PATH.getPropertyName()).split(",");
      }

      // Split the same way as ddlPath; the two arrays are passed side by side to addContents.
      String[] ddlDs = null;
      if (StringUtils.isNotBlank(VersionManagerProperties.getProperty(ScriptProperty.DDL_DS.getPropertyName()))) {
        ddlDs = VersionManagerProperties.getProperty(ScriptProperty.DDL_DS.getPropertyName()).split(",");
      }

      String uuid = VersionManagerProperties.getProperty(ScriptProperty.APPLICATION_UUID.getPropertyName());
      String startHash = VersionManagerProperties.getProperty(ScriptProperty.START_HASH.getPropertyName());
      String endHash = VersionManagerProperties.getProperty(ScriptProperty.END_HASH.getPropertyName());

      // Validate the parameters for the selected action and run it
      switch (action) {
      // Each case validates only its own action's parameters, after the shared checks above.
      case ("buildPackage"):
        ValidateParameters.validateBuildPackage();
        VCSAndBuildController.buildPackage(vcUsername, vcPassword, startHash, endHash);
        // System.exit never returns, so the break after it is never reached; an action matching no
        // case skips the switch and main returns without calling exit.
        System.exit(0);
        break;
      case ("addContents"):
        ValidateParameters.validateAddContents();
        VCSAndBuildController.addContents(vcUsername, vcPassword, applicationPath, ddlPath, ddlDs, commitMessage, uuid);
        System.exit(0);
        break;

      case ("updateLocalRepo"):
        // updateLocalRepo is the only action that logs a start message.
        LOG.info("Starting...");
        ValidateParameters.validateUpdateLocalRepo();
        VCSAndBuildController.updateLocalRepo(vcUsername, vcPassword);
        System.exit(0);
        break;
      }
    } catch (ParseException exp) {
      // This catch is listed before the general Exception catch because ParseException is the more
      // specific type.
      LOG.error("Failed to process command line parameters. See log for more details. ", exp);
      System.exit(1);
    } catch (Exception e) {
      // A short summary is logged first, then the exception itself with its stack trace.
      LOG.error("There was an error completing the selected operation. " + "Additional details will be logged.");
      LOG.error("Details of error: ", e);
      System.exit(1);
    }
  }
}
