package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.helper.RepoHelper;
import com.torneno.ps.automatedversioning.helper.UpdateAppXmlHelper;
import com.torneno.ps.automatedversioning.helper.Version;
import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Shared folder names, property keys and file helpers used while building and unpacking packages.
 */
public class VersionUtils {

    private static final Logger LOG = Logger.getLogger(VersionUtils.class);

    private static final Version VER_7_0_0_0 = Version.parse("7.0.0.0", "");
    private static final Version VER_16_2_0_0 = Version.parse("16.2.0.0", "");
    private static final Version VER_16_3_0_0 = Version.parse("16.3.0.0", "");

    private static final String PROCESS_MODEL_SUBFOLDER_PATH = "processModel" + File.separator;

    public static final String CONTENT_SUBFOLDER_NAME = "content/";

    public static final String CONTENT_SUBFOLDER_PATH = "content" + File.separator;

    public static final String CONTENT_SUBFOLDER = "content";

    public static final String CONTENT_META_EXTENSION = ".xml";

    public static final String CONTENT_META_FILE_ELEMENT = "//contentHaul//file";

    public static final String APPLICATION_FILES_FOLDER_NAME = "application_files";

    public static final String META_INF_FOLDER = "META-INF";

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");

    public static final String DDL_FILES_FOLDER_NAME = "ddl_files";

    public static final String APPLICATION_SUBFOLDER_NAME = "application";

    public static final String APPLICATION_XML_SUBFOLDER_PATH = APPLICATION_SUBFOLDER_NAME + File.separator;

    public static final String ADMIN_CONSOLE_SUBFOLDER_NAME = "adminSetting";

    public static final String METADATA_FILE_NAME = "metadata.properties";

    public static final String PACKAGE_FILE_NAME_BASE = "import_package";

    /**
     * The timestamp is fixed once when the class loads, so every use within a run gets the same
     * name, shaped like import_package_yyyyMMdd_HHmm.zip.
     */
    public static final String PACKAGE_FILE_NAME_ZIP = PACKAGE_FILE_NAME_BASE + "_"
            + dateFormat.format(new Date()) + ".zip";

    public static final String APPLICATION_FILE_NAME_BASE = APPLICATION_SUBFOLDER_NAME;

    /**
     * The timestamp is fixed when the class loads, so every use within one run shares the same
     * name.
     */
    public static final String APPLICATION_FILE_NAME_ZIP = APPLICATION_FILE_NAME_BASE + "_" + dateFormat.format(new Date()) + ".zip";

    public static final String VERSION_MANAGER_PROPERTIES_FILENAME = "version-manager.properties";

    public static final String APPLICATION_SUBFOLDER_PATH = APPLICATION_FILES_FOLDER_NAME + File.separator + APPLICATION_SUBFOLDER_NAME;

    public static final String ROOT_ELEMENT_NAME = "applicationHaul";

    // Property fields from version-manager.properties
    public static final String REPO_PATH_PROPERTY = "localRepoPath";
    public static final String SVN_TRUNK_NAME = "svnTrunk";
    public static final String REPO_URL_PROPERTY = "repoUrl";
    public static final String PACKAGE_PATH_PROPERTY = "packagePath";
    public static final String BRANCH_NAME_PROPERTY = "branchName";
    public static final String VERSION_CONTROL_TYPE = "versionControlType";

    public static final int BUFFER_SIZE = 4096;

    public static final byte WHITESPACE_BYTE = 32;

    public static final String FIRST_COMMIT = "FIRST_COMMIT";

    public static final String LAST_COMMIT = "LAST_COMMIT";

    public static final String RELEASE_BRANCH_NAME = "master";

    //from path to local repo
    public static File createFile(String shortFilePath, boolean createFileIfNotExists) {
        // In SVN mode the path set by setLocalTrunk is used to resolve the file, and the saved
        // path is put back afterwards.
        String originalRepo = null;
        if(VersionManagerProperties.isSvn()) {
            originalRepo = VersionManagerProperties.getRepoPath();
            VersionManagerProperties.setLocalTrunk();
        }
        File newFile = new File(VersionManagerProperties.getRepoPath(), shortFilePath);
        // mkdirs creates the whole path as directories, including the last element.
        if (!newFile.exists() && createFileIfNotExists )
            newFile.mkdirs();
        if(VersionManagerProperties.isSvn())
            VersionManagerProperties.setRepoPath(originalRepo); //restore the original repo path
        return newFile;
    }

    /**
     * Creates a File object that stores a desired directory's filepath from the repository
     * path provided and file path provided. If createFileIfNotexists is set to "true" and
     * the directory specified does not exist, it will create the directory.
     *
     * @param shortFilePath       The relative filepath of desired directory from the repositoryPath
     * @param createFileIfNotExists     Boolean that creates a file if it doesn't exists
     * @param repoPath A filepath representing where the local repository is located
     * @return
     */
    public static File createFile(String shortFilePath, boolean createFileIfNotExists, String repoPath) {
        File newFile = new File(repoPath, shortFilePath);
        // The path is created as a directory, including missing parents, never as a regular file.
        if (!newFile.exists() && createFileIfNotExists) {
            newFile.mkdirs();
        }
        return newFile;
    }

    /**
     * See if a file exists at the desired file path, log and exit if it is not found
     *
     * @param file file path to check
     * @return true if found
     */
    public static boolean checkIfFileExists(File file) {
        if (!file.exists()) {
            LOG.error("File not found at: " + file.getAbsolutePath() + ". Please specify another path. Exiting.");
            System.exit(1);
        }
        return true;
    }

    /**
     * Unzip a ZIP file to the provided destination directory path.
     *
     * @param zipPath to the input ZIP file to be unzipped
     * @param destinationPath where to unpack the ZIP file's contents
     * @return List of Files within the zip
     */
    public static List<File> unzipToPath(String zipPath, String destinationPath, boolean markAsChanged)
            throws IOException, ParserConfigurationException, SAXException, TransformerException {
        checkIfFileExists(new File(zipPath));
        File destFile = new File(destinationPath);
        // Only the parent is created here. The destination folder and its subfolders come from
        // mkdirs on each entry or its parent.
        if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        List<File> fileList = new ArrayList<File>();
        // The version is read from the manifest in a separate pass over the archive, before
        // streaming starts, because every entry's decision depends on it.
        Version appianVersion = getAppianVersion(zipPath);
        try (FileInputStream fis = new FileInputStream(zipPath);
                ZipInputStream zis = new ZipInputStream(fis)) {
            // One builder is shared by all entries of this archive. It is reset after each parse
            // so it can be reused.
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // These settings stop parsing of package XML from loading external entities or DTDs.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            ZipEntry ze = zis.getNextEntry();
            /* Go through zip file */
            while (ze != null) {
                String filePath = destinationPath + File.separator + ze.getName();
                // The check runs before anything is written for the entry. A failure throws and
                // ends the whole unzip, and files already extracted stay on disk.
                ensureWithinDirectory(destinationPath, filePath, ze.getName());
                if (!ze.isDirectory()) {
                    // From Appian 16.2.0.0 only application files and process models
                    // are marked as changed, from 16.3.0.0 only application files
                    boolean overrideMarkAsChanged = shouldMarkAsChanged(filePath, appianVersion, markAsChanged);
                    fileList.add(extractFile(docBuilder, zis, filePath, overrideMarkAsChanged));
                } else {
                    File dir = new File(filePath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            return fileList;
        }
    }

    /**
     * Ensures that a path built from a ZIP entry name resolves inside the destination directory.
     *
     * @param destinationPath directory the ZIP file is unpacked into
     * @param filePath path built from the destination directory and the entry name
     * @param entryName name of the ZIP entry
     * @throws IOException if the entry resolves outside the destination directory
     */
    private static void ensureWithinDirectory(String destinationPath, String filePath, String entryName) throws IOException {
        // Both paths are made canonical, so ".." segments and symbolic links are resolved before
        // the comparison. Path.startsWith matches whole name elements, so a sibling such as
        // "dest2" does not count as inside "dest".
        File baseDir = new File(destinationPath + File.separator).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("ZIP entry is outside of the target directory: " + entryName);
        }
    }

    /**
     * Decides whether a file should be marked as changed, based on its path and
     * the Appian version of the package.
     * @param filePath
     * @param version
     * @param markAsChanged
     * @return
     */
    public static boolean shouldMarkAsChanged(String filePath, Version version, boolean markAsChanged) {
        String sanitizedFilePath = RepoHelper.sanitizePath(filePath);

        if (version.compareTo(VER_16_3_0_0) >= 0) {
            // This is a substring test, so any path containing the application folder segment
            // qualifies, wherever it sits.
            if (sanitizedFilePath.contains(APPLICATION_XML_SUBFOLDER_PATH)) {
                return true;
            }
            return false;
        }

        if (version.compareTo(VER_16_2_0_0) >= 0) {
            if (sanitizedFilePath.contains(APPLICATION_XML_SUBFOLDER_PATH) ||
                    sanitizedFilePath.contains(PROCESS_MODEL_SUBFOLDER_PATH)) {
                return true;
            }
            return false;
        }

        return markAsChanged;
    }

    /**
     * Extract a ZIP file to the given location.
     *
     * @param zipIn ZipInputStream of ZIP file to extract
     * @param destPath path of the directory to extract to.
     * @param markAsChanged if true and the file exists, update the comment of an xml/xsd file,
     *                      or write whitespace to the end of any other file if contents are the same
     * @return File from zip file
     */
    private static File extractFile(DocumentBuilder docBuilder, ZipInputStream zipIn, String destPath, boolean markAsChanged) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        File destFile = new File(destPath);
        File parentFile = new File(destFile.getParent());
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        String extension = FilenameUtils.getExtension(destPath);
        // Only files that already exist can be marked. New files count as changed anyway, and go
        // straight to their final path.
        if (markAsChanged && destFile.exists()) { // First unzip as a temporary file, check if the files are equal then mark it as changed.
            // The temporary copy sits next to the destination. It is copied over the destination
            // and then deleted, so the destination is replaced only after the entry is fully
            // written.
            File tempDestFile = new File(parentFile, "temp_" + destFile.getName());
            writeUnzippedFile(zipIn, tempDestFile);
            // The extension test is case-sensitive, so "XML" files take the byte-marking branch.
            if (extension.equals("xml") || extension.equals("xsd")) {
                try (FileInputStream fis = new FileInputStream(tempDestFile);
                        InputStreamReader isr = new InputStreamReader(fis,"UTF-8")) {
                    InputSource is = new InputSource(isr);
                    is.setEncoding("UTF-8");
                    Document doc = docBuilder.parse(is);
                    docBuilder.reset();
                    UpdateAppXmlHelper.updateComment(doc);
                    UpdateAppXmlHelper.overwriteXmlFile(doc, tempDestFile);
                    LOG.info("Successfully extracted and updated XML/XSD file " + destPath);
                }
            } else {
            	// A non-XML file whose contents differ from the existing one already shows as
            	// changed, so only identical files get the extra byte.
            	if(FileUtils.contentEquals(tempDestFile, destFile)) {
            		markFileAsChanged(tempDestFile);
            	}
                LOG.info("Successfully extracted and updated file " + destPath);
            }
            FileUtils.copyFile(tempDestFile, destFile);
            tempDestFile.delete();
        } else {
            writeUnzippedFile(zipIn, destFile);
            LOG.info("Successfully extracted file " + destPath);
        }
        return destFile;
    }

    /**
     * Helper method to write the ZipInputStream to a file.
     *
     * @param zipIn zip input stream to get data from
     * @param fileToWrite file to write to
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void writeUnzippedFile(ZipInputStream zipIn, File fileToWrite) throws FileNotFoundException, IOException {
        byte[] bytesIn = new byte[BUFFER_SIZE];
        try (FileOutputStream fos = new FileOutputStream(fileToWrite)) {
            int len = 0;
            // ZipInputStream.read returns -1 at the end of the current entry, so this copies
            // exactly one entry.
            while ((len = zipIn.read(bytesIn)) > 0) {
                fos.write(bytesIn, 0, len);
            }
        }
    }

    /**
     * Helper method to write whitespace to end of file.
     *
     * @param destFile the file to append whitepsace to
     * @throws IOException
     */
    private static void markFileAsChanged(File destFile) throws IOException {
    	// "rwd" mode writes the content change straight to the storage device before the copy that
    	// follows.
    	try (RandomAccessFile raf = new RandomAccessFile(destFile, "rwd")) {
    		// The space is appended after the last byte, so the contents stay and always differ,
    		// e.g. a 10-byte file gets an 11th byte; an empty file becomes one space.
    		raf.seek(destFile.length());
    		raf.write(WHITESPACE_BYTE);
    	}
    }

    public static Version getAppianVersion(String zipPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            final ZipArchiveEntry manifestEntry = zip.getEntry("META-INF/MANIFEST.MF");
            if (manifestEntry != null) {
                try (InputStream is = zip.getInputStream(manifestEntry)) {
                    final Manifest manifest = new Manifest(is);
                    final String appianVersion = manifest.getMainAttributes().getValue("Appian-Version");
                    if (StringUtils.isNotEmpty(appianVersion)) {
                        return new Version(appianVersion);
                    }
                }
            }
        }
        return VER_7_0_0_0; // default when no Appian version is found
    }
}
