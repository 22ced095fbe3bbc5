/*
 * Builds upload and download URLs for rich-media files (screenshots, smileys and audio) and maps a
 * download URL back to a local path. Both URL builders hash the local file with Md5.fileMd5 and
 * choose the host from the last hex characters of that hash. Character 30 is placed at the front
 * of the host, and character 31, modulo the server count, picks an entry of MEDIA_SERVER. Static
 * tables map the operator constants to suffixes and the MediaType numbers to upload scripts and
 * download folders.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.Md5;

import java.io.File;

public class UploadImCommon {
    public static final int CTL = 0; // 电信
    public static final int CNC = 1; // 网通
    /**
     * The numbers 0, 1 and 2 are used as keys into the SparseArrays and as indexes into
     * SUB_FOLDER, so a new type needs entries in both.
     */
    public static enum MediaType {
        SCREEN_SHOT(0), SMILEY(1), AUDIO(2);
        
        private int mNumber;
        private MediaType(int number) {
            this.mNumber = number;
        }
        
        public int number() {
            return mNumber;
        }
    }
    
    private static final String HTTP_PREFIX = "http://";
    private static final int HTTP_PORT = 80;

    /**
     * Maps an operator constant to the suffix placed right after the hash character in the host.
     * Only CTL is used in this file.
     */
    private static final SparseArray<String> OPERATORS = new SparseArray<String>();
    //For MediaType
    private static final SparseArray<String> MEDIA_UPLOAD_PHP_PATHS = new SparseArray<String>();
    private static final SparseArray<String> MEDIA_DOWNLOAD_PHP_PATHS = new SparseArray<String>();
    
    private static final String MOBILE_MEDIA_SERVER = "imscreenshot9.media.statichost.example";
    private static final String []MEDIA_SERVER = new String[] {               
        "imscreenshot1.media.statichost.example",    
        "imscreenshot2.media.statichost.example",  
        "imscreenshot3.media.statichost.example",  
        "imscreenshot4.media.statichost.example",  
        "imscreenshot5.media.statichost.example",   
        "imscreenshot6.media.statichost.example", 
        "imscreenshot7.media.statichost.example",       
        "imscreenshot8.media.statichost.example"        
    };
    
    static {
        OPERATORS.put(CTL, ".dx");
        OPERATORS.put(CNC, ".wt");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.SCREEN_SHOT.number(), "/user_upl.php");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.SMILEY.number(), "/user_sml.php");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.AUDIO.number(), "/user_snd.php");
        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.SCREEN_SHOT.number(), "/upl");
        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.SMILEY.number(), "/sml");
        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.AUDIO.number(), "/snd");
    }

    private static final String[] SUB_FOLDER = new String[] { "upl", "sml", "snd" };
    private static final String DOWNLOAD_URL_FMT = "http://%c.dx%s/%s_%c%c/%c%c/%c%c/%s";


    /**
     * The upload URL is the host and port from getHostAndPort, always with operator CTL, followed
     * by the upload script for the media type.
     */
    public static String getUploadUrl(final String localFilePath, MediaType mediaType, boolean useFallback) {
        String fileMd5 = Md5.fileMd5(localFilePath);
        return getHostAndPort(fileMd5, CTL, useFallback) + MEDIA_UPLOAD_PHP_PATHS.get(mediaType.number());
    }
    
    /**
     * md5 needs at least 32 characters, because characters 30 and 31 are read. When useFallback is
     * false, the fixed MOBILE_MEDIA_SERVER is used whatever the hash.
     */
    private static String getHostAndPort(String md5, int operator, boolean useFallback) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(HTTP_PREFIX).append(md5.charAt(30))
                .append(OPERATORS.get(operator));
        if(useFallback){
            int serverIndex = getServerIndex(md5.charAt(31));
            sb.append(MEDIA_SERVER[serverIndex]);
        }else{
            sb.append(MOBILE_MEDIA_SERVER);
        }
        sb.append(":").append(HTTP_PORT);
        
        return sb.toString();
    }
    
    private static int getServerIndex(char ch) {
        // Parses ch as a single hex digit; a non-hex character makes Integer.valueOf throw
        // NumberFormatException. The result folds 0..15 onto the 8 servers: 'b' gives 11 % 8 = 3,
        // and 'f' gives 15 % 8 = 7.
        int value = Integer.valueOf(String.valueOf(ch), 16);
        return value % MEDIA_SERVER.length;
    }
    
    public static String getMediaPathFromUrl(String originUrl) {
        String localPath = "";
        // Any URL that contains the audio folder name anywhere is treated as voice, and every
        // other URL maps to an image path.
        if (originUrl.indexOf(SUB_FOLDER[MediaType.AUDIO.number()]) != -1) {
            localPath = MessageUtils.getVoicePathFromUrl(originUrl);
        } else {
            localPath = MessageUtils.getImagePathFromUrl(originUrl);
        }

        return localPath;
    }

    public static String getDownloadUrl(final String fileName, MediaType mediaType, boolean useFallback) {
        String mediaDownLoadPhp = SUB_FOLDER[mediaType.number()];
        String fileMd5 = Md5.fileMd5(fileName);
        int serverIndex = getServerIndex(fileMd5.charAt(31));
        String server = MEDIA_SERVER[serverIndex];
        // downloads always go through the main-host variant of the media server
        server = server.replace("statichost", "mainhost");

        return String.format(DOWNLOAD_URL_FMT, fileMd5.charAt(30), server, mediaDownLoadPhp, fileMd5.charAt(28),
                fileMd5.charAt(29), fileMd5.charAt(26), fileMd5.charAt(27), fileMd5.charAt(24), fileMd5.charAt(25),
                getFileName(fileName, fileMd5));
    }

    private static String getFileName(final String fileName, String md5) {
        File localFile = new File(fileName);
        StringBuilder sb = new StringBuilder();

        // The file name is the file length in bytes, a dash, the full hash and the extension from
        // BasicFileUtils.getFileExt. File.length() gives 0 for a missing file.
        return sb.append(localFile.length()).append("-").append(md5).append(BasicFileUtils.getFileExt(fileName)).toString();
    }
}
