package com.torneno.ps.automatedversioning;

import static com.torneno.ps.automatedversioning.properties.VersionManagerProperties.ScriptProperty.*;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every failed check here logs an error and ends the JVM with exit status 1 rather than throwing,
 * so a caller only regains control when the check passed.
 */
public class ValidateParameters {
	private static Logger LOG =  Logger.getLogger(ValidateParameters.class);

	/**
	 * Validates that both 'vc_username' and 'vc_password' are supplied,
	 * logging and exiting otherwise.
	 */
	public static void validateUsernamePasswordPair() {
		boolean hasUsername = VersionManagerProperties.hasProperty(VC_USERNAME.getPropertyName());
		boolean hasPassword = VersionManagerProperties.hasProperty(VC_PASSWORD.getPropertyName());

		if (hasUsername && hasPassword) {
			return;
		} else if (!hasUsername && !hasPassword) {
			LOG.error("Both a username and password must be passed in using the \"vc_username\" and \"vc_password\" arguments");
			System.exit(1);
		} else if (hasUsername) {
			LOG.error("The \"vc_password\" argument is required when defining a username with \"vc_username\"");
			System.exit(1);
		} else {
			LOG.error("The \"username\" argument is required when defining a password with \"vc_password\"");
			System.exit(1);
		}
	}

	/**
	 * Ensures that neither, or both, of ddl_path or ddl_ds are used
	 *
	 * @param hasDdl true if ddl_path option was provided, else false
	 * @param hasDs  true if ddl_ds option was provided, else false
	 */
	public static void validateDdlDsPair(boolean hasDdl, boolean hasDs) {
		// Fails when exactly one of the two is present; this is the same as hasDdl != hasDs.
		if ((hasDdl && !hasDs) || (hasDs && !hasDdl)) {
			LOG.error("The \"ddl_path\" and \"ddl_ds\" options must be used together.");

			System.exit(1);
		}
	}

	/**
	 * Ensures the action parameter is valid
	 *
	 */
	public static void validateAction() {
		String action = VersionManagerProperties.getProperty(ACTION.getPropertyName());
		if (action == null) {
			LOG.error("The -action option must be used. Please use -h or -help for more information.");
			System.exit(1);
		} else if (!action.equals("addContents") && !action.equals("buildPackage") && !action.equals("updateLocalRepo")) {
			LOG.error("The action " + action + " is invalid. Valid actions are \"addContents\", \"buildPackage\", or \"updateLocalRepo\".");
			System.exit(1);
		}
	}

	/**
	 * Ensures that ddl_path and ddl_ds property is used together
	 */
	public static void validateDDL() {
		boolean ddl = VersionManagerProperties.hasProperty(DDL_PATH.getPropertyName());
		boolean ds = VersionManagerProperties.hasProperty(DDL_DS.getPropertyName());
		validateDdlDsPair(ddl, ds);

		// Past the pair check, either both options are set or neither is, because a lone one has
		// already ended the run.
		if (!ddl && !ds) {
			// do nothing
		} else {
			// Each option is a comma-separated list matched by position, e.g. ddl_path
			// "a.sql,b.sql" needs two datastores. String.split drops trailing empty entries, so
			// "a.sql,b.sql," still counts as two.
			String[] ddlpath = VersionManagerProperties.getProperty(DDL_PATH.getPropertyName()).split(",");
			String[] datastore = VersionManagerProperties.getProperty(DDL_DS.getPropertyName()).split(",");
			validateDDLArray(ddlpath, datastore);
		}
	}

	/**
	 * Ensures the ddl_path and ddl_ds property are matched correctly
	 *
	 * @param ddlpath - array of ddl_path parameters
	 * @param datastore - array of ddl_ds parameters
	 */
	public static void validateDDLArray(String[] ddlpath, String[] datastore) {
		// Only the counts are compared; the entries themselves are not checked.
		if (ddlpath.length != datastore.length) {
			LOG.error("The number of DDL scripts and number datastore targets must be the same.");
			System.exit(1);
		}
	}

	/**
	 * Validates that an application path, an admin console path or a DDL and DS pair
	 * is supplied when adding contents to the repository
	 *
	 */
	public static void validateAppOrACPathOrDdlPair() {
		boolean ddl = VersionManagerProperties.hasProperty(DDL_PATH.getPropertyName()),
				ds = VersionManagerProperties.hasProperty(DDL_DS.getPropertyName()),
				validDdlPair = false;
		// A lone ddl_ds is not rejected here and does not count as a source on its own.
		if (ddl) {
			validateDdlDsPair(ddl, ds);
			validDdlPair = true;
		}
		boolean path = VersionManagerProperties.hasProperty(APPLICATION_PATH.getPropertyName()) ||
				VersionManagerProperties.hasProperty(ADMIN_CONSOLE_PATH.getPropertyName()) ||
				validDdlPair;

		if (!path) {
			LOG.error("The \"application_path\" " +
					"or \"admin_console_path\" option " +
					"or a valid DDL and DS pair " +
					"must be provided when using the \"addContents\" argument.");
			System.exit(1);
		}
	}

	/**
	 * Validates the arguments when the "addContents" action is called
	 */
	public static void validateAddContents() {
		validateUsernamePasswordPair();
		validateAppOrACPathOrDdlPair();

		// Blank values count as absent, so a name and a uuid given as whitespace do not conflict.
		if (StringUtils.isNotBlank(VersionManagerProperties.getProperty(APPLICATION_NAME.getPropertyName())) &&
				StringUtils.isNotBlank(VersionManagerProperties.getProperty(APPLICATION_UUID.getPropertyName()))) {
			LOG.error("The \"uuid\" "
					+ "and \"application_name\" options "
					+ "cannot be used at the same time "
					+ "to add a patch to the repository.");
			System.exit(1);
		}

		LOG.debug("addContents Validation Passed");
	}

	/**
	 * Validates the arguments when the "buildPackage" action is called
	 */
	public static void validateBuildPackage() {
		// A missing value or unrecognised text counts as false, so credentials are required unless
		// no-update is switched on.
		boolean noUpdate = BooleanUtils.toBoolean(VersionManagerProperties.getProperty(NO_UPDATE.getPropertyName()));

		if(!noUpdate) {
			validateUsernamePasswordPair();
		}

		if (StringUtils.isBlank(VersionManagerProperties.getProperty(PACKAGE_PATH.getPropertyName()))) {
			LOG.error("The \"package_path\" "
					+ "option must be provided when using the \"buildPackage\" argument.");
			System.exit(1);
		}
		LOG.debug("buildPackage Validation Passed");
	}

	/**
	 * Validates the arguments when the "updateLocalRepo" action is called
	 */
	public static void validateUpdateLocalRepo() {
		validateUsernamePasswordPair();
		LOG.debug("updateLocalRepo Validation Passed");
	}
}
