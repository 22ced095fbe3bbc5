/*
 * Database-mapped record of one picture in a user's album, keyed by picture id together with the
 * owner's uid. The verification status is stored as an int and turned into the protobuf enum on
 * demand, and sort orders a list by picture id, highest first.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.FP;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DBTable
public class UserPictureInfo {
    public static enum ImgType {
        FULL,
        SMALL
    }

    @Override
    public boolean equals(Object aThat) {
        if (aThat == this) {
            return true;
        } else if (!(aThat instanceof UserPictureInfo)) {
            return false;
        }
        UserPictureInfo that = (UserPictureInfo)aThat;
        return that.uid == uid && that.pictureId == pictureId;
    }

    /**
     * Uses pictureId alone, which stays consistent with equals because equal objects share
     * pictureId. Pictures of different users with the same id simply land in the same bucket.
     */
    @Override
    public int hashCode() {
        return pictureId;
    }

    @DBColumn(indexType={}, isNotNull=true, isPrimary=true)
    public int pictureId;

    @DBColumn(indexType=1, isNotNull=true, isPrimary=true)
    public int uid;

    @DBColumn(indexType={}, isNotNull=false, isPrimary=false)
    public int verificationStatus;

    public UserProtoParser.FriendPictureItem.VerificationStatus getVerifyStatus() {
        return UserProtoParser.FriendPictureItem.VerificationStatus.valueOf(verificationStatus);
    }

    /**
     * Sorts the given list in place, highest pictureId first, and returns the same list object
     * rather than a copy.
     */
    public static List<UserPictureInfo> sort(List<UserPictureInfo> src) {
        if (!FP.empty(src)) {
            Collections.sort(src, new Comparator<UserPictureInfo>() {
                @Override
                public int compare(UserPictureInfo object1, UserPictureInfo object2) {
                    return object2.pictureId - object1.pictureId;
                }
            });
        }

        return src;
    }
}
