/*
 * Classifies a uid as a guest when it falls inside either of two inclusive ranges.
 */
package com.duowan.mobile.login;

public class LoginUtils {

    public static final int GUEST_UID_MIN = 2140000000;
    public static final int GUEST_UID_MAX = 2147483647;

    // Second range of guest uids
    public static final int GUEST_UID_MIN2 = 2125499900;
    public static final int GUEST_UID_MAX2 = 2126499900;
    
    public static boolean isGuestUid(int uid) {
        // Example: 2126000000 is a guest uid through the second range, while 2130000000 falls
        // between the ranges and is not.
        return (uid >= GUEST_UID_MIN && uid <= GUEST_UID_MAX) || (uid >= GUEST_UID_MIN2 && uid <= GUEST_UID_MAX2);
    }
    
}
