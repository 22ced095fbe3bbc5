package com.norletix.video;

/**
 * One encoded video frame handed to the media session.
 */
public class FrameNode {
    public int iFrameType;
    public int iEncodeType;
    public int iPts;
    public int iDts;
    public byte[] iData;
}
