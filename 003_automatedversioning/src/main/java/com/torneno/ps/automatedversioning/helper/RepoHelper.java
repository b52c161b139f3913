package com.torneno.ps.automatedversioning.helper;

import java.io.File;

/**
 * Path helpers for files in the local repository.
 */
public class RepoHelper {

    /**
     * Gives the path with every '/' and '\' replaced by the platform separator, so that paths from
     * ZIP entries ("application/x.xml") and from the file system compare alike.
     */
    public static String sanitizePath(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
