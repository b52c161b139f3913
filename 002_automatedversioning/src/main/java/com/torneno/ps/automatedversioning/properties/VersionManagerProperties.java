package com.torneno.ps.automatedversioning.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Settings are read once, at class load, from version-manager.properties. Setters change only the
 * in-memory values.
 */
public class VersionManagerProperties {
	
	private static Logger LOG = Logger.getLogger(VersionManagerProperties.class);
	
	private static Properties property = new Properties();

	static {
		// The relative name resolves against the JVM working directory. A missing file is only
		// logged, so every getter then returns null.
		try (InputStream input = new FileInputStream("version-manager.properties")) {
			property.load(input);
		} catch (FileNotFoundException ex) {
			LOG.error(ex);
		} catch (IOException ex) {
			LOG.error(ex);
		}
	}

	public static String getRepoPath() {
		return property.getProperty("localRepoPath");
	}
	
	public static String getRepoUrl() {
		return property.getProperty("repoUrl");
	}
	
	public static String getVersionType() {
		// Lowercased so "SVN" and "svn" match; throws NullPointerException when the key is absent.
		return property.getProperty("versionControlType").toLowerCase();
	}
	
	public static String getPackagePath() {
		String packagePath = property.getProperty("packagePath");
		// A missing or blank value becomes "".
		return StringUtils.isBlank(packagePath) ? "" : packagePath;
	}
	
	public static String getBranchName() {
		return property.getProperty("branchName");
	}
	
	public static void setRepoPath(String path) {
		property.setProperty("localRepoPath", path);
	}
	
	public static void setRepoUrl(String url) {
		property.setProperty("repoUrl", url);
	}
	
	public static void setVersionType(String type) {
		property.setProperty("versionControlType", type);
	}
	
	public static void setPackagePath(String path) {
		property.setProperty("packagePath", path);
	}

	public static String getTrunkName() {
		return property.getProperty("svnTrunk");
	}
	
	public static void setTrunkName(String svnTrunk) {
		property.setProperty("svnTrunk", svnTrunk);
	}
	
	/**
	 * Appends the trunk folder to the repo path, e.g. "/repo" becomes "/repo/trunk". Each call
	 * appends again, and a missing folder exits the JVM.
	 */
	public static void setLocalTrunk() {
		if(isSvn()) {
			final String trunkName = StringUtils.isBlank(getTrunkName()) ? "trunk" : getTrunkName();
			setRepoPath(getRepoPath() + File.separator + trunkName);
			
			if(!new File(getRepoPath()).exists()) {
				LOG.error("The trunk name provided does not exist in the repo. Exiting.");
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
		property.setProperty("branchName", branchName);
	}

}
