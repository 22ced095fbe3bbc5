/*
 * Builds paths under the external storage root plus the YY_DIR subfolders, reads, copies and
 * deletes files, and checks whether external storage is usable. Instances pair a File with a
 * FileOutputStream wrapped in a BufferedOutputStream. The static factories (createTempFile,
 * createImageFile, createLogoFile, openFile) pick or create the file, the private constructor
 * opens the streams, the write overloads fill the buffer, and close must be called to flush it to
 * disk. IMG_FOLDERS and FOLDERS are built once, at class load, from the path getters. The nested
 * Delist class appends file paths to a list in the record folder and later deletes every listed
 * file on a background task.
 */
package com.duowan.ark.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import com.duowan.ark.app.BaseApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

/**
 * 此类包含了与文件操作相关的函数
 */

public class FileUtils {

    /* 文件存储目录 */
    private static final String IMAGE_DIR = "/image";
    private static final String TEMP_DIR = "/temp";
    private static final String UPDATE_DIR = "/update";
    private static final String VOICE_DIR = "/voice";
    private static final String LOGO_DIR = "/logo";
    private static final String FORUM_LOGO_DIR = "/forum_logo";
    private static final String KTV_DIR = "/KTV";
    private static final String YY_KTV_CFG = "/.ktv";
    private static final String RECORD_DIR = "/record";
    private static final String STAR_CARD_DIR = "/star_card";
    /**
     * Root folder under external storage; each directory constant above is appended after it,
     * which is why they all start with "/".
     */
    private static final String YY_DIR = "/kiwi";
    private static final String UPDATE_FILE = "kiwi.apk";
    /** 活动推荐，缓存的文件名 */
    private static final String ACT_RECOMMAND_FILE = "temp_act_recomm.txt";
    /**
     * Appended to getYYImImageDir, which already ends with "/", so these names carry no leading
     * slash.
     */
    public static final String TEMP_IM_IMAGE = "temp_sendpic.jpg";
    public static final String TEMP_IM_IMAGE_NOPOSTFIX = "temp_sendpic";
    private static final String TEMP_VOICE_FILE = "temp_voice.spx";
    /**
     * Prepended to the file name taken from a URL in getYYThumbImageLocalPath.
     */
    private static final String THUMB_PREFIX = "thumb-";
    /**
     * Read by getYYImReceivedImageDir, which adds a trailing "/"; that path is a member of both
     * IMG_FOLDERS and FOLDERS.
     */
    public static final String RECEIVED_IMAGES_DIR = "/YY\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

    /**
     * Returns "" for a null or empty path, for anything that is not a regular file, or when
     * opening fails; if reading fails partway, the lines read so far are returned. readLine strips
     * line terminators and each line gets "\n" appended, so the result always ends with a newline
     * when the file has text.
     */
    public static String getTxtFileContent(String filePath) {
        InputStream instream = null;
        String ret = "";
        if (StringUtils.isNullOrEmpty(filePath))
            return ret;

        File file = new File(filePath);
        if (!file.isFile()) {
            return ret;
        }
        try {
            // A file sitting directly in the app's private files directory is opened through
            // openFileInput with the bare name, because openFileInput accepts no path separators;
            // for example getFilesDir "/d/files" and path "/d/files/a.txt" lead to
            // openFileInput("a.txt").
            String olddir = BaseApp.gContext.getFilesDir().getPath();
            if (olddir.equals(file.getParent())) {
                instream = BaseApp.gContext.openFileInput(FileUtils.getFileName(filePath));
            }
            else {
                instream = new FileInputStream(file);
            }
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null)
                    ret += line + "\n";
            }
        }
        catch (Exception e) {
            L.error("getTxtFileContent", "read fail, e = " + e);
        }
        finally {
            try {
                if (instream != null) {
                    instream.close();
                }
            }
            catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Returns null when isSDCardMounted is false or the file cannot be created; an existing file
     * is returned as it is, without truncation. The path is the storage root plus dir plus "/"
     * plus filename, so dir must start with "/".
     */
    public static File createFileOnSD(String dir, String filename) {
        File file = null;
        if (FileUtils.isSDCardMounted()) {
            String path = Environment.getExternalStorageDirectory().getPath() + dir;
            // Passing true also creates a .nomedia file in the folder.
            createDir(path, true);

            file = new File(path + "/" + filename);
            try {
                if (!file.exists() && !file.createNewFile()) {
                    file = null;
                }
            }
            catch (IOException e) {
                L.error("FileUtils", "can not create file on SD card");
                file = null;
            }
        }
        return file;
    }

    /**
     * 根据文件路径，返回文件的后缀名
     */
    public static String getFileExtension(String filePath) {
        String fileName = getFileName(filePath);
        if (fileName == null) {
            return null;
        }
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos != -1) {
            return fileName.substring(dotPos);
        }
        return null;
    }

    /**
     * 根据文件路径，返回文件名
     */
    public static String getFileName(String filePath) {
        if (filePath != null) {
            int pos = filePath.lastIndexOf("/") + 1;
            if (pos > 0)
                return filePath.substring(pos);
        }
        return null;
    }

    /**
     * When the name contains a dot, its last position is passed to FP.take together with the name;
     * names that fail the FP.empty check come back unchanged.
     */
    public static String dropExt(String fname) {
        if (!FP.empty(fname)) {
            int pos = fname.lastIndexOf(".");
            if (pos != -1) {
                fname = FP.take(pos, fname);
            }
        }
        return fname;
    }

    /**
     * A zero-length file counts as missing here. findImageOf, fakelog and isValidRecordFile all
     * rely on that rule.
     */
    public static boolean isFileExisted(String filename) {
        if (StringUtils.isNullOrEmpty(filename))
            return false;

        try {
            File file = new File(filename);
            return (file.exists() && file.length() > 0);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The boolean from renameTo is dropped, so callers cannot tell whether the rename happened.
     */
    public static void renameFile(String filename, String newname) {
        try {
            File file = new File(filename);
            file.renameTo(new File(newname));
        }
        catch (Exception e) {
        }
    }

    /**
     * Copies in 2 KB chunks and returns false on any exception, such as a missing source or an
     * unwritable destination. An existing destination is truncated by FileOutputStream before the
     * copy.
     */
    public static boolean CopyFile(String src, String des) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File file = new File(src);
            File outdir = new File(des);
            in = new FileInputStream(file);
            out = new FileOutputStream(outdir);
            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Only the String half of each pair is used; pairs whose path is null are skipped.
     */
    public static void removeFiles(List<Pair<Integer, String>> files) {
        for (Pair<Integer, String> pair : files) {
            if (pair.second != null)
                removeFile(pair.second);
        }
    }

    /**
     * delete file
     */
    public static void removeFile(String filename) {
        if (StringUtils.isNullOrEmpty(filename))
            return;

        try {
            File file = new File(filename);
            file.delete();
        }
        catch (Exception e) {
        }
    }

    /**
     * delete directory
     */
    public static void removeDir(String filename) {
        File f = new File(filename);
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        f.delete();
    }

    /**
     * findImageOf walks this list in this order and returns the first hit, so earlier folders win.
     * The getters it calls read only compile-time constant strings, so running this initializer
     * before the later static fields is fine.
     */
    private static List<String> IMG_FOLDERS = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add(getYYImageDir());
            add(getYYImReceivedImageDir());
            add(getStarCardDir());
        }
    };

    /**
     * Being a TreeSet, it drops duplicates and iterates in sorted order. getYYTempDir has no
     * trailing "/" while getYYImImageDir does, so the temp folder would show up twice if both were
     * added.
     */
    private static Set<String> FOLDERS = new TreeSet<String>() {
        private static final long serialVersionUID = 1L;
        {
            add(getYYTempDir());
            add(getYYImageDir());
            add(getYYImReceivedImageDir());
            add(getYYImVoiceDir());
            add(getStarCardDir());
            add(getYYRecordDir());
            add(getYYKTVDir());
        }
    };

    /**
     * build the local file in the temp folder, by file name parsed from URL
     * 
     * @return the local file, null if the url is empty
     */
    public static File getFileFromURL(String url) {
        if (StringUtils.isNullOrEmpty(url)) {
            return null;
        }
        int idx = url.lastIndexOf('/');
        return new File(getYYImImageDir() + url.substring(idx + 1));
    }

    /**
     * Same name extraction as above, but resolved against the given folder through File(parent,
     * child).
     */
    public static File getFileFromURL(String folder, String url) {
        if (StringUtils.isNullOrEmpty(url)) {
            return null;
        }
        int idx = url.lastIndexOf('/');
        return new File(folder, url.substring(idx + 1));
    }

    /**
     * Delegates to availableMemInSDcard, so "mounted" here also requires at least 10 KB of free
     * space.
     */
    public static boolean isSDCardMounted() {
        return availableMemInSDcard();
    }

    /**
     * getBlockSize and getAvailableBlocks are stored in long variables before multiplying, so the
     * product cannot overflow int. For example 3 free blocks of 4096 bytes give 12288 / 1024 = 12
     * KB, which meets the 10 KB minimum.
     */
    public static boolean availableMemInSDcard() {
        boolean available = false;

        boolean externalStorageAvailable = externalStorageExist();

        if (externalStorageAvailable) {
            File storageDir = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(storageDir.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            long availKBytes = availableBlocks * blockSize / 1024;

            long minAvailKBytes = 10;
            if (availKBytes >= minAvailKBytes) {
                available = true;
            }
        }

        return available;
    }

    /**
     * MEDIA_MOUNTED_READ_ONLY is a different state string, so read-only storage yields false.
     */
    public static boolean externalStorageExist() {
        String extFileState = android.os.Environment.getExternalStorageState();
        if (extFileState.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * No trailing "/", unlike getYYImImageDir, which points at the same temp folder.
     */
    public static String getYYTempDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + TEMP_DIR;
        return path;
    }

    public static String getYYImageDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + IMAGE_DIR;
        return path;
    }

    public static String getYLoDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + LOGO_DIR;
        return path;
    }

    /**
     * Returns null when the url has no "/", because getFileName does.
     */
    public static String getForumLogoPathFromUrl(String aUrl) {
        String fileName = getFileName(aUrl);
        if (fileName != null) {
            String path = Environment.getExternalStorageDirectory().getPath();
            return path + YY_DIR + FORUM_LOGO_DIR + "/" + fileName;
        } else {
            return null;
        }
    }

    public static String getStarCardDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + STAR_CARD_DIR;
        return path;
    }

    /**
     * concatPath keeps the join to a single "/" between the directory and the name.
     */
    public static String getStarCardPathFromUrl(String url) {
        String fileName = getFileName(url);
        return (fileName != null) ? concatPath(getStarCardDir(), fileName) : null;
    }

    /**
     * return the image file path the image url maps to, null if the url has no file name
     */
    public static String imageOf(String imgurl) {
        String fname = getFileName(imgurl);
        return (fname != null) ? concatPath(getYYImageDir(), fname) : null;
    }

    /**
     * When s starts with prefix, the result comes from FP.drop with FP.length of the prefix;
     * otherwise s is returned unchanged. A null s throws.
     */
    public static String dropPrefix(String s, String prefix) {
        return s.startsWith(prefix) ? FP.drop(FP.length(prefix), s) : s;
    }

    /**
     * If p1 already ends with "/", no separator is added; otherwise one is inserted. Either way,
     * p2 first goes through dropPrefix with "/".
     */
    public static String concatPath(String p1, String p2) {
        return p1.endsWith("/") ? p1 + dropPrefix(p2, "/") : p1 + "/" + dropPrefix(p2, "/");
    }

    /**
     * Starts from "" and concatPath("", s) inserts "/", so ("a","b") gives "/a" and then "/a/b":
     * the result always starts with "/". With no fragments it returns "".
     */
    public static String concatPaths(String... pathFragments) {
        String path = "";
        for (String s : pathFragments) {
            path = concatPath(path, s);
        }
        return path;
    }

    /**
     * 
     * 去每个文件夹下查找是否存在此文件
     * 
     * @param imgUrl 远程图片URL；尝试从中解析出文件名
     * @return 该文件的路径（如果存在），null（如果不存在）
     */
    public static String findImageOf(String imgUrl) {
        String fname = getFileName(imgUrl);
        if (fname != null) {
            for (String path : IMG_FOLDERS) {
                String path2check = concatPath(path, fname);
                if (isFileExisted(path2check)) {
                    return path2check;
                }
            }
        }

        return null;
    }

    public static String getYYUpdateDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + UPDATE_DIR;
        return path;
    }

    public static String getYYImTempImagePath() {
        return getYYImImageDir() + TEMP_IM_IMAGE;
    }

    /**
     * The postfix is appended as given; ".png" gives the temp folder plus "temp_sendpic.png", and
     * ".jpg" gives the same path as the overload above.
     */
    public static String getYYImTempImagePath(String postfix) {
        return getYYImImageDir() + TEMP_IM_IMAGE_NOPOSTFIX + postfix;
    }

    /**
     * Points at the temp folder, not IMAGE_DIR, and ends with "/"; the IM image, thumbnail and
     * URL-file helpers all append bare names to it.
     */
    public static String getYYImImageDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + TEMP_DIR + "/";
        return path;
    }

    public static String getYYImReceivedImageDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + RECEIVED_IMAGES_DIR + "/";
        return path;
    }

    /**
     * The argument is used whole as the file name, without stripping anything before a "/"; "/" is
     * added because getYYImageDir has no trailing slash.
     */
    public static String getYYImageFilePath(String url) {
        String filename = url;
        return getYYImageDir() + "/" + filename;
    }

    public static String getYYTempVoiceFilePath() {
        return getYYVoicePath(TEMP_VOICE_FILE);
    }

    /**
     * Resolves inside the app's private files directory, so BaseApp.gContext must already be set.
     */
    public static String getYYActRecommFilename() {
        File file = BaseApp.gContext.getFileStreamPath(ACT_RECOMMAND_FILE);
        return file.getPath();
    }

    public static String getYYImVoiceDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + VOICE_DIR + "/";
        return path;
    }

    public static String getYYKTVDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + KTV_DIR + "/";
        return path;
    }

    public static String getYYRecordDir() {
        String path = Environment.getExternalStorageDirectory().getPath();
        path = path + YY_DIR + RECORD_DIR + "/";
        return path;
    }

    /**
     * 获取语音消息的文件路径
     */
    public static String getYYImVoiceFilePathFromUrl(String url) {
        String fileName = getFileName(url);
        if (!StringUtils.isNullOrEmpty(fileName))
            return getYYImVoiceDir() + fileName;
        return null;
    }

    /**
     * get ktv file path
     */
    public static String getYYKtvFilePathFromUrl(String url) {
        String fileName = getFileName(url);
        if (!StringUtils.isNullOrEmpty(fileName))
            return getYYKTVDir() + fileName;
        return null;
    }

    /**
     * get ktv config file path
     */
    public static String getYYKtvCfgFile(String url) {
        return getYYKTVDir() + YY_KTV_CFG;
    }

    /**
     * Only the part after the last "/" is kept. A null name yields the voice directory itself,
     * ending with "/".
     */
    public static String getYYVoicePath(String filename) {
        if (filename != null) {
            int index = filename.lastIndexOf('/');
            if (index != -1) {
                filename = filename.substring(index + 1);
            }
        }
        else {
            filename = "";
        }

        String path = getYYImVoiceDir() + filename;
        return path;
    }

    public static String getYLoFilePath(String filename) {
        return getYLoDir() + "/" + filename;
    }

    /**
     * Creates the received-images folder, without a .nomedia file, as a side effect; a null url
     * throws. It behaves the same as getYYReceiveImageFileLocalPath.
     */
    public static String getYYImageFileLocalPath(String url) {
        String filename = url;

        int index = url.lastIndexOf('/');
        if (index != -1) {
            filename = url.substring(index + 1);
        }

        String path = getYYImReceivedImageDir();
        createDir(path, false);

        return path + filename;
    }

    public static String getYYReceiveImageFileLocalPath(String url) {
        String filename = url;
        int index = url.lastIndexOf('/');
        if (index != -1) {
            filename = url.substring(index + 1);
        }
        String path = getYYImReceivedImageDir();
        createDir(path, false);
        return path + filename;
    }

    /**
     * Nothing is created here; the caller must make sure the temp folder exists.
     */
    public static String getYYThumbImageLocalPath(String url) {
        String filename = url;
        int index = url.lastIndexOf('/');
        if (index != -1) {
            filename = url.substring(index + 1);
        }

        return getYYImImageDir() + THUMB_PREFIX + filename;
    }

    public static FileUtils createTempFile(Context context, String filename) throws Exception {
        return createTempFile(context, filename, false);
    }

    /**
     * Tries the external temp folder first. If that fails, a context is given and fileOnSdcardOnly
     * is false, it opens a private file with MODE_PRIVATE, which truncates it, and hands that
     * stream to the constructor so no second stream is opened. If both fail, the file stays null
     * and the constructor throws.
     */
    public static FileUtils createTempFile(Context context, String filename, boolean fileOnSdcardOnly) throws Exception {
        File file = createFileOnSD(YY_DIR + TEMP_DIR, filename);
        FileOutputStream fos = null;
        if (file == null && context != null && !fileOnSdcardOnly) {
            try {
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                String filePath = context.getFilesDir() + "/" + filename;
                file = new File(filePath);
            }
            catch (Exception e) {
                L.error("FileUtils", "can not open private file");
            }
        }

        return new FileUtils(file, fos);
    }

    /**
     * Returns false when storage is unavailable; it uses exists, so unlike isFileExisted an empty
     * file counts.
     */
    public static boolean hasImageFile(String filename) {
        boolean ret = false;
        if (FileUtils.isSDCardMounted()) {
            String path = Environment.getExternalStorageDirectory().getPath() + YY_DIR + IMAGE_DIR;
            File file = new File(path + File.separatorChar + filename);
            ret = file.exists();
        }
        return ret;
    }

    public static File getImageFile(String filename) {
        File file = FileUtils.createFileOnSD(YY_DIR + IMAGE_DIR, filename);
        return file;
    }

    public static FileUtils createImageFile(String filename) throws Exception {
        File file = createFileOnSD(YY_DIR + IMAGE_DIR, filename);

        return new FileUtils(file, null);
    }

    public static FileUtils createLogoFile(String filename) throws Exception {
        File file = createFileOnSD(YY_DIR + LOGO_DIR, filename);

        return new FileUtils(file, null);
    }

    /**
     * fos is the raw file stream and bos buffers writes on top of it; close flushes bos before
     * closing both.
     */
    private FileOutputStream fos = null;
    private BufferedOutputStream bos = null;
    private File mFile;

    /**
     * Throws when no file could be created. When no stream is supplied, a new FileOutputStream
     * truncates an existing file, so each instance writes from the start.
     */
    private FileUtils(File file, FileOutputStream stream) throws Exception {
        mFile = file;
        fos = stream;
        if (mFile == null) {
            throw new Exception("YYFileOutput, can not create file output stream");
        }

        if (fos == null) {
            fos = new FileOutputStream(mFile);
        }

        bos = new BufferedOutputStream(fos);
    }

    /**
     * get the update apk file on SD card, creating it if needed
     * 
     * @return apk file, null if it can not be created
     */
    public static File getSDUpdateFile() {
        return createFileOnSD(YY_DIR + UPDATE_DIR, UPDATE_FILE);
    }

    /**
     * Matches UPDATE_DIR + "/" + UPDATE_FILE as text, but it is a separate literal, so changing
     * those constants does not change it.
     */
    public static String getSDUpdateFileFullPath() {
        return "/update/kiwi.apk";
    }

    /**
     * @return "/kiwi", with a "/" before it
     */
    public static String getSDYYRootDir() {
        return YY_DIR;
    }

    /**
     * This name differs from UPDATE_FILE, so the private copy and the external copy have different
     * names.
     */
    public static File getPrivateUpdateFile(Context con) {
        return con.getFileStreamPath("iyy.apk");
    }

    /**
     * An existing file has to be deleted before the file is recreated; a file that does not exist
     * yet is simply created. The SD file passes because getSDUpdateFile has just created it; the
     * private file is created on its first use.
     */
    private static File openUpdateFile(File file) {
        // Returns either a fresh empty file or null; every failure is logged rather than thrown.
        if (file == null || (file.exists() && !file.delete())) {
            L.error("openUpdateFile", file == null ? "file is null" : "file " + file.getPath()
                    + " can not be deleted");
            file = null;
        }
        else {
            try {
                if (!file.createNewFile()) {
                    L.error("openUpdateFile", "createNewFile " + file.getPath() + " failed");
                    file = null;
                }
            }
            catch (Exception e) {
                L.error("openUpdateFile", e);
                file = null;
            }
        }
        return file;
    }

    /**
     * The external update file is tried first; the private-directory file is used only when the
     * external one cannot be opened.
     */
    public static File createUpdateFile(Context con) {
        // on SD card first
        File file = openUpdateFile(getSDUpdateFile());
        L.debug("createUpdateFile", "openUpdateFile on SD, file = " + file);
        if (file == null) {
            // then, on private directory
            file = openUpdateFile(getPrivateUpdateFile(con));
            L.debug("createUpdateFile", "openUpdateFile on private directory, file = " + file);
            file = file != null ? file : null;
        }

        return file;
    }

    /*
     * create all necessary directories of the given file then open the file for further
     * write operations esp. those of FileUtils
     */
    public static FileUtils openFile(String filePath) throws Exception {
        // A path without "/" makes lastIndexOf return -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException. The parent folder also gets a .nomedia file.
        createDir(filePath.substring(0, filePath.lastIndexOf("/")), true);
        File file = new File(filePath);
        if (file.exists() || file.createNewFile()) {
            return new FileUtils(file, null);
        }

        // A null file makes the constructor throw, so a failure here surfaces as an exception,
        // never as a null return.
        return new FileUtils(null, null);
    }

    /**
     * createNewFile simply returns false when .nomedia already exists, so repeated calls are
     * allowed; IO errors are ignored.
     */
    public static void createDir(String path, boolean isImageDir) {
        ensureDirExists(path);
        if (isImageDir) {
            File nomediafile = new File(path + "/.nomedia");
            try {
                nomediafile.createNewFile();
            }
            catch (IOException e1) {
            }
        }
    }

    /**
     * The result of mkdirs is not checked, so callers cannot tell whether the directory was
     * created.
     */
    public static void ensureDirExists(String dir) {
        File filedir = new File(dir);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
    }

    /**
     * ensure the dir of the filePath exists
     * 
     * @return true if the dir exists
     */
    public static boolean ensureFileDirExists(String filePath) {
        String dir = getDirOfFilePath(filePath);
        if (StringUtils.isNullOrEmpty(dir)) {
            return false;
        }
        ensureDirExists(dir);
        return true;
    }

    /**
     * get directory of a file path
     * 
     * @return null if the filePath is an invalid file path, folder path otherwise
     */
    public static String getDirOfFilePath(String filePath) {
        String ret = null;
        if (!StringUtils.isNullOrEmpty(filePath)) {
            int pos = filePath.lastIndexOf(File.separatorChar);
            if (pos != -1) {
                ret = filePath.substring(0, pos);
            }
        }
        return ret;
    }

    /**
     * Creates each FOLDERS path on an AsyncTask worker thread, skipping paths that already exist;
     * unlike createDir, no .nomedia files are made.
     */
    public static void asyncSetupFolders() {
        new AsyncTask<Void, Void, Void>() {
            private void touch(String path) {
                File file = new File(path);
                if (!file.exists()) {
                    ensureDirExists(path);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (String path : FOLDERS) {
                    touch(path);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Defaults to JPEG quality 80.
     */
    public void write(Bitmap bmp) {
        write(bmp, 80);
    }

    /**
     * Always encodes JPEG, whatever the file's extension; the boolean from compress is dropped.
     */
    public void write(Bitmap bmp, int compressRate) {
        bmp.compress(Bitmap.CompressFormat.JPEG, compressRate, bos);
    }

    /**
     * Copies in 4 KB chunks until the stream ends. The input stream is left open for the caller;
     * an IOException is logged and ends the copy at whatever was written.
     */
    public void write(InputStream is) {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int bytes = is.read(buffer);
                if (bytes == -1) {
                    break;
                }

                bos.write(buffer, 0, bytes);
            }
        }
        catch (IOException e) {
            L.error(this, e);
        }
    }

    /**
     * Copies the named file's bytes into this output through write(InputStream).
     */
    public void write(String filename) {
        try {
            FileInputStream is = new FileInputStream(filename);
            write(is);
            is.close();
        }
        catch (Exception e) {
            L.error(this, e);
        }
    }

    public void write(byte[] data) {
        try {
            bos.write(data);
        }
        catch (IOException e) {
            L.error(this, e);
        }
    }

    public void write(byte[] data, int offset, int count) {
        try {
            bos.write(data, offset, count);
        }
        catch (IOException e) {
            L.error(this, e);
        }
    }

    /**
     * Writes sit in the buffer until this flush, so data reaches the file only after close is
     * called.
     */
    public void close() {
        try {
            bos.flush();
            bos.close();
            fos.close();
        }
        catch (IOException e) {
            L.error(this, e);
        }
    }

    public File getFile() {
        return mFile;
    }

    /**
     * File.length returns 0 for a missing file, so absence and emptiness look the same here.
     */
    public static long getFileLength(String path) {
        File tmp = new File(path);
        return tmp.length();
    }

    /**
     * Overwrites path + ".log" with the file's length in decimal; a 2048-byte file gives "2048".
     * Nothing is written unless the file exists and is non-empty.
     */
    public static void fakelog(String path) {
        if (FileUtils.isFileExisted(path)) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new FileWriter(path + ".log", false));
                writer.printf("%d", getFileLength(path));
                writer.close();
            }
            catch (Exception e) {
                if (writer != null)
                    writer.close();
            }
        }
    }

    /**
     * check whether the given record file is valid or not, validity means a known record extension
     * and at least the minimum length for that format
     */
    public static boolean isValidRecordFile(String path) {
        if (!FileUtils.isFileExisted(path)) {
            return false;
        }

        String ext = FileUtils.getFileExtension(path);
        if (ext == null) {
            return false;
        }
        L.verbose(FileUtils.class, "lcy file extension is %s", ext);
        boolean isAAC = ext.equalsIgnoreCase(FileUtils.RECORD_EXT_HIGH_CPU);
        if (!isAAC && !ext.equalsIgnoreCase(FileUtils.RECORD_EXT_LOW_CPU)) {
            L.debug(FileUtils.class, "lcy record extension check failed.");
            return false;
        }
        long length = FileUtils.getFileLength(path);
        long minLength = isAAC ? FileUtils.MIN_LEN_OF_VALID_AAC : FileUtils.MIN_LEN_OF_VALID_WAV;
        boolean valid = length >= minLength;
        L.debug(
                FileUtils.class,
                "lcy file length invalid %d, %d, %s.",
                length, minLength, ext);
        return valid;
    }

    private static final int MIN_LEN_OF_VALID_AAC = 8 * 1024;
    private static final int MIN_LEN_OF_VALID_WAV = 128 * 1024;
    public static final String RECORD_EXT_LOW_CPU = ".wav";
    public static final String RECORD_EXT_HIGH_CPU = ".aac";
    public static final String RECORD_PUBLISH_EXT = ".m4a";

    /** 计算文件夹下所有文件的总大小 */
    public static long getFileSize(java.io.File file) throws Exception {
        long size = 0;
        java.io.File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            }
            else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * converts file to byte array
     */
    public static byte[] fileToByteArray(File file) {
        byte[] byteArray = null;
        if (file.exists() && file.canRead()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                byteArray = streamToBytes(inputStream);
            }
            catch (FileNotFoundException e) {
                L.error(TAG, e);
            }
        }
        return byteArray;
    }

    /**
     * converts inputstream to byte array
     */
    public static byte[] streamToBytes(InputStream inputStream) {
        ByteArrayOutputStream baos = null;
        BufferedInputStream bis = null;
        byte[] content = null;
        try {
            baos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024];
            while (true) {
                int len = bis.read(buffer);
                if (len != -1) {
                    baos.write(buffer, 0, len);

                } else {
                    break;
                }
            }
            content = baos.toByteArray();
            if (content.length == 0) {
                content = null;
            }
        }
        catch (IOException e) {
            L.error(TAG, e);
        }
        finally {
            if (baos != null) {
                try {
                    baos.close();
                }
                catch (IOException e) {
                    L.error(TAG, e);
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (IOException e) {
                    L.error(TAG, e);
                }
            }
        }
        return content;
    }

    private static final Object TAG = FileUtils.class;

    /**
     * Keeps a list of file paths, one per line, in delist.txt in the record folder. FLOG is fixed
     * when Delist is first loaded.
     */
    public static class Delist {
        public static final String FLOG = FileUtils.concatPath(getYYRecordDir(),
                "delist.txt");

        /**
         * Appends one path per call; failures, such as a missing record folder, are silently
         * ignored.
         */
        public static void add(String fname) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(new FileWriter(FLOG, true));
                writer.printf("%s\n", fname);
            }
            catch (Exception e) {
            }
            finally {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            }
        }

        /**
         * Deletion runs on an AsyncTask worker thread, so it returns before any file is removed.
         */
        public static void clear() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return delete();
                }
            }.execute();
        }

        /**
         * Removes every path listed in FLOG. The list file itself is removed only when the whole
         * read finished, so after a failure the list stays for a later clear. It returns null
         * because AsyncTask expects a Void result.
         */
        private static Void delete() {
            boolean ret = false;
            Scanner scanner = null;
            try {
                scanner = new Scanner(new FileReader(FLOG));
                while (scanner.hasNextLine()) {
                    FileUtils.removeFile(scanner.nextLine());
                }
                ret = true;
            }
            catch (Exception e) {
            }
            finally {
                if (scanner != null) {
                    scanner.close();
                }
                if (ret)
                    FileUtils.removeFile(FLOG);
            }
            return null;
        }
    }
}
