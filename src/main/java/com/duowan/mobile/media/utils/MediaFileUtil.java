/*
 * Reads and writes the 20-byte header at the start of a recorded media file, and converts ints to
 * and from little-endian byte arrays for it. A writer calls writeHead on a new stream, which
 * leaves the last four length bytes zero, then writes data, then calls writeLength to patch the
 * length at offset 16 through a RandomAccessFile. Each reader (getUid, getVerify, getCodec,
 * getframeSize, getLength, getVersion) opens the file by path, seeks to one field's offset and
 * decodes it. verifyFile and getDispDuration build on those readers, so the offset constants must
 * stay in step with the order in which writeHead writes the fields.
 */
package com.duowan.mobile.media.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFileUtil {
    
    /**
     * Each *_OFFSET is the sum of the widths of the fields before it, e.g. VERIFY_OFFSET 8 =
     * UID_BYTE 4 + SEQID_BYTE 4.
     */
    public final static int UID_OFFSET = 0;
    public final static int UID_BYTE = 4;
    
    public final static int SEQID_OFFSET = 4;
    public final static int SEQID_BYTE = 4;
    
    public final static int VERIFY_OFFSET = 8;
    public final static int VERIFY_VAL = 0xaaaa;
    public final static int VERIFY_BYTE = 2;
    
    public final static int VERSION_OFFSET = 10;
    public final static int VERSION_VAL = 0x1;
    public final static int VERSION_BYTE = 1;
    
    public final static int ENCRYPT_OFFSET = 11;
    public final static int ENCRYPT_TYPE_VAL = 0x0;
    public final static int ENCRYPT_BYTE = 1;
    
    
    public final static int CODEC_OFFSET = 12;
    public final static int CODEC_BYTE = 1;
    
    public final static int EXTEND_OFFSET = 13;
    public final static int EXTEND_VAL = 0x0;
    public final static int EXTEND_BYTE = 1;
    
    public final static int FRAMESIZE_OFFSET = 14;
    public final static int FRAMESIZE_BYTE = 2;
    
    public final static int LENGTH_OFFSET = 16;
    public final static int LENGTH_BYTE = 4;
    
    /**
     * 4+4+2+1+1+1+1+2+4 = 20 bytes, so the header ends exactly where LENGTH_OFFSET 16 plus
     * LENGTH_BYTE 4 ends; verifyFile rejects files shorter than this.
     */
    public final static int HEAD_LENGTH = 
            (UID_BYTE+SEQID_BYTE+VERIFY_BYTE+VERSION_BYTE+ENCRYPT_BYTE+CODEC_BYTE+EXTEND_BYTE+FRAMESIZE_BYTE+LENGTH_BYTE);
    
    public final static int DEFAULT_SEQ_ID = 	0;
    
    
	/**
	 * Decodes little-endian, with bytes[0] as the lowest byte: {0x10, 0x27, 0, 0} gives 0x2710 =
	 * 10000. Each byte is masked after shifting so that the sign extension of a negative byte
	 * can't spill into higher bits; the array needs at least 4 entries, and any extra entries are
	 * ignored.
	 */
	public static final int byte4ToInt(byte[] bytes) {
		int value = bytes[0] & 0xff;
		value |= ((bytes[1] << 8) & 0xff00);
		value |= ((bytes[2] << 16) & 0xff0000);
		value |= ((bytes[3] << 24) & 0xff000000);
		return value;
	}
	
	/**
	 * Same scheme over two bytes, giving 0..65535; {0xaa, 0xaa} gives VERIFY_VAL.
	 */
	public static final int byte2ToInt(byte[] bytes) {
		int value = bytes[0] & 0xff;
		value |= ((bytes[1] << 8) & 0xff00);
		return value;
	}

	/**
	 * Treats the byte as unsigned, so (byte)0xff gives 255, not -1.
	 */
	public static final int byteToInt(byte b) {
		return b & 0xff;
	}
	
	/**
	 * Inverse of byte4ToInt, low byte first: intTo4Bytes(10000) is {0x10, 0x27, 0, 0}.
	 */
	public static final byte[] intTo4Bytes(int val) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(val & 0xFF);
		bytes[1] = (byte)((val >> 8) & 0xFF); 
		bytes[2] = (byte)((val >> 16) & 0xFF); 
		bytes[3] = (byte)((val >> 24) & 0xFF); 
		return bytes;
	}
	
	/**
	 * Keeps only the low 16 bits, so 65536 becomes {0, 0}.
	 */
	public static final byte[] intTo2Bytes(int val) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte)(val & 0xFF);
		bytes[1] = (byte)((val >> 8) & 0xFF); 
		return bytes;
	}
	
	public static final byte intToByte(int val) {
		return (byte)(val & 0xFF);
	}
	
	/**
	 * Writes all 20 header bytes in offset order. The final four are zeros (bLenInt), a
	 * placeholder that writeLength later overwrites at the fixed LENGTH_OFFSET, so the stream must
	 * be at the start of the file.
	 */
	public final static void writeHead(FileOutputStream fos, int uid, int codec, int frameSize) throws IOException {
		byte[] uidByte = intTo4Bytes(uid);
		byte[] seqIdByte = intTo4Bytes(DEFAULT_SEQ_ID);
		byte[] verifyByte = intTo2Bytes(VERIFY_VAL);
		byte versionByte = intToByte(VERSION_VAL);
		byte encryptByte = intToByte(ENCRYPT_TYPE_VAL);
		byte codecByte = intToByte(codec);
		byte extendByte = intToByte(EXTEND_VAL);
		byte[] frameByte = intTo2Bytes(frameSize);
		byte[] bLenInt = new byte[4];
		
		fos.write(uidByte);
		fos.write(seqIdByte);
		fos.write(verifyByte);
		fos.write(versionByte);
		fos.write(encryptByte);
		fos.write(codecByte);
		fos.write(extendByte);
		fos.write(frameByte);
		fos.write(bLenInt);
	}
	
	// builds the header without the trailing length field
	public static final byte[] MakeFileHeader(int uid, int codec, int frameSize)
	{
		byte[] uidByte = intTo4Bytes(uid);
		byte[] seqIdByte = intTo4Bytes(DEFAULT_SEQ_ID);
		byte[] verifyByte = intTo2Bytes(VERIFY_VAL);
		byte versionByte = intToByte(VERSION_VAL);
		byte encryptByte = intToByte(ENCRYPT_TYPE_VAL);
		byte codecByte = intToByte(codec);
		byte extendByte = intToByte(EXTEND_VAL);
		byte[] frameByte = intTo2Bytes(frameSize);
		
		// 4+4+2+1+1+1+1+2 = 16, i.e. HEAD_LENGTH minus LENGTH_BYTE; the four 1s are version,
		// encrypt, codec and extend.
		int headerlen = uidByte.length +
				seqIdByte.length +
				verifyByte.length +
				1+
				1+
				1+
				1+
				frameByte.length;
		byte[] header = new byte[headerlen];
		// pos advances by each field's width so every field lands at its *_OFFSET; pos ends at 16.
		int pos = 0;
		System.arraycopy(uidByte, 0, header, pos, uidByte.length);
		pos += uidByte.length;
		System.arraycopy(seqIdByte, 0, header, pos, seqIdByte.length);
		pos += seqIdByte.length;
		System.arraycopy(verifyByte, 0, header, pos, verifyByte.length);
		pos += verifyByte.length;
		header[pos] = versionByte;
		pos++;
		header[pos] = encryptByte;
		pos++;
		header[pos] = codecByte;
		pos++;
		header[pos] = extendByte;
		pos++;
		System.arraycopy(frameByte, 0, header, pos, frameByte.length);
		pos += frameByte.length;
		return header;
	}

	/**
	 * Overwrites only the four bytes at LENGTH_OFFSET and leaves the rest of the file as it is;
	 * "rw" creates the file if it does not exist. A null uri does nothing, and I/O errors are only
	 * printed, so the caller gets no result to check.
	 */
	public final static void writeLength(String uri, int length) {
		if (null == uri)
			return;
		File tmpFile = new File(uri);
		try {
			RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
			try {
				byte[] lenval = intTo4Bytes(length);
				raf.seek(LENGTH_OFFSET);
				raf.write(lenval);
			} finally {
				raf.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return ms
	 */
	public final static int getDuration(final String fileName) {
		if(fileName == null)
			return 0;
		// The header's length field is returned as the duration in milliseconds; no magic check is
		// done here.
		int duration = getLength(fileName);
		return duration;
	}
	
	public final static String getDispDuration(final String fileName) {
		if(fileName == null)
			return "";
		
		// A file whose magic is not VERIFY_VAL shows an empty string instead of a time.
		if(getVerify(fileName) != VERIFY_VAL)
			return "";
		
		//ms
		int iDuration = Math.round((float)getDuration(fileName)/1000);
		int iMinute = iDuration/60;
		int iSecond = iDuration - iMinute*60;
		
		String format = "%02d";
			String durationString2 = "  " + format + ":" +  format + "  ";
			String result = String.format(durationString2, iMinute, iSecond);
		
		return result;
	}
	
	public final static boolean verifyFile(final String fileName) {
		if(fileName==null)
			return false;
		
		File file = new File(fileName);
		// A missing file, or one shorter than the 20-byte header, is rejected before any field is
		// read.
		if(!file.exists() || file.length() < HEAD_LENGTH)
			return false;
		int verfiy = getVerify(fileName);
		// Requires the VERIFY_VAL magic and a version byte, read unsigned, no greater than
		// VERSION_VAL, so only versions 0 and 1 get past this check.
		if(verfiy!=VERIFY_VAL || getVersion(fileName) > VERSION_VAL)
			return false;
		else {
			int codec = getCodec(fileName);
			if((codec == 1) || 
					(codec == 3) || 
					(codec == 2) || 
					(codec == 0) || 
					(codec == 3) || 
					(codec == 23) || 
					(codec == 21) ||
					(codec == 0))
				return true;
			else
				return true;
		}
	}
	
	public static void renameFile(final String oldPath, final String newPath)
	{
		File tmpFile = new File(oldPath);
		// Does nothing when oldPath does not exist.
		if (tmpFile.exists())
		{
			tmpFile.renameTo(new File(newPath));
		}
	}
	
    static public final int getUid(String filename) {
        // Each getter opens the file by path and seeks to its own field. If the file can't be
        // opened or read, it prints the stack trace and returns 0 instead of throwing.
        File tmpFile = new File(filename);
        int uid = 0;
        byte[] data = new byte[4];
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            raf.seek(UID_OFFSET);
            raf.read(data);
            uid = byte4ToInt(data);
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uid;
    }

    static public final int getVerify(String filename) {
        File tmpFile = new File(filename);
        int verify = 0;
        // Reads the two magic bytes at VERIFY_OFFSET; a valid file gives VERIFY_VAL.
        byte[] data = new byte[2];
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            raf.seek(VERIFY_OFFSET);
            raf.read(data);
            verify = byte2ToInt(data);
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return verify;
    }

    static public final int getCodec(String filename) {
        File tmpFile = new File(filename);
        int codec = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            try {
                raf.seek(CODEC_OFFSET);
                // readByte throws EOFException, an IOException, if the file is shorter than 13
                // bytes, which leaves codec at 0.
                codec = byteToInt(raf.readByte());
            } finally {
                raf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return codec;
    }

    static public final int getframeSize(String filename) {
        File tmpFile = new File(filename);
        // data starts all zero, so if the read fails the result decodes to 0.
        byte[] data = new byte[2];
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            raf.seek(FRAMESIZE_OFFSET);
            raf.read(data);
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byte2ToInt(data);
    }

    static public final int getLength(String filename) {
        File tmpFile = new File(filename);
        int length = 0;
        byte[] data = new byte[4];
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            raf.seek(LENGTH_OFFSET);
            raf.read(data);
            length = byte4ToInt(data);
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }
    
    static public final int getVersion(String filename) {
        File tmpFile = new File(filename);
        int iVersion = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "r");
            try {
                raf.seek(VERSION_OFFSET);
                iVersion = byteToInt(raf.readByte());
            } finally {
                raf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iVersion;
    }
    
    public static final byte[] toMediaProto(int version, int type, int code, int subcode) {
        // Packs a 4-byte protocol id: byte 0 holds version in its low nibble and type in its high
        // nibble, byte 1 holds code, byte 2 holds subcode, and byte 3 stays 0. Casting type<<4 to
        // byte keeps only the low 4 bits of type, e.g. version 1 and type 2 give byte 0 = 0x21.
        byte[] mediaproto=new byte[4];
        mediaproto[0] |= ((byte)(version&0x0F)); //low4bit of the first byte
        mediaproto[0] |= ((byte)(type<<4));        //high 4bit of the first byte
        mediaproto[1] |= (byte)code;
        mediaproto[2] |= (byte)subcode;
        
        return mediaproto;
    }
    
}
