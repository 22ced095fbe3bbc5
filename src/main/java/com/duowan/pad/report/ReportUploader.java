/*
 * Builds the report fields into one multipart body and posts it. The dialog calls the setters and
 * then upload(), and ResponseHandler passes the HTTP outcome to the listener. Text parts gather in
 * a StringBuilder and are flushed as UTF-8 into a byte stream only when the binary image part or
 * the end of the body needs it, so text and raw bytes stay in order. A key part, an MD5 over
 * several of the same fields plus the image's hash, follows the image. mIsHandling is set by
 * upload and cleared on success.
 */
package com.duowan.pad.report;

import com.duowan.ark.util.Algorithms;
import com.duowan.sdk.util.http.AsyncHttpRequest;
import com.duowan.sdk.util.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Builds a multipart/form-data body, text parts as UTF-8 and the image as its own bytes, and posts
 * it through AsyncHttpRequest. All fields
 * are read at upload time, so the setters must be called before upload().
 */
public class ReportUploader {
    private final static String KBoundary = "----A5802DE01CA05BE56A01--";
    private final static String KNewLine = "\r\n";
    private final static String KEndBoundary = "----A5802DE01CA05BE56A01----";
    private final static String KContentDisposition = "Content-Disposition: form-data; name=";
    private final static String KTransferTextEx = "Content-Transfer-Encoding: 8bit";
    private final static String KTransferFileEx = "Content-Transfer-Encoding: binary";
    private final static String KContentDispositionFileEx = KContentDisposition
            + "\"reportImg\"; filename=";
    private final static String KContentTypeFileEx = "Content-Type: application/octet-stream";
    private final static String KContentTypeTextEx = "Content-Type: text/plain; charset=utf-8";
    private final static String KUploadDataURL = "http://report.example/reportSubmit!clientReport.action";

    /**
     * Numeric fields default to 0 and go into the body as decimal text.
     */
    private long mSid = 0;
    private int mUid = 0;
    private int mOnline = 0;
    private UploadResponseListener mListener;

    String mCookie;
    String mPassport;
    String mPassword;
    String mUploadUrl = KUploadDataURL;
    String mChannelname;
    String mStrDescribe;
    String mReportType;
    byte[] mImageBytes;
    boolean mIsHandling;

    String mFilename;

    public ReportUploader() {
    }

    public void setSid(long sid) {
        mSid = sid;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    public void setOnlineCount(int nCount) {
        mOnline = nCount;
    }

    public void setFileName(String filename) {
        mFilename = filename;
    }

    public void setUploadUrl(String uploadUrl) {
        mUploadUrl = uploadUrl;
    }

    public void setPassport(String passport) {
        mPassport = passport;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public void setChannelName(String channelName) {
        mChannelname = channelName;
    }

    public void setStrDescribe(String strDecribe) {
        mStrDescribe = strDecribe;
    }

    public void setReportType(String type) {
        mReportType = type;
    }

    public void setImageData(byte[] byteData) {
        mImageBytes = byteData;
    }

    public void setUploadResponseListener(UploadResponseListener listener) {
        mListener = listener;
    }

    /**
     * Appends one text part: line break, boundary, the quoted field name, content type and
     * transfer lines, a blank line, then the value as is; a null value appears as the text "null",
     * as StringBuilder.append writes that for null.
     */
    public void insertDataEx(StringBuilder builder, String name, String data) {
        builder.append(KNewLine).append(KBoundary).append(KNewLine)
                .append(KContentDisposition).append("\"").append(name)
                .append("\"").append(KNewLine).append(KContentTypeTextEx)
                .append(KNewLine).append(KTransferTextEx).append(KNewLine)
                .append(KTransferTextEx).append(KNewLine).append(KNewLine)
                .append(data);
    }

    /**
     * File part carrying the filename in Content-Disposition and the octet-stream content type: the
     * text so far goes to body as UTF-8, then the file's bytes, and builder starts again empty.
     */
    public void insertFileDataEx(ByteArrayOutputStream body, StringBuilder builder, String filename,
            byte[] fileData) {
        builder.append(KNewLine).append(KBoundary).append(KNewLine)
                .append(KContentDispositionFileEx).append("\"")
                .append(filename).append("\"").append(KNewLine)
                .append(KContentTypeFileEx).append(KNewLine)
                .append(KTransferFileEx).append(KNewLine)
                .append(KTransferTextEx).append(KNewLine).append(KNewLine);
        // The text so far is flushed before the raw bytes because binary data cannot pass through
        // the StringBuilder.
        byte[] text = builder.toString().getBytes(StandardCharsets.UTF_8);
        body.write(text, 0, text.length);
        body.write(fileData, 0, fileData.length);
        // Emptying the builder keeps the flushed text from being written a second time by
        // makeUploadString's final flush.
        builder.setLength(0);
    }

    public void addEndBoundary(StringBuilder builder) {
        builder.append(KNewLine).append(KEndBoundary).append(KNewLine);
    }

    public void upload() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "multipart/form-data; boundary=--A5802DE01CA05BE56A01--");
        // The body is built now, when the request is made, so setter calls after upload() do not
        // change this request.
        AsyncHttpRequest.request(mUploadUrl, makeUploadString(), headers, new ResponseHandler());
        mIsHandling = true;
    }

    private byte[] makeUploadString() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder builder = new StringBuilder();

        // Part order: five text parts, the image, then online and key, which go into the emptied
        // builder, then the end boundary.
        insertDataEx(builder, "sid", String.valueOf(mSid));
        insertDataEx(builder, "uid", String.valueOf(mUid));
        insertDataEx(builder, "channelName", mChannelname);
        insertDataEx(builder, "reportContent", mStrDescribe);
        insertDataEx(builder, "reportType", mReportType);
        insertFileDataEx(body, builder, mFilename, mImageBytes);

        insertDataEx(builder, "online", String.valueOf(mOnline));
        insertDataEx(builder, "key", getKey());

        addEndBoundary(builder);

        // Final flush of the text written after the image, ending with the closing boundary.
        byte[] text = builder.toString().getBytes(StandardCharsets.UTF_8);
        body.write(text, 0, text.length);
        return body.toByteArray();
    }

    private String getKey() {
        // For sid 100 and uid 7 the string starts "1007", then adds the description, the report
        // type, the MD5 string of the image bytes and a fixed suffix; the whole is hashed again
        // using the platform default charset.
        String str = String.valueOf(mSid) + String.valueOf(mUid);
        str += mStrDescribe; 
        str += mReportType;
        
        String md5 = Algorithms.md5(mImageBytes);
        str += md5;
        
        str += "REPORT_KEY_SALT_PLACEHOLDER";
        str = Algorithms.md5(str.getBytes());
        return str;
    }

    private void onUploadSucceed(String response) {
        mIsHandling = false;
        // The listener must be set before upload(), or this callback throws NullPointerException.
        mListener.onSuccess();
    }

    private void onUploadFailed(Exception error) {
        error.printStackTrace();
        mListener.onFail();
    }

    /**
     * Adapts the async HTTP callbacks to the uploader's private success and failure handlers.
     */
    class ResponseHandler implements AsyncHttpResponseHandler
    {

        @Override
        public void onSuccess(String response) {
            onUploadSucceed(response);
        }

        @Override
        public void onFail(Exception error) {
            onUploadFailed(error);
        }

    }

    /**
     * Implemented by ReportDialog to show a toast and close the progress dialog and, on success,
     * the report.
     */
    public interface UploadResponseListener {
        void onSuccess();
        void onFail();
    }
}
