/*
 * Each add method encodes one part and appends it to mBody as soon as it is called. Files are read
 * fully into memory, and zipped parts are compressed in memory too. The closing delimiter is added
 * only when content() copies the body. That copy is what getContentLength, getContent and writeTo
 * send, so all three see the same bytes, the entity can be sent more than once, and parts can
 * still be added afterwards.
 */
package com.duowan.mobile.httpservice;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A multipart/form-data body (RFC 7578) built in memory: text fields, files, parts of files, and
 * text or files sent zipped.
 */
public class HttpMultipartEntity extends AbstractHttpEntity {
    private static final String CRLF = "\r\n";
    private static final String OCTET_STREAM = "application/octet-stream";

    private final Charset mCharset;
    /**
     * "----" plus the 32 hex digits of a random UUID, fixed for the life of the entity. This way
     * the boundary in the Content-Type header set by the constructor matches every part delimiter.
     */
    private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    public HttpMultipartEntity(Charset charset) {
        mCharset = charset;
        setContentType("multipart/form-data; boundary=" + mBoundary);
    }

    /**
     * Writes a part as: the delimiter line; Content-Disposition with the name and an optional
     * filename; Content-Type; a blank line; the raw data; and a closing CRLF. The header text is
     * encoded in mCharset.
     */
    private void addPart(String name, String fileName, String contentType, byte[] data) {
        StringBuilder head = new StringBuilder();
        head.append("--").append(mBoundary).append(CRLF);
        head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append('"');
        }
        head.append(CRLF).append("Content-Type: ").append(contentType).append(CRLF).append(CRLF);
        byte[] h = head.toString().getBytes(mCharset);
        mBody.write(h, 0, h.length);
        mBody.write(data, 0, data.length);
        byte[] end = CRLF.getBytes(mCharset);
        mBody.write(end, 0, end.length);
    }

    public void addStringPart(String name, String value) {
        // A null value is sent as an empty text part rather than failing.
        addPart(name, null, "text/plain; charset=" + mCharset.name(), (value == null ? "" : value).getBytes(mCharset));
    }

    public void addFileParts(String name, String path) {
        addPart(name, new File(path).getName(), OCTET_STREAM, readFile(path, 0, -1));
    }

    /**
     * Same part as addFileParts: the whole file, under its own file name.
     */
    public void addFileData(String name, String path) {
        addFileParts(name, path);
    }

    /** size bytes of the file from startPos, sent as block number index of the file. */
    public void addFileBlock(String name, String path, int startPos, int size, int index) {
        // The block number is appended to the file name, so block 3 of "a.mp4" is sent as
        // "a.mp4.3".
        addPart(name, new File(path).getName() + "." + index, OCTET_STREAM, readFile(path, startPos, size));
    }

    public void addZipData(String name, String text) {
        // The text becomes a zip with a single entry. For name "log", the part is log.zip holding
        // entry log.txt.
        addPart(name, name + ".zip", "application/zip", zip(name + ".txt", (text == null ? "" : text).getBytes(mCharset)));
    }

    public void addZipFile(String name, String path) {
        String fileName = new File(path).getName();
        addPart(name, fileName + ".zip", "application/zip", zip(fileName, readFile(path, 0, -1)));
    }

    /**
     * A negative size reads to the end of the file; otherwise size is clipped to the bytes left.
     * Example: a 100-byte file with start 90 and size 50 gives min(50, 10) = 10 bytes. A start
     * past the end gives a negative length, clamped to 0 bytes. Read errors surface as
     * IllegalArgumentException.
     */
    private static byte[] readFile(String path, long start, int size) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long len = size < 0 ? f.length() - start : Math.min(size, f.length() - start);
            byte[] data = new byte[(int) Math.max(len, 0)];
            f.seek(start);
            f.readFully(data);
            return data;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static byte[] zip(String entryName, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the stream before out is read, which writes the zip's
        // closing records; reading out inside the block would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(data);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Copies the body into a fresh buffer on every call and appends the closing delimiter only to
     * the copy, so mBody stays open for more parts. Each call costs a full copy of the body.
     */
    private byte[] content() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] body = mBody.toByteArray();
        all.write(body, 0, body.length);
        byte[] end = ("--" + mBoundary + "--" + CRLF).getBytes(mCharset);
        all.write(end, 0, end.length);
        return all.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // The exact length comes from building the full content, the same way the bytes are later
        // sent.
        return content().length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
