package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Shared folder names, property keys and file helpers used while building and unpacking packages.
 */
public class VersionUtils {

	private final static Logger LOG = Logger.getLogger(VersionUtils.class);
	// Folder constants
	public static final String APPLICATION_FILES_FOLDER_NAME = "application_files";
	public static final String META_INF_FOLDER = "META-INF";
	
	// Date formatting for labels
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
	public static final String DDL_FILES_FOLDER_NAME = "ddl_files";
	public static final String APPLICATION_SUBFOLDER_NAME = "application";	
	
	// Resource locations
	public static final String METADATA_FILE_NAME = "metadata.properties";	
	public static final String PACKAGE_FILE_NAME_BASE = "import_package";
	/**
	 * The timestamp is fixed once when the class loads, so every use within a run gets the same
	 * name, shaped like import_package_yyyyMMdd_HHmm.zip.
	 */
	public static final String PACKAGE_FILE_NAME_ZIP = PACKAGE_FILE_NAME_BASE + "_"
			+ dateFormat.format(new Date()) + ".zip";
	public static final String APPLICATION_FILE_NAME_BASE = "application";
	public static final String APPLICATION_FILE_NAME_ZIP = APPLICATION_FILE_NAME_BASE + "_"
			+ dateFormat.format(new Date()) + ".zip";
	public static final String VERSION_MANAGER_PROPERTIES_FILENAME = "version-manager.properties";
	/**
	 * Gives application_files/application with the platform separator.
	 */
	public static final String APPLICATION_SUBFOLDER_PATH = VersionUtils.APPLICATION_FILES_FOLDER_NAME + File.separator
			+ VersionUtils.APPLICATION_SUBFOLDER_NAME;
		
	// XML tags

	public static final String ROOT_ELEMENT_NAME = "applicationHaul";

	
	// Property fields from version-manager.properties
	public static final String REPO_PATH_PROPERTY = "localRepoPath";
	public static final String SVN_TRUNK_NAME = "svnTrunk";
	public static final String REPO_URL_PROPERTY = "repoUrl";
	public static final String PACKAGE_PATH_PROPERTY = "packagePath";
	public static final String BRANCH_NAME_PROPERTY = "branchName";
	public static final String VERSION_CONTROL_TYPE = "versionControlType";
	
	public static final int BUFFER_SIZE = 4096;
	public static final byte WHITESPACE_BYTE = ' ';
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
	 * Checks to see if a file exists on the filesystem. If not, an
	 * error is logged and the program exits.
	 *
	 * @param file
	 *            File is the File object to verify from the filesystem.
	 * @return true if the file exists
	 */
	public static boolean checkIfFileExists(File file){

		// A missing file ends the JVM, so this method never returns false.
		if (!file.exists()) {
			LOG.error("File not found at:" + file.getAbsolutePath()
					+ ". Please specify another path. Exiting.");
			System.exit(1);
		}
		return true;
	}
	
	// Unzips any file to a provided path
	public static List<File> unzipToPath(String zipPath, String destinationPath, boolean markAsChanged) throws IOException {
		checkIfFileExists(new File(zipPath));
		File destFile = new File(destinationPath);
		// Only the parent is created here. The destination folder itself appears as entries are
		// extracted.
		if(destFile.getParentFile() != null && ! destFile.getParentFile().exists())
			destFile.getParentFile().mkdirs();
		List<File> fileList = new ArrayList<File>();
		File baseFolder = new File(destinationPath + File.separator);
		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
		    ZipEntry ze = zis.getNextEntry();
		    while(ze!=null){
		        String filePath = destinationPath + File.separator + ze.getName();
		        // Entries that resolve outside the destination, such as "../x", abort the unzip.
		        // Entries extracted before that one stay on disk.
		        checkInsideFolder(baseFolder, new File(filePath), ze.getName());
		        if(!ze.isDirectory()) {
		        	// Only file entries are returned; directory entries are not added to the list.
		        	fileList.add(extractFile(zis, filePath, markAsChanged));
		        }	
		        else {
		        	File dir =new File(filePath);
		        	if(!dir.exists())
		        		dir.mkdirs();
		        }
		        zis.closeEntry();
		        ze = zis.getNextEntry();
		    }
		}
		return fileList;
	}
	
	private static void checkInsideFolder(File baseFolder, File target, String entryName) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/dest2" from passing as inside
		// "/data/dest".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
	}
	
	/**
	 * Extracts a zip entry (file entry)
	 * @param zipIn
	 * @param destPath
	 * @param markAsChanged : if set, it will compare with the existing file and touch it if the content is unchanged
	 * @return the extracted file
	 * @throws IOException
	 */
	private static File extractFile(ZipInputStream zipIn, String destPath, boolean markAsChanged) throws IOException {
		File destFile = new File(destPath);
		// getParent is never null here because destPath is always destinationPath plus a separator
		// plus the entry name.
		File parentFile = new File(destFile.getParent());
		if(!parentFile.exists())
			parentFile.mkdirs();
		if(markAsChanged && destFile.exists()) {
			// The new content is staged in the package path under the same base name so it can be
			// compared with the existing file before overwriting it.
			File tempDestFile = new File(VersionManagerProperties.getPackagePath(), destFile.getName());
			writeUnzippedFile(zipIn, tempDestFile);
			// Only identical content is altered. Differing content is copied unchanged.
			if(FileUtils.contentEquals(tempDestFile, destFile)) { //compare equality
		        markFileAsChanged(tempDestFile);
		    }
			FileUtils.copyFile(tempDestFile, destFile);
			tempDestFile.delete(); //delete after copy
		}
		else
			writeUnzippedFile(zipIn, destFile);
		return destFile;
	}
	
	private static void writeUnzippedFile(ZipInputStream zipIn, File fileToWrite) throws FileNotFoundException, IOException {
		byte[] bytesIn = new byte[BUFFER_SIZE];
	    try (FileOutputStream fos = new FileOutputStream(fileToWrite)) {
	        int len;
	        // read returns -1 at the end of the current entry, which ends the loop without reading
	        // into the next entry.
	        while ((len = zipIn.read(bytesIn)) > 0) {
	            fos.write(bytesIn, 0, len);
	        }
	    }
	}
	
	private static void markFileAsChanged(File destFile) throws IOException {
		//modify file to get it to the List Changed Files on Appian
		try (RandomAccessFile raf = new RandomAccessFile(destFile, "rwd")) {
		    // This overwrites the last byte with a space rather than appending one. A file that
		    // already ends in a space keeps the same content, and an empty file makes seek(-1)
		    // throw IOException. Mode "rwd" writes the content through to storage on each write.
		    raf.seek(destFile.length() - 1);
		    raf.write(WHITESPACE_BYTE);
		}
	}
}
