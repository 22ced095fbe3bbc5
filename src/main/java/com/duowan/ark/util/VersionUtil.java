package com.duowan.ark.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The app's version from its package: versionName "major.minor.build", with "-SNAPSHOT" on
 * snapshot builds, whose build number is the versionCode.
 */
public class VersionUtil {

    private static final String SNAPSHOT = "SNAPSHOT";

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            L.error("VersionUtil", e);
            return null;
        }
    }

    public static String getOriginalVersionName(Context c) {
        PackageInfo pi = info(c);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static boolean isSnapShot(Context c) {
        return getOriginalVersionName(c).contains(SNAPSHOT);
    }

    public static int getSvnBuildVersion(Context c) {
        PackageInfo pi = info(c);
        return pi == null ? 0 : pi.versionCode;
    }

    /**
     * The numbers of the version name; parts that are missing or not numeric are 0.
     */
    public static Ver getLocalVer(Context c) {
        Ver ver = new Ver();
        String[] parts = getOriginalVersionName(c).replace("-" + SNAPSHOT, "").split("\\.");
        int[] nums = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                nums[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                nums[i] = 0;
            }
        }
        ver.mMajor = nums[0];
        ver.mMinor = nums[1];
        ver.mBuild = nums[2];
        return ver;
    }

    public static String getLocalName(Context c) {
        return getLocalVer(c).toString();
    }
}
