/*
 * Stand-in for the file-path helpers of the outside "androidlib" utility library, which no
 * registry serves.
 */
package com.yy.androidlib.util.apache;

public class FileUtils {

    /** "/a/b/c.jpg" gives "/a/b"; a path without a separator gives "". */
    public static String getDirOfFilePath(String filePath) {
        if (filePath == null) return null;
        int i = filePath.lastIndexOf('/');
        return i < 0 ? "" : filePath.substring(0, i);
    }

    /** "/a/b/c.jpg" gives "c.jpg". */
    public static String getFileName(String filePath) {
        if (filePath == null) return null;
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }
}
