/*
 * A serializable record of a picture's original path, clip path and bigEnough flag, with a copy
 * constructor and value equality.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.utils.StringUtils;

import java.io.Serializable;

public class PictureInfo implements Serializable {

    public boolean bigEnough = false;
    public String oriFilePath = null;
    public String clipPath = null;

    public PictureInfo() {
    }

    /**
     * Throws NullPointerException when src is null.
     */
    public PictureInfo(PictureInfo src) {
        this.bigEnough = src.bigEnough;
        this.oriFilePath = src.oriFilePath;
        this.clipPath = src.clipPath;
    }

    @Override
    public String toString() {
        return String.format("%s %s %B", oriFilePath, clipPath, bigEnough);
    }

    public boolean isValid() {
        // True when at least one of the two paths is non-empty; bigEnough is not consulted.
        return !StringUtils.isNullOrEmpty(oriFilePath) || !StringUtils.isNullOrEmpty(clipPath);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PictureInfo) {
            PictureInfo other = (PictureInfo)o;
            return StringUtils.equal(oriFilePath, other.oriFilePath)
                    && StringUtils.equal(clipPath, other.clipPath)
                    && bigEnough == other.bigEnough;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // bigEnough is left out of the hash although equals compares it; equal objects still hash
        // alike. A null path hashes as 0.
        int res = oriFilePath == null ? 0 : oriFilePath.hashCode();
        res = res * 31 + (clipPath == null ? 0 : clipPath.hashCode());
        return res;
    }
}
