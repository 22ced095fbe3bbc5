/*
 * Shows a dialog of buddy and group application notices loaded from ImSqLite, one Tables.ImInform
 * row per list item. onStart loads the rows asynchronously. bindView picks each row's text, avatar
 * and button actions from its type. Event handlers and button clicks delete matching database rows
 * and then the matching adapter items. The adapter's notifyDataSetChanged override tells the
 * listener and dismisses the shared instance once no rows remain, so any removal that ends in a
 * notify can close the dialog. The network flag set in onResume and on network events makes both
 * buttons show a toast when offline.
 */
package com.duowan.pad.Im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Tables;
import com.duowan.sdk.im.ImGroupModule;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.util.PortraitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@IAFragment(R.layout.im_inform_helper)
public class ImInform extends YDialogFragment {

    /**
     * Shared instance from getInstance; button handlers and the empty-list check dismiss through
     * it rather than through this, so they act on whichever dialog getInstance returns.
     */
    private static ImInform msInstance;
    /**
     * Built in onInit and used only for remote portraits: the default portrait serves as stub,
     * empty-uri and failure image, decoded as RGB_565 with a 200 ms fade and cached in memory and
     * on disc.
     */
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * List view that init attaches mAdapter to.
     */
    private YView<ListView> mImInformHelperList;
    /**
     * May be null; every use checks before calling it.
     */
    private ImInformListener imInformListener;
    /**
     * Created in init, which runs from onInit; the event handlers use it without a null check, so
     * they rely on onInit having run.
     */
    private YArrayAdapter<Tables.ImInform> mAdapter;
    /**
     * Set in onResume and on network change; read at the end of bindView to decide whether the
     * row's buttons act or only show a toast.
     */
    private Boolean isNetworkAvailable;
    /**
     * Creates the instance lazily on the first call; later calls return that same object, also
     * after it has been dismissed.
     */
    public static ImInform getInstance() {
        if (msInstance == null) {
            msInstance = new ImInform();
        }
        return msInstance;
    }

    /**
     * Reads args[0] as the request id, args[1] as the accept flag and args[3] as the invite code.
     * On accept, adapter rows are removed only if the database reported deleted rows. On reject,
     * the database delete by invite code runs and the first pending buddy row with that code is
     * removed whatever the delete returned.
     */
    @IAEvent(E_Event_Biz.E_IM_BuddyApplyResult)
    public void handleBuddyApplyResult(Integer evt, Object[] args) {
        long reqId = (Long) args[0];
        boolean accept = (Boolean)args[1];
        String inviteCode = (String)args[3];
        if (accept) {
            int count = ImSqLite.deleteBuddyApplyData(getActivity(), reqId);
            if (count > 0) {
                removeYArrayAdapterBuddyApplyItem(mAdapter, reqId);
            }
        } else {
            ImSqLite.deleteBuddyApplyDataByInviteCode(getActivity(), inviteCode);
            removeYArrayAdapterBuddyApplyItemByInviteCode(mAdapter, inviteCode);
        }
    }

    /**
     * Reads args[1] to args[3] as group id, folder id and requester id, and touches only rows of
     * groupType. The adapter changes only when the database delete counted rows. The remover makes
     * no explicit notifyDataSetChanged call, unlike the buddy removers.
     */
    @IAEvent(E_Event_Biz.E_IM_GroupApplyResultInform)
    public void handleGroupApplyResult(Integer evt, Object[] args) {
        long groupId = (Long)args[1];
        long folderId = (Long)args[2];
        long requesterId = (Long)args[3];
        int count = ImSqLite.deleteGroupApplyData(getActivity(), groupId, folderId, requesterId, ImSqLite.groupType);
        if (count > 0) {
            removeYArrayAdapterGroupApplyItem(mAdapter, groupId, folderId, requesterId, ImSqLite.groupType);
        }

    }

    /**
     * Looks for the first row whose request id equals the new buddy's uid and is still pending,
     * marks it handled in memory and in the database, then stops.
     */
    @IAEvent(E_Event_Biz.E_IM_AddBuddy)
    public void onBUddyAdded(Integer evt, Object[] args) {
        final TypeInfo.UserInfo userInfo = (TypeInfo.UserInfo)args[0];
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).reqId == userInfo.baseInfo.uid && mAdapter.getItem(i).type == ImSqLite.buddyType) {
                mAdapter.getItem(i).type = ImSqLite.buddyHandleType;
                int count = ImSqLite.handleBuddyApplyData(getActivity(), mAdapter.getItem(i).Id, mAdapter.getItem(i).reqId);
                if (count > 0) {
                    // The remover matches only rows still of buddyType, so the row just switched
                    // to buddyHandleType stays listed. Other pending rows from the same requester
                    // go, and the remover's notify refreshes the list.
                    removeYArrayAdapterBuddyApplyItem(mAdapter, mAdapter.getItem(i).reqId);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * The status argument is ignored; the flag is re-read from Ln. The refresh rebinds every row
     * so click handlers follow the new state, and a refresh while the list is empty dismisses the
     * dialog through the adapter's override.
     */
    @com.duowan.ark.event.IAEvent(Event.NetworkStatusChanged)
    public void onNetworkStatusChanged(Boolean status){
        L.debug(this , "onNetworkStatusChanged");
        isNetworkAvailable = Ln.isNetworkAvailable();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Hides the HomePage shade view before the normal dismiss handling runs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity activity = getActivity();
        if (activity instanceof HomePage) {
            ((HomePage)activity).hideShadeView();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The database query runs through ModuleCenter.runAsync, and the filtered rows replace
        // the adapter's rows from that runnable. They are added before the old rows are removed,
        // as an empty adapter dismisses the dialog.
        ModuleCenter.runAsync(new Runnable(){
            @Override
            public void run() {
                List<Tables.ImInform> list = ImSqLite.queryApplyData(getActivity());
                List<Long> repeats = new ArrayList<Long>();
                if (list != null) {
                    // Rows are dropped only from the displayed list, not from the database. A
                    // requester id enters repeats only after a pending buddy request (type 0) from
                    // an existing buddy is turned into type 9; later rows with that requester id are
                    // removed. For example, rows for requester 5 of type 1, type 0 (already a buddy)
                    // and type 0 give: the first kept, the second changed to 9, the third dropped.
                    for (Iterator<Tables.ImInform> iterator = list.iterator();  iterator.hasNext();) {
                        Tables.ImInform imInform = iterator.next();
                        if (repeats.contains(imInform.reqId)) {
                            iterator.remove();  // 删除一条相同数据
                        } else {
                            if ((imInform.type) == ImSqLite.buddyType && ImModule.isBuddy(imInform.reqId)) {
                                imInform.type = ImSqLite.buddyHandleType;
                                // The change to handled is also written to the database by Id and
                                // reqId, so later loads read the row as handled.
                                ImSqLite.handleBuddyApplyData(getActivity(), imInform.Id, imInform.reqId);
                                if (!repeats.contains(imInform.reqId)) {
                                    repeats.add(imInform.reqId);
                                }
                            }
                        }
                    }
                    // Example: with 3 old rows and 2 loaded rows, addAll gives 5, and removing
                    // item 0 three times leaves just the 2 new rows.
                    int oldCount = mAdapter.getCount();
                    mAdapter.addAll(list);
                    for (int i = 0; i < oldCount; i++) {
                        mAdapter.remove(mAdapter.getItem(0));
                    }
                    // On the first load oldCount is 0 and no explicit notify is made, so an empty
                    // query result does not reach the dismiss check through this call.
                    if (oldCount > 0) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Keeps the current window width and sets the height to screenHeight. A touch outside the
     * dialog cancels it. The network flag is refreshed here without rebinding rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setLayout(getDialog().getWindow().getAttributes().width, screenHeight);
        getDialog().setCanceledOnTouchOutside(true);
        isNetworkAvailable = Ln.isNetworkAvailable();
    }

    /**
     * The image options are built before init so that rows bound by the new adapter can load
     * portraits.
     */
    @Override
    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        super.onInit(savedInstanceState, isFirst);
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.background_default_portrait)
                .showImageForEmptyUri(R.drawable.background_default_portrait)
                .showImageOnFail(R.drawable.background_default_portrait)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        initListener();
        init();
    }

    /**
     * Builds the adapter with overridden getView, bindView and notifyDataSetChanged, then attaches
     * it to the list.
     */
    private void init() {
        mAdapter = new YArrayAdapter<Tables.ImInform>(getActivity(), R.layout.im_inform_helper_cell){
            // Inflates a fresh cell on every call and ignores convertView, so visibility and
            // listeners set for an earlier row never carry over.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)ImInform.this
                        .getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.im_inform_helper_cell, parent, false);

                final Tables.ImInform item = getItem(position);
                bindView(convertView, item);
                return convertView;
            }

            @Override
            protected void bindView(View view, final Tables.ImInform item) {
                ImageView avatarView = (ImageView) view.findViewById(R.id.im_inform_apply_img);
                TextView nickView = (TextView) view.findViewById(R.id.im_inform_apply_nick);
                TextView typeView = (TextView) view.findViewById(R.id.im_inform_apply_type);
                TextView rejectView = (TextView)view.findViewById(R.id.im_inform_apply_reject);
                TextView agreeView  = (TextView)view.findViewById(R.id.im_inform_apply_agree);
                TextView verifyView = (TextView) view.findViewById(R.id.im_inform_apply_verify);
                TextView dateView = (TextView) view.findViewById(R.id.im_inform_apply_date);

                dateView.setText(calDateDiff(item.date));
                // A null or empty verify message shows the default tip instead.
                if (item.verify != null && !item.verify.equals("")) {
                    verifyView.setText(item.verify);
                } else {
                    verifyView.setText(getString(R.string.im_inform_verify_tip));
                }
                // An empty nick leaves the layout's text in place.
                if (item.nick != null && !item.nick.equals("")) {
                    nickView.setText(item.nick);
                }
                nickView.setVisibility(View.VISIBLE);
                agreeView.setVisibility(View.VISIBLE);
                // Pending buddy requests delete every database row from the requester and remove
                // all of his pending rows. Group requests delete and remove the rows matching
                // group, folder, requester and groupType. Any other type deletes only this row by
                // Id and removes this item. The offline check at the end may replace this
                // listener.
                rejectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.type == ImSqLite.buddyType) { //好友请求
                            int count = ImSqLite.deleteBuddyApplyData(getActivity(), item.reqId);
                            if (count > 0) {
                                removeAllBuddyApplyItem(mAdapter, item.reqId);
                            }
                        }else if(item.type == ImSqLite.groupType){
                            int count = ImSqLite.deleteGroupApplyData(getActivity(), item.groupId, item.folderId, item.reqId, ImSqLite.groupType);
                            if (count > 0) {
                                removeYArrayAdapterGroupApplyItem(mAdapter, item.groupId, item.folderId, item.reqId, ImSqLite.groupType);
                            }
                        }  else {
                            ImSqLite.deleteApplyDataByID(getActivity(), item.Id);
                            mAdapter.remove(item);
                        }
                    }
                });

                // The five buddy types share the avatar lookup and the tap-to-profile action;
                // every other type takes the group branch.
                if (item.type == ImSqLite.buddyType || item.type == ImSqLite.buddyRejectType
                        || item.type == ImSqLite.buddyRemoveType || item.type == ImSqLite.buddyAgreeType
                    || item.type == ImSqLite.buddyHandleType) {
                    // Portrait order: a valid system portrait id gives a local bitmap, otherwise a
                    // non-null url goes to the image loader, otherwise the default image.
                    if (PortraitUtil.isPortraitIdValid(item.portraitId)) {
                        Bitmap bitmap = PortraitUtil.getLocalSysPortrait(item.portraitId);
                        avatarView.setImageBitmap(bitmap);
                    } else if(item.portrait != null){
                        ImageLoader.getInstance().displayImage(item.portrait, avatarView, mDisplayImageOptions);
                    } else {
                        avatarView.setImageResource(R.drawable.background_default_portrait);
                    }
                    avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request id is cast to int for the profile dialog.
                            BuddyInfoDialog.getInstance().setUid((int)item.reqId, null).show(getFragmentManager(), "UserInfo");
                        }
                    });
                    // Defaults for the buddy family: reject gets the ignore-pass label and agree
                    // is hidden; the handled, agreed and pending branches below show agree again.
                    rejectView.setText(R.string.im_inform_verify_ignore_pass);
                    agreeView.setVisibility(View.GONE);
                    if (item.type == ImSqLite.buddyRejectType) {
                        typeView.setText(getResources().getString(R.string.im_inform_verify_buddy_reject));
                    } else if (item.type == ImSqLite.buddyRemoveType) {
                        typeView.setText(getResources().getString(R.string.im_inform_verify_buddy_remove));
                    } else if(item.type == ImSqLite.buddyHandleType || item.type == ImSqLite.buddyAgreeType){
                        typeView.setText(getResources().getString(R.string.im_inform_verify_buddy_pass));
                        agreeView.setText(R.string.im_inform_verify_buddy_agree_pass);
                        agreeView.setVisibility(View.VISIBLE);
                        if(ImModule.isBuddy(item.reqId)){
                            agreeView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A buddy contact carries zero group and folder ids. It goes
                                    // into the recent list and to the listener, is sent as the
                                    // current contact, and then the dialog is dismissed.
                                    ImModule.ImContact imContact = new ImModule.ImContact(ImModule.ImContactType.Buddy, item.reqId, 0L, 0L);
                                    ImModule.addUser2RecentList(item.reqId);
                                    if(imInformListener != null){
                                        imInformListener.selectInformItem(imContact);
                                    }
                                    YY.send(YSignal.CurrentContact, true, imContact);
                                    ImInform.getInstance().dismiss();
                                }
                            });
                        }else{
                            agreeView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    YToast.show(getResources().getString(R.string.im_inform_buddy_remove_tip));
                                }
                            });
                        }
                    } else {
                        // Pending buddy request: agree sends an accepting response with the row's
                        // invite code. The row itself is left unchanged here; the list changes
                        // only through the event handlers above.
                        typeView.setText(getResources().getString(R.string.im_inform_verify_buddy));
                        agreeView.setText(R.string.im_inform_verify_agree);
                        agreeView.setVisibility(View.VISIBLE);
                        rejectView.setText(R.string.im_inform_verify_ignore);
                        agreeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // No response is sent when the requester is already a buddy.
                                if(!ImModule.isBuddy(item.reqId)) {
                                    Ln.call(E_Interface_Biz.E_im_addBuddyResponse, item.reqId, true, "", item.inviteCode, 0l, "");
                                }
                            }
                        });
                    }
                } else {
                    // Group family. A stored name wins, and the lookups below only fill an empty
                    // name. A null stored name becomes "", so isEmpty can be called.
                    avatarView.setImageResource(R.drawable.bg_default_group_portrait);
                    String groupName = item.groupName;
                    if(groupName == null){
                        groupName = "";
                    }
                    // Equal group and folder ids mean the group itself; otherwise the row is about
                    // a folder inside it.
                    if(item.groupId == item.folderId){
                        if(groupName.isEmpty() && ImGroupModule.getGroupFullProps(item.groupId) != null) {
                            groupName = ImGroupModule.getGroupFullProps(item.groupId).groupName;
                        }
                    }else {
                        if(groupName.isEmpty() && ImModel.getGFolderInfo(item.groupId, item.folderId) != null) {
                            groupName = ImModel.getGFolderInfo(item.groupId, item.folderId).folderName;
                        }
                    }
                    /**
                     * 群定通知
                     */
                    if(item.type == ImSqLite.groupAgreeType || item.type == ImSqLite.groupRejectType
                        || item.type == ImSqLite.groupRemoveType || item.type == ImSqLite.groupDeleteType){
                        nickView.setVisibility(View.GONE);
                        /**
                         * 1. 创建群/文件夹后 同意后 直接进入群/文件夹
                         * 2. 加入群/文件夹/邀请加入群/文件夹后 点击进入群内
                         */
                        rejectView.setText(R.string.im_inform_verify_ignore_pass);
                        agreeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImModule.ImContact imContact = new ImModule.ImContact(ImModule.ImContactType.Group, 0l, item.groupId, item.folderId);
                                ImModule.addGFolder2RecentList(item.groupId, item.folderId);
                                if(imInformListener != null){
                                    imInformListener.selectInformItem(imContact);
                                }
                                YY.send(YSignal.CurrentContact, true, imContact);
                                ImInform.getInstance().dismiss();
                            }
                        });
                        // Chooses group or folder wording; the reject, remove and delete branches
                        // below overwrite this text.
                        if(item.groupId == item.folderId){
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_group_pass), groupName));
                            agreeView.setText(R.string.im_inform_verify_group_agree_pass);
                        }else {
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_folder_pass), groupName));
                            agreeView.setText(R.string.im_inform_verify_folder_agree_pass);
                        }
                        /**
                         * 1. 拒绝申请入群 被拒了
                         */
                        if(item.type == ImSqLite.groupRejectType){
                            agreeView.setVisibility(View.GONE);
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_group_reject), groupName));
                        }else if(item.type == ImSqLite.groupRemoveType){ //被T出群
                            agreeView.setVisibility(View.GONE);
                            nickView.setVisibility(View.VISIBLE);
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_group_remove), groupName));
                        }  else if(item.type == ImSqLite.groupDeleteType){ //解散群
                            agreeView.setVisibility(View.GONE);
                            nickView.setVisibility(View.VISIBLE);
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_group_delete), groupName));
                        } else if(!ImGroupModule.isMyGroup(item.groupId, item.folderId)){
                            agreeView.setVisibility(View.GONE);
                        }
                    } else if(item.type == ImSqLite.groupInvitedType){
                        TypeInfo.BuddyInfo buddyInfo = ImModule.getBuddy(item.reqId);
                        if(buddyInfo != null){
                            nickView.setText(buddyInfo.userInfo.baseInfo.nick);
                        } else {
                            nickView.setText(String.valueOf(item.reqId));
                        }
                        agreeView.setText(R.string.im_inform_verify_agree);
                        agreeView.setVisibility(View.VISIBLE);
                        rejectView.setText(R.string.im_inform_verify_ignore);
                        if(item.groupId == item.folderId){
                            // Here a found group or folder name replaces even a non-empty stored
                            // name.
                            if(ImGroupModule.getGroupFullProps(item.groupId) != null){
                                groupName = ImGroupModule.getGroupFullProps(item.groupId).groupName;
                            }
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_invite_group), groupName));
                        } else {
                            if(ImGroupModule.getFolderFullProps(item.groupId, item.folderId) != null){
                                groupName = ImGroupModule.getFolderFullProps(item.groupId, item.folderId).folderName;
                            }
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_invite_folder), groupName));
                        }
                        agreeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Requires inviteCode to hold a decimal long; otherwise
                                // Long.parseLong throws before any database change.
                                ImGroupModule.acceptInvitation2GFolder(item.groupId, item.folderId, item.reqId, Long.parseLong(item.inviteCode));
                                int count = ImSqLite.deleteGroupApplyData(getActivity(), item.groupId, item.folderId, item.reqId, ImSqLite.groupInvitedType);
                                if (count > 0) {
                                    removeYArrayAdapterGroupApplyItem(mAdapter, item.groupId, item.folderId, item.reqId, ImSqLite.groupInvitedType);
                                }
                            }
                        });
                    } else {
                        // Pending group request: agree sends an accepting ack, then deletes and
                        // removes the matching groupType rows.
                        if(item.groupId == item.folderId) {
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_group), groupName));
                        } else {
                            typeView.setText(String.format(getResources().getString(R.string.im_inform_verify_folder), groupName));
                        }
                        agreeView.setText(R.string.im_inform_verify_agree);
                        rejectView.setText(R.string.im_inform_verify_ignore);
                        agreeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Ln.call(E_Interface_Biz.E_im_addGroupAck, item.groupId, item.folderId, item.reqId, true);
                                int count = ImSqLite.deleteGroupApplyData(getActivity(), item.groupId, item.folderId, item.reqId, ImSqLite.groupType);
                                if (count > 0) {
                                    removeYArrayAdapterGroupApplyItem(mAdapter, item.groupId, item.folderId, item.reqId, ImSqLite.groupType);
                                }
                            }
                        });
                    }
                }
                // Runs after every per-type listener is set, so when offline it overrides both
                // buttons. It must stay last in bindView. Because rows rebind on each notify, a
                // network change takes effect on the next refresh.
                if(!ImInform.this.isNetworkAvailable){
                    agreeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YToast.show(R.string.network_unavailable);
                        }
                    });
                    rejectView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YToast.show(R.string.network_unavailable);
                        }
                    });

                }
            }
            // Each refresh checks the count. At zero, the listener's afterNoApplyItem runs first,
            // then the shared instance is dismissed; this is why onStart adds new rows before
            // removing old ones.
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                if(getCount() == 0){
                    /**
                     * 检测到数据为空时
                     */
                    if(imInformListener != null){
                        imInformListener.afterNoApplyItem();
                    }
                    ImInform.getInstance().dismiss();
                }
            }
        };
        mImInformHelperList.get().setAdapter(mAdapter);
    }


    /**
     * 按照某一项删除
     * @param mAdapter
     * @param inviteCode
     */
    public void removeYArrayAdapterBuddyApplyItemByInviteCode(YArrayAdapter<Tables.ImInform> mAdapter, String inviteCode) {

        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).inviteCode != null
                    && mAdapter.getItem(i).inviteCode.equalsIgnoreCase(inviteCode) && mAdapter.getItem(i).type == ImSqLite.buddyType) {
                mAdapter.remove(mAdapter.getItem(i));
                break;
            }
        }
    }

    /**
     * Adapter 中删除一项 建议有批量删除的 ConcurrentModificationException 异常出现
     */
    public void removeYArrayAdapterBuddyApplyItem(YArrayAdapter<Tables.ImInform> mAdapter, long reqId) {
        List<Tables.ImInform> deleteList = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).reqId== reqId && mAdapter.getItem(i).uid== Ln.getUid() && mAdapter.getItem(i).type == ImSqLite.buddyType) {
                deleteList.add(mAdapter.getItem(i));
            }
        }
        for(Tables.ImInform imInform : deleteList) {
            mAdapter.remove(imInform);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same filter and two-pass removal as removeYArrayAdapterBuddyApplyItem; the reject button
     * calls this one.
     */
    public void removeAllBuddyApplyItem(YArrayAdapter<Tables.ImInform> mAdapter, long reqId) {
        List<Tables.ImInform> deleteList = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).reqId== reqId && mAdapter.getItem(i).uid== Ln.getUid() && mAdapter.getItem(i).type == ImSqLite.buddyType) {
                deleteList.add(mAdapter.getItem(i));
            }
        }
        for(Tables.ImInform imInform : deleteList) {
            mAdapter.remove(imInform);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A row must match all five of requester, current uid, type, group id and folder id. No
     * explicit notify follows the removals.
     */
    public void removeYArrayAdapterGroupApplyItem(YArrayAdapter<Tables.ImInform> mAdapter, long groupId, long folderId, long reqId, int type) {
        List<Tables.ImInform> deleteList = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).reqId== reqId && mAdapter.getItem(i).uid== Ln.getUid()
                    && mAdapter.getItem(i).type == type
                    && mAdapter.getItem(i).groupId == groupId && mAdapter.getItem(i).folderId == folderId) {
                deleteList.add(mAdapter.getItem(i));
            }
        }
        for(Tables.ImInform imInform : deleteList) {
            mAdapter.remove(imInform);
        }
    }

    /**
     * Empty body; onInit calls it just before init.
     */
    private void initListener() {

    }

    /**
     * Passing null turns off both callbacks, since each use checks for null.
     */
    public void setImInformListener(ImInformListener imInformListener) {
        this.imInformListener = imInformListener;
    }

    /**
     * selectInformItem receives the contact chosen from a row just before dismissal;
     * afterNoApplyItem runs when the list becomes empty, before the dismiss.
     */
    public static interface  ImInformListener{
        public void selectInformItem(ImModule.ImContact imContact);
        public void afterNoApplyItem();
    }

    /**
     * Splits the time elapsed since date (epoch ms) into whole days, hours, minutes and seconds
     * and reports only the largest nonzero unit with a "… ago" style suffix. For example,
     * 90,061,000 ms gives day 1 and "1天前"; 125,000 ms gives min 2 and "2分钟前". A future date makes
     * every part zero or negative and falls to seconds, e.g. -5,000 ms gives "-5秒前".
     */
    private String calDateDiff(long date) {
        final long nd = 1000 * 24 * 60 * 60;// 一天的毫秒
        final long nh = 1000 * 60 * 60;// 一小时的毫秒
        final long nm = 1000 * 60;// 一分钟的毫秒
        final long ns = 1000;// 一秒钟的毫秒
        long now = System.currentTimeMillis();
        long diff = now - date;

        long day = diff / nd;// 计算差多少天
        long hour = diff % nd / nh;// 计算差多少小时
        long min = diff % nd % nh / nm;// 计算差多少分钟
        long sec = diff % nd % nh % nm / ns;// 计算差多少秒

        String result = "";
        if (day > 0) {
            result = day + "天前";
        } else if (hour > 0) {
            result = hour + "小时前";
        } else if (min > 0) {
            result = min + "分钟前";
        } else {
            result = sec + "秒前";
        }
        return result;
    }
}
