package com.duowan.mobile.utils;

import android.os.Environment;

import com.duowan.mobile.framework.BasicConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BasicFileUtils {
    private BasicFileUtils() {
    }

    /** The app's folder on external storage, named by BasicConfig's external folder name. */
    public static String getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), BasicConfig.getExternalFolderName()).getAbsolutePath();
    }

    public static boolean isFileExisted(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean ensureDirExists(String dir) {
        if (dir == null) {
            return false;
        }
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean rm(String path) {
        return path != null && rm(new File(path));
    }

    private static boolean rm(File f) {
        File[] subs = f.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                rm(sub);
            }
        }
        return f.delete();
    }

    public static boolean removeFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean renameFile(String from, String to) {
        return from != null && to != null && new File(from).renameTo(new File(to));
    }

    public static boolean copyFile(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            YLog.error("BasicFileUtils", "copy %s to %s failed: %s", from, to, e);
            return false;
        }
    }

    /** The folder part of a path, without the last separator; "" when there is none. */
    public static String getDirOfFilePath(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf(File.separatorChar);
        return i < 0 ? "" : path.substring(0, i);
    }

    /** The name after the last '/', without a query. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int q = path.indexOf('?');
        String p = q < 0 ? path : path.substring(0, q);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The extension with its dot, such as ".jpg"; "" when the name has none. */
    public static String getFileExt(String path) {
        String name = getFileName(path);
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }
}
