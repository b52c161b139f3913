/*
 * Checks the import settings held by ImportManagerProperties, and the contents of an application
 * ZIP, before an import runs. Every failed check logs a message (or prints one, for unknown names)
 * and calls System.exit(1), so the first failure ends the process and callers need no return
 * values. validateArgs runs the name check, then the credential pair, then the path rules, which
 * call validateDDL only when a DDL or Flyway path is set. validateApplicationOrMultiPatch and
 * validatePatch inspect ZIP entries and are not called by validateArgs.
 */
package com.torneno.ps.plugins.automatedimport.remote;

import com.torneno.ps.plugins.automatedimport.remote.properties.ImportManagerProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ValidateParameters {
    
    /**
     * Logged by validateDDL, which exits with code 1 after each of these DDL and Flyway messages.
     */
    public static final String ONLY_DDL_DS_ERROR_MESSAGE = "The \"ddl_ds\" option must be used together with either the \"ddl_path\" or \"flyway_path\" option.";
    public static final String BOTH_DDL_AND_FLYWAY_ERROR_MESSAGE = "The \"ddl_ds\" option must be used together with either the \"ddl_path\" or \"flyway_path\" option. Not both.";
    public static final String FLYWAY_AND_DS_NUM_DIFFERENT_ERROR_MESSAGE = "The number of Flyway paths and number of datastore targets must be the same.";
    public static final String DDL_AND_DS_NUM_DIFFERENT_ERROR_MESSAGE = "The number of DDL scripts and number of datastore targets must be the same.";
    public static final String DDL_WITHOUT_DS_ERROR_MESSAGE = "When using \"ddl_path\", you must also specify \"ddl_ds\".";
    public static final String FLYWAY_WITHOUT_DS_ERROR_MESSAGE = "When using \"flyway_path\", you must also \"ddl_ds\".";
    public static final String APPLICATION_IMPORT_ERROR_MESSAGE = "A patch ZIP has been provided for the \"application_path\". Please provide a \"uuid\".";
    public static final String PATCH_IMPORT_ERROR_MESSAGE = "An application ZIP or a ZIP containing patches.xml has been provided for the \"application_path\". Please do not set the \"uuid\".";
    
    /**
     * Joined with CONTENT_META_EXTENSION to give "patches.xml" in validatePatch.
     */
    private static final String PATCHES_FILE_NAME = "patches";
    private static final String APPLICATION_SUBFOLDER_NAME = "application";
    private static final String CONTENT_META_EXTENSION = ".xml";
    
    private static Logger LOG = Logger.getLogger(ValidateParameters.class);
    
    /**
     * Property names are looked up once when the class loads and reused by every check.
     */
    private static String apnUsernamePropertyName = ImportManagerProperties.ScriptProperty.APN_USERNAME.getPropertyName();
    private static String apnPasswordPropertyName = ImportManagerProperties.ScriptProperty.APN_PASSWORD.getPropertyName();
    private static String ddlPathPropertyName = ImportManagerProperties.ScriptProperty.DDL_PATH.getPropertyName();
    private static String flywayPathPropertyName = ImportManagerProperties.ScriptProperty.FLYWAY_PATH.getPropertyName();
    private static String ddlDsPropertyName = ImportManagerProperties.ScriptProperty.DDL_DS.getPropertyName();
    private static String applicationPathPropertyName = ImportManagerProperties.ScriptProperty.APPLICATION_PATH.getPropertyName();
    private static String adminConsolePathPropertyName = ImportManagerProperties.ScriptProperty.ADMIN_CONSOLE_PATH.getPropertyName();

    
    /**
     * Order matters here: unknown names are rejected before any presence check, so a misspelt key
     * fails as invalid rather than as missing.
     */
    public static void validateArgs() {
        validatePropertyNames();
        validateUsernamePasswordPair();
        validateAppOrACPathOrDdlPair();
        LOG.debug("Argument validation passed");
    }
    
    /**
     * Passes only when both are present; each of the three other combinations exits with its own
     * message.
     */
    public static void validateUsernamePasswordPair() {
        boolean hasUsername = ImportManagerProperties.hasProperty(apnUsernamePropertyName);
        boolean hasPassword = ImportManagerProperties.hasProperty(apnPasswordPropertyName);

        if (hasUsername && hasPassword) {
            return;
        } else if (!hasUsername && !hasPassword) {
            LOG.error("Both a username and password must be passed in using the \"username\" and \"password\" arguments");
            System.exit(1);
        } else if (hasUsername) {
            LOG.error("The \"password\" argument is required when defining a username with \"username\"");
            System.exit(1);
        } else {
            LOG.error("The \"username\" argument is required when defining a password with \"password\"");
            System.exit(1);
        }
    }
    
    /**
     * With ddl_ds set, exactly one of ddl_path or flyway_path must be set, and its comma-separated
     * count must equal the datastore count. Without ddl_ds, neither may be set. For example,
     * ddl_ds "a,b" with flyway_path "p1" splits into 2 and 1 entries and exits.
     */
    public static void validateDDL() {

        boolean hasDdl = ImportManagerProperties.hasProperty(ddlPathPropertyName);
        boolean hasFlyway = ImportManagerProperties.hasProperty(flywayPathPropertyName);
        boolean hasDs = ImportManagerProperties.hasProperty(ddlDsPropertyName);
        
        if (hasDs) {
            
            // String.split drops trailing empty parts, so "a,b," counts as 2 datastores.
            String[] datastores = ImportManagerProperties.getProperty(ddlDsPropertyName).split(",");
            
            if (!hasDdl && !hasFlyway) {
                LOG.error(ONLY_DDL_DS_ERROR_MESSAGE);
                System.exit(1);
            } else if (hasDdl && hasFlyway) {
                LOG.error(BOTH_DDL_AND_FLYWAY_ERROR_MESSAGE);
                System.exit(1);
            } else if (hasFlyway) {
                String[] flywayPaths = ImportManagerProperties.getProperty(flywayPathPropertyName).split(",");
                if (flywayPaths.length != datastores.length) {
                    LOG.error(FLYWAY_AND_DS_NUM_DIFFERENT_ERROR_MESSAGE);
                    System.exit(1);
                }
            } else if (hasDdl) {
                String[] ddlpaths = ImportManagerProperties.getProperty(ddlPathPropertyName).split(",");
                if (ddlpaths.length != datastores.length) {
                    LOG.error(DDL_AND_DS_NUM_DIFFERENT_ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        } else {
            if (hasDdl) {
                LOG.error(DDL_WITHOUT_DS_ERROR_MESSAGE);
                System.exit(1);
            } else if (hasFlyway) {
                LOG.error(FLYWAY_WITHOUT_DS_ERROR_MESSAGE);
                System.exit(1);
            }
        }
    }
    
    /**
     * validateDDL exits on any problem, so reaching hasDdlPath = true means the DDL or Flyway
     * settings and the datastore settings have already passed.
     */
    public static void validateAppOrACPathOrDdlPair() {
        boolean hasDdl = ImportManagerProperties.hasProperty(ddlPathPropertyName);
        boolean hasFlyway = ImportManagerProperties.hasProperty(flywayPathPropertyName);

        boolean hasDdlPath = false;
        if (hasDdl || hasFlyway) {
            validateDDL();
            hasDdlPath = true;
        }

        boolean hasPath = ImportManagerProperties.hasProperty(applicationPathPropertyName) ||
                ImportManagerProperties.hasProperty(adminConsolePathPropertyName) ||
                hasDdlPath;
        
        if (!hasPath) {
            LOG.error("The \"application_path\" or \"admin_console_path\" option or a valid DDL and DS pair must be provided.");
            System.exit(1);
        }
    }
    
    /**
     * Exits on the first submitted key not in the valid set; the cast expects every key to be a
     * String. This message goes to standard output, not the log.
     */
    public static void validatePropertyNames() {      
        Set<Object> submittedPropertyNames = ImportManagerProperties.getAllSubmittedPropertyNames();
        HashSet<String> validPropertyNames = ImportManagerProperties.getAllValidPropertyNames();
        for(Object submittedName : submittedPropertyNames) {
            String propertyName = (String)submittedName;
            if(!validPropertyNames.contains(propertyName)) {
                System.out.println("Invalid parameter: "+submittedName+". Please check your "+ImportUtils.IMPORT_MANAGER_PROPERTIES_FILENAME+" file.");
                System.exit(1);
            }
        }
    }
    
    /*
     * Exits unless the ZIP is an exported application, contains patches.xml,
     * or contains a nested ZIP holding an exported application.
     */
    public static void validateApplicationOrMultiPatch(File applicationZip) throws IOException {
        
        // matches() tests the whole name, so this accepts any entry under an application/ folder
        // at the ZIP root, including the folder entry itself.
        String application_regex = "application/.*";
        ZipFile appZip = new ZipFile(applicationZip);
        
        // patches.xml must sit at the ZIP root; a nested one does not count.
        boolean isPatchesFile = (appZip.getEntry("patches.xml") != null) ? true : false;
        boolean isApplicationFile = false;
        boolean isVersionedApp = false;
        
        Enumeration<? extends ZipEntry> entries = appZip.entries();     
        
        // Entries are checked in ZIP order. The loop stops at the first application/ entry or at
        // the first entry whose name ends in .zip, so at most one nested ZIP is opened and later
        // entries are never examined.
        while (entries.hasMoreElements()) {
            ZipEntry nextElement = entries.nextElement();
 
            // if this is a raw exported application zip
            if(nextElement.getName().matches(application_regex)) {
                isApplicationFile = true;
                break;
            }
            
            // if this is a packaged exported application zip
            if (nextElement.toString().matches(".*\\.zip")) {
                
                // Streams the nested ZIP from inside the outer one without extracting it. The .zip
                // test is case-sensitive, so a name ending in .ZIP is not opened.
                ZipInputStream stream = new ZipInputStream(appZip.getInputStream(nextElement));
                ZipEntry entry;
                while((entry = stream.getNextEntry()) != null) {
                    
                    // if this is a packaged exported application zip
                    if(entry.getName().matches(application_regex)) {
                        isVersionedApp = true;
                        break;
                    }
                }
                stream.close();
                // Breaks the outer loop even if the nested ZIP held no application/ entry.
                break;
            }
        }
        appZip.close();

        // Any one of the three shapes is enough; otherwise the logged message asks for a uuid.
        if(isApplicationFile || isPatchesFile || isVersionedApp) {
            return;
        }
        
        LOG.error(APPLICATION_IMPORT_ERROR_MESSAGE);
        System.exit(1);
    }
    
    /**
     * Exits when the ZIP has an application folder or patches.xml at its root, so only a ZIP with
     * neither passes as a patch.
     */
    public static void validatePatch(File applicationZip) throws IOException {
        
        Path zipPath = applicationZip.toPath();
        // The (ClassLoader) cast selects the Path and ClassLoader overload of newFileSystem.
        FileSystem appSystem = FileSystems.newFileSystem(zipPath,(ClassLoader)null);
        // Both paths are relative, so they resolve against the ZIP file system's root.
        Path applicationFolder = appSystem.getPath(APPLICATION_SUBFOLDER_NAME);
        Path patchesXML = appSystem.getPath(PATCHES_FILE_NAME+CONTENT_META_EXTENSION);
        
        // if this is not a patch
        if(Files.exists(applicationFolder) || Files.exists(patchesXML)) {
            LOG.error(PATCH_IMPORT_ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
