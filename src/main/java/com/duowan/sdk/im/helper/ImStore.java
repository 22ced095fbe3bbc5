/*
 * Caches buddy, group and folder details for the IM layer, along with contact expansion state and
 * a queue of incoming messages whose sender details are not yet loaded. The getters fill the
 * caches lazily from ImModel, and popImMsg uses them to decide whether to hold a message back.
 * reFreshMsgQueue later checks the same conditions and sends E_ImChat_MsgReceived for messages
 * that can now be shown. getInstance creates one shared store and registers it for E_Logout, which
 * empties every cache.
 */
package com.duowan.sdk.im.helper;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.StringUtils;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImModule;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImStore {

    /**
     * Group id 0 always sorts first; other groups sort by larger groupId first, so ids 3 and 7
     * give 7 then 3. Equal ids fall back to the name, with the arguments swapped so the order is
     * the reverse of StringUtils.compare.
     */
    public static Comparator<TypeInfo.BuddyGroup> buddyGroupInfoComparator = new Comparator<TypeInfo.BuddyGroup>() {
        @Override
        public int compare(TypeInfo.BuddyGroup l, TypeInfo.BuddyGroup r) {
            if (l.groupId == 0) {
                return -1;
            } else if (r.groupId == 0) {
                return 1;
            } else {
                long cms = r.groupId < l.groupId ? -1 : (r.groupId > l.groupId ? 1 : 0);
                if (cms != 0) {
                    return (int) cms;
                } else {
                    return StringUtils.compare(r.groupName, l.groupName);
                }
            }
        }
    };

    // Online buddies first, then VIPs, then by nick in Chinese collation order.
    public static Comparator<TypeInfo.BuddyInfo> buddyInfoComparator = new Comparator<TypeInfo.BuddyInfo>() {
        @Override
        public int compare(TypeInfo.BuddyInfo c1, TypeInfo.BuddyInfo c2) {
            int i = 0;
            // If either buddy is null, the pair is reported as equal.
            if (c1 == null || c2 == null) {
                return i;
            }

            // Online minus online gives 1 when only c2 is online, so c1 sorts after c2.
            i = (isOnline(c2.status.status) ? 1 : 0) - (isOnline(c1.status.status) ? 1 : 0);
            if (i == 0) {
                i = (c2.vipInfo == null ? 0 : 1) - (c1.vipInfo == null ? 0 : 1);
            }
            if (i == 0) {
                // A new Collator is fetched on every comparison, and the result is reduced to -1,
                // 0 or 1.
                Collator cmp = Collator.getInstance(java.util.Locale.CHINA);
                i = cmp.compare(c1.userInfo.baseInfo.nick, c2.userInfo.baseInfo.nick) < 0 ? -1 : cmp.compare(c1.userInfo.baseInfo.nick, c2.userInfo.baseInfo.nick) > 0 ? 1 : 0;
            }
            return i;
        }

    };

    /**
     * Adds index access over LinkedHashMap's insertion order, so positions follow the order in
     * which keys were first put.
     */
    public static class ContactMap<K, V extends List<TypeInfo.BuddyInfo>> extends LinkedHashMap<K, V> {

        public V valueAt(int pos) {
            return get(keyAt(pos));
        }

        /**
         * Walks the keys each time, so lookup is linear; with keys a, b, c, keyAt(1) returns b,
         * and a position past the end returns null.
         */
        public K keyAt(int pos) {
            int i = 0;
            for (K key : keySet()) {
                if (i++ == pos) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * A BuddyInfo subtype that carries group or folder fields so it can sit in buddy lists; the
     * constructor leaves folder null and expand false.
     */
    public static class Forum extends TypeInfo.BuddyInfo {
        public long groupId;
        public long folderId;
        public String portraitUrl;
        public String name;
        public List<Forum> folder;
        public boolean expand;

        public Forum(long groupId, long folderId, String portraitUrl, String name) {
            this.groupId = groupId;
            this.folderId = folderId;
            this.portraitUrl = portraitUrl;
            this.name = name;
        }
    }

    /**
     * Keyed by uid.
     */
    private HashMap<Long, TypeInfo.BuddyInfo> buddy;

    private Map<Long, TypeInfo.GroupFullProps> group;

    // keyed by "groupId&folderId"
    private Map<String, TypeInfo.GFolderFullProps> folder;

    /**
     * Holds contact indexes, so it stays correct only while the contact list order does not
     * change.
     */
    private Set<Integer> expandedContactIndex;

    /**
     * FIFO of messages waiting for contact details; popImMsg keeps it at 100 entries or fewer.
     */
    private LinkedList<ImChatModule.ImMessage> msgQueue;

    public static ImStore instance;

    private ImStore() {
        buddy = new HashMap<Long, TypeInfo.BuddyInfo>();
        group = new HashMap<Long, TypeInfo.GroupFullProps>();
        folder = new HashMap<String, TypeInfo.GFolderFullProps>();
        expandedContactIndex = new HashSet<Integer>();
        msgQueue = new LinkedList<ImChatModule.ImMessage>();
    }

    public static ImStore getInstance() {
        if (instance == null) {
            instance = new ImStore();
            // The handler is given by name, so it must match the logout method below.
            ModuleCenter.addEventTo(E_Event_Biz.E_Logout, instance, "logout");
        }
        return instance;
    }

    public void logout(Integer key, Object[] objects) {
        // Expansion state, cached buddies, groups, folders and queued messages are all cleared.
        expandedContactIndex.clear();
        buddy.clear();
        group.clear();
        folder.clear();
        msgQueue.clear();
    }

    /**
     * Queues the message (at most 100 kept) when its contact's info is not loaded yet.
     * Returns true if the message was queued.
     */
    public boolean popImMsg(ImChatModule.ImMessage imMsg) {
        boolean mayPop = false;
        if (imMsg.contact.type == ImModule.ImContactType.Buddy) {
            // getBuddy fetches missing data from ImModel itself, so this check also starts the
            // load.
            if (getBuddy(imMsg.contact.uid) == null || getBuddy(imMsg.contact.uid).userInfo == null
                    || getBuddy(imMsg.contact.uid).userInfo.baseInfo.nick == null) {
                mayPop = true;
            }
        } else if (imMsg.contact.type == ImModule.ImContactType.Group) {
            // Equal group and folder ids mean the message belongs to the group itself rather than
            // to a folder.
            if (imMsg.contact.groupId == imMsg.contact.folderId) {
                if (getGroup(imMsg.contact.groupId) == null
                        || getGroup(imMsg.contact.groupId).groupName == null) {
                    mayPop = true;
                }
            } else if (imMsg.contact.groupId != imMsg.contact.folderId) {
                if (getFolder(imMsg.contact.groupId, imMsg.contact.folderId) == null
                        || getFolder(imMsg.contact.groupId, imMsg.contact.folderId).folderName == null) {
                    mayPop = true;
                }
            }
        }
        if (mayPop) {
            // At 100 entries the oldest message is dropped before the new one is added, so the
            // size stays at 100.
            if (msgQueue.size() >= 100) {
                msgQueue.removeFirst();
            }
            msgQueue.addLast(imMsg);
        }
        return mayPop;
    }

    /**
     * Dispatches queued messages whose contact info is now available and removes them from the queue.
     */
    public void reFreshMsgQueue() {
        // Uses the reverse of popImMsg's checks; messages whose details are still missing stay
        // queued for the next refresh.
        if (msgQueue.size() > 0) {
            for (Iterator<ImChatModule.ImMessage> it = msgQueue.iterator(); it.hasNext(); ) {
                ImChatModule.ImMessage imMsg = it.next();
                boolean popFlag = false;
                if (imMsg.contact.type == ImModule.ImContactType.Buddy) {
                    if (getBuddy(imMsg.contact.uid) != null && getBuddy(imMsg.contact.uid).userInfo != null
                            && getBuddy(imMsg.contact.uid).userInfo.baseInfo.nick != null) {
                        popFlag = true;
                    }
                } else if (imMsg.contact.type == ImModule.ImContactType.Group) {
                    if (imMsg.contact.groupId == imMsg.contact.folderId) {
                        if (getGroup(imMsg.contact.groupId) != null && getGroup(imMsg.contact.groupId).groupName != null) {
                            popFlag = true;
                        }
                    } else if (imMsg.contact.groupId != imMsg.contact.folderId) {
                        if (getFolder(imMsg.contact.groupId, imMsg.contact.folderId) != null && getFolder(imMsg.contact.groupId, imMsg.contact.folderId).folderName != null) {
                            popFlag = true;
                        }
                    }
                }
                if (popFlag) {
                    Object[] args = new Object[1];
                    args[0] = imMsg;
                    ModuleCenter.findByPath("yy.im.chat").sendEvent(E_Event_Biz.E_ImChat_MsgReceived, args);
                    // Removing through the iterator keeps the loop valid while it changes the
                    // list.
                    it.remove();
                }
            }

        }
    }

    public void setGroup(long gid, TypeInfo.GroupFullProps g) {
        group.put(gid, g);
    }

    public TypeInfo.GroupFullProps getGroup(long gid) {
        // An absent entry is fetched; an entry with a null or empty name or logo is fetched again
        // and replaces the cached one.
        if (group.get(gid) == null) {
            setGroup(gid, ImModel.getGroupInfo(gid));
        } else if (group.get(gid).groupName == null || group.get(gid).logoUrl == null || group.get(gid).groupName.equals("") || group.get(gid).logoUrl.equals("")) {
            setGroup(gid, ImModel.getGroupInfo(gid));
            return group.get(gid);
        }
        return group.get(gid);
    }

    public void setFolder(long gid, long fid, TypeInfo.GFolderFullProps f) {
        // The key joins the ids, so gid 12 and fid 34 give "12&34".
        folder.put(gid + "&" + fid, f);
    }

    public TypeInfo.GFolderFullProps getFolder(long gid, long fid) {
        if (folder.get(gid + "&" + fid) == null) {
            setFolder(gid, fid, ImModel.getGFolderInfo(gid, fid));
        } else if (folder.get(gid + "&" + fid).folderName == null || folder.get(gid + "&" + fid).folderName.equals("")) {
            setFolder(gid, fid, ImModel.getGFolderInfo(gid, fid));
            return folder.get(gid + "&" + fid);
        }
        return folder.get(gid + "&" + fid);
    }

    public void setBuddy(long uid, TypeInfo.BuddyInfo info) {
        buddy.put(uid, info);
    }

    public TypeInfo.BuddyInfo getBuddy(long uid) {
        // An absent buddy gets a full BuddyInfo from ImModel. If only the nick is missing, just
        // userInfo is replaced, so the cached status and portrait are kept.
        if (buddy.get(uid) == null) {
            setBuddy(uid, ImModel.getBuddyInfo(uid));
        } else if (buddy.get(uid).userInfo == null || buddy.get(uid).userInfo.baseInfo.nick == null || buddy.get(uid).userInfo.baseInfo.nick.equals("")) {
            buddy.get(uid).userInfo = ImModel.getUserInfo(uid);
        }
        return buddy.get(uid);
    }

    public void updateBuddyStatus(Map<Long, TypeInfo.UserStatus> us) {
        Iterator it = us.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, TypeInfo.UserStatus> entry = (Map.Entry<Long, TypeInfo.UserStatus>) it.next();
            // Through getBuddy, statuses apply only to uids it can resolve; the cached object is
            // changed in place.
            if (getBuddy(entry.getKey()) != null) {
                TypeInfo.BuddyInfo info = getBuddy(entry.getKey());
                info.status = entry.getValue();
                setBuddy(entry.getKey(), info);
            }
        }
    }

    public void updateBuddyStatus(long uid, TypeInfo.UserStatus us) {
        TypeInfo.BuddyInfo info = getBuddy(uid);
        if (info != null) {
            info.status = us;
            setBuddy(uid, info);
        }
    }

    /**
     * Same pattern as updateBuddyStatus: entries whose uid getBuddy cannot resolve are skipped.
     */
    public void updateBuddyInfo(List<TypeInfo.UserInfo> userInfos) {
        for (TypeInfo.UserInfo uinfo : userInfos) {
            if (getBuddy(uinfo.baseInfo.uid) != null) {
                TypeInfo.BuddyInfo info = getBuddy(uinfo.baseInfo.uid);
                info.userInfo = uinfo;
                setBuddy(uinfo.baseInfo.uid, info);
            }
        }
    }

    public void updateBuddyPortrait(List<TypeInfo.UserPortrait> userPortraits) {
        for (TypeInfo.UserPortrait upt : userPortraits) {
            if (getBuddy(upt.uid) != null) {
                TypeInfo.BuddyInfo info = getBuddy(upt.uid);
                info.portrait = upt;
                setBuddy(upt.uid, info);
            }
        }
    }

    public void expandContact(int index) {
        expandedContactIndex.add(index);
    }

    public void collapseContact(int index) {
        // Removing an index that is not in the set has no effect.
        expandedContactIndex.remove(index);
    }

    public boolean isContactExpanded(int index) {
        return expandedContactIndex.contains(index);
    }

    public static boolean isOnline(TypeInfo.OnLineStatus status) {
        // Every status other than offline and hidden counts as online.
        return status != TypeInfo.OnLineStatus.OnLineStatusOffline && status != TypeInfo.OnLineStatus.OnLineStatusHide;
    }

    /**
     * Orders buddies by nick only, in the same Chinese collation as buddyInfoComparator.
     */
    private class ChinsesCharComp implements Comparator {

        public int compare(Object o1, Object o2) {
            TypeInfo.BuddyInfo c1 = (TypeInfo.BuddyInfo) o1;
            TypeInfo.BuddyInfo c2 = (TypeInfo.BuddyInfo) o2;

            int i = 0;

            Collator cmp = Collator.getInstance(java.util.Locale.CHINA);
            i = cmp.compare(c1.userInfo.baseInfo.nick, c2.userInfo.baseInfo.nick) < 0 ? -1 : cmp.compare(c1.userInfo.baseInfo.nick, c2.userInfo.baseInfo.nick) > 0 ? 1 : 0;
            return i;
        }

    }

}
