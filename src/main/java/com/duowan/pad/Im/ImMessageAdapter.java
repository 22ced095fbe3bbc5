/*
 * Turns a list of ImMessage items into chat-row views for one conversation. Messages come in three
 * ways: SDK ImMsg records converted and appended, ready ImMessage lists appended, or history
 * prepended. Each of these refreshes the list only when the count grew. customizeView chooses
 * own-or-peer styling through isSentFromMe and mirrors avatar and bubble with setLayoutParams. It
 * then runs the text through the smiley, image and voice span filters, and hides the timestamp
 * when the previous message is within five minutes. copy, delete and stopVoice all work on the
 * shared items list and refresh afterwards.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.Im.richtext.RichTextFilterFactory;
import com.duowan.pad.Im.richtext.RichTextWrapper;
import com.duowan.pad.Im.richtext.TextFilterBuilder;
import com.duowan.pad.Im.richtext.UrlFilter;
import com.duowan.pad.Im.richtext.YYTicketFilter;
import com.duowan.pad.R;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.base.smile.GifSmile;
import com.duowan.pad.base.smile.ImageClickSpan;
import com.duowan.pad.base.smile.ImageFilter;
import com.duowan.pad.base.smile.VoiceFilter;
import com.duowan.pad.ui.widget.AnimationTextView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImChatModule.ImMessage;
import com.duowan.sdk.im.ImModule.ImContact;
import com.duowan.sdk.im.ImModule.ImContactType;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.TypeInfo.ImMsg;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class ImMessageAdapter extends MessageAdapter<ImMessage> {
    private Context context;
    /**
     * Both filters are built once in the constructor and shared by every row's
     * RichTextFilterFactory in customizeView.
     */
    private UrlFilter urlFilter;
    private YYTicketFilter ticketFilter;

    public ImMessageAdapter(Context context) {
        super(context);
        this.context = context;
        urlFilter = TextFilterBuilder.getUrlFilter(context);
        ticketFilter = TextFilterBuilder.getYYTicketFilter(context);
    }
    
    /**
     * Comparing the count before and after the loop skips the refresh when lastMsgList is empty.
     */
    public void addImMsgs(List<ImMsg> lastMsgList) {
        int size = getCount();
        for (ImMsg imMsg : lastMsgList) {
            ImMessage message = new ImMessage();
            // Every converted message is typed Buddy and keyed by the sender id, so delete later
            // routes it through ImModel.removeMsg and isSentFromMe compares that sender id.
            message.contact = new ImContact(ImContactType.Buddy, imMsg.id.fromId, 0, 0);
            message.msgText = imMsg.msgText;
            message.sendTime = imMsg.sendTime;
            message.msgId = imMsg.id.msgId;
            items.add(message);
        }
        if (getCount() > size) {
            notifyDataSetChanged();
        }
    }
    
    public void addImMessages(List<ImMessage> messages) {
        int size = getCount();
        items.addAll(messages);
        if (getCount() > size) {
            notifyDataSetChanged();
        }
    }

    /**
     * The batch is inserted at index 0 as a block, keeping its own order, so older messages appear
     * above the ones already shown.
     */
    public void addHistoryImMessages(List<ImMessage> messages) {
        int size = getCount();
        items.addAll(0, messages);
        if (getCount() > size) {
            notifyDataSetChanged();
        }
    }
    
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Voice messages are never copied. For image messages each image is replaced by the "[图片]"
     * placeholder, and the text is copied only if something else remains; a message holding just
     * one image becomes "[图片]", trims to empty, and shows the text-only toast instead.
     */
    public void copy(int position) {
        ImMessage msg = getItem(position);
        if (msg != null) {
            String text = msg.msgText;
            if (VoiceFilter.isVoice(text)) {
            	YToast.show(R.string.copy_text_only);
            } else if (ImageFilter.isImg(text)) {
            	text = ImageFilter.replaceWithCharacter(text, "[图片]");
            	if(text.replace("[图片]", "").trim().isEmpty()){
            		YToast.show(R.string.copy_text_only);
            	}else{
            		ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
            		cmb.setText(text);
            		YToast.show(R.string.copy_succeed);
            	}
            } else {
                ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
                cmb.setText(msg.msgText);
                YToast.show(R.string.copy_succeed);
            }
        }
    }
    
    /**
     * Buddy messages are removed using the uid of the contact argument, not msg.contact.uid; group
     * messages use the message's own group, folder and uid. The item is removed from items by
     * object only after the ImModel call.
     */
    public void delete(int position, ImContact contact) {
        ImMessage msg = getItem(position);
        if (msg != null) {
            if (msg.contact.type == ImContactType.Buddy) {
                ImModel.removeMsg(contact.uid, msg.msgId);
            } else {
                ImModel.removeGroupMsg(msg.contact.groupId, msg.contact.folderId, msg.contact.uid, msg.msgId);
            }
            items.remove(msg);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Marks each message whose voice URL equals ImChatModule.lastPlayedAudioUrl as played, so its
     * voice span is rebuilt with that flag on the refresh; a null URL is skipped by the check.
     */
    public void stopVoice() {
        for (ImMessage m : items) {
            String url = VoiceFilter.getVoiceUrl(m.msgText);
            if (url != null && url.equals(ImChatModule.lastPlayedAudioUrl)) {
                m.isPlayedAudio = true;
            }
        }
        notifyDataSetChanged();
    }

    @Override 
    protected View createView(Context context) {
        // The holder caches the looked-up views, and the RichTextWrapper is bound to the text view
        // once per inflated row, then reused on every rebind.
        View v = LayoutInflater.from(context).inflate(R.layout.item_im_message, null);
        ViewHolder holder = new ViewHolder();
        holder.timeTextView = (TextView)v.findViewById(R.id.tv_time);
        holder.nickName = (TextView)v.findViewById(R.id.tv_nickname);
        holder.avatar = (ImAvatar)v.findViewById(R.id.iv_avatar);
        holder.textView = (AnimationTextView)v.findViewById(R.id.tv_text);
        holder.failImageView = (ImageView)v.findViewById(R.id.iv_send_fail);
        holder.sendingProgressBar = (ProgressBar)v.findViewById(R.id.pb_sending);
        holder.richTextWrapper = new RichTextWrapper(holder.textView);
        v.setTag(holder);
        return v;
    }

    @Override
    protected void customizeView(Context context, View convertView, int position) {
        ImMessage msg = getItem(position);
        if (msg == null) {
            return;
        }
        final ViewHolder holder = (ViewHolder)convertView.getTag();
        if (holder == null) {
            return;
        }
        // A new factory is set on each bind, but it wraps the same two shared filters.
        holder.richTextWrapper.setRichTextFilterFactory(new RichTextFilterFactory(urlFilter, ticketFilter));
        if (isSentFromMe(msg)) {
            holder.avatar.setImAvatarUri(Properties.portrait.get(), false, true);
            holder.textView.setBackgroundResource(R.drawable.bg_right_msg);
            holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            // Own messages: -1 turns on ALIGN_PARENT_RIGHT, 0 clears ALIGN_PARENT_LEFT, and the
            // text sits left of the avatar with RIGHT_OF cleared. Both rules are set on every bind
            // because recycled rows keep the rules of the previous message.
            setLayoutParams(holder, 0, -1, holder.avatar.getId(), 0);
        } else {
            TypeInfo.BuddyInfo buddy = ImModel.getBuddyInfo(msg.contact.uid);
            if (buddy != null) {
                holder.avatar.setAvatar(buddy.portrait.valueID, buddy.portrait.portraitUrl, false, true);
            } else {
                holder.avatar.setAvatarUrl(null, false, true);
            }
            holder.textView.setBackgroundResource(R.drawable.bg_left_msg);
            holder.textView.setTextColor(context.getResources().getColor(R.color.black));
            setLayoutParams(holder, -1, 0, 0, holder.avatar.getId());
        }
        // Only other people's group messages show a nickname; the explicit GONE branch matters
        // because a recycled row may have shown one before.
        if (!isSentFromMe(msg) && msg.contact.type == ImContactType.Group) {
            holder.nickName.setText(msg.nickName);
            holder.nickName.setVisibility(View.VISIBLE);
        }
        else {
            holder.nickName.setVisibility(View.GONE);
        }
        holder.timeTextView.setText(getTimeStr(msg.sendTime));
        holder.textView.setMovementMethod(ImageClickSpan.ClickableMovementMethod.getInstance());
        // The smiley, gif and image filters mark the spannable in place, while VoiceFilter returns
        // a SpannableString that is reassigned, so it must run last before setText.
        SpannableString spannableString = new SpannableString(msg.msgText);
        DefaultSmile.matchText(context, spannableString);
        GifSmile.matchText(context, spannableString);
        ImageFilter.matchText(holder.textView, spannableString);
        spannableString = VoiceFilter.matchText(holder.textView, spannableString, isSentFromMe(msg),  msg.isPlayedAudio);
        holder.textView.setText(spannableString);
        //时间小于5分钟，不显示时间
        ImMessage preMsg = getItem(position - 1);
        // For the first row, or whenever getItem returns null, the time is shown. With 5 * 60 *
        // 1000 = 300000 ms, a message 240000 ms after the previous one hides its time, 360000 ms
        // shows it, and exactly 300000 ms hides it since the test is strictly greater.
        if(preMsg == null){
            holder.timeTextView.setVisibility(View.VISIBLE);
        }else if(msg.sendTime - preMsg.sendTime > 5 * 60 * 1000){
            holder.timeTextView.setVisibility(View.VISIBLE);
        }else{
            holder.timeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isSentFromMe(ImMessage msg) {
        // Compares the contact's uid with Ln.getUid(); for messages from addImMsgs that uid is the
        // sender's id.
        return msg.contact.uid == Ln.getUid();
    }
    
    /**
     * Formats epoch milliseconds as 24-hour HH:mm:ss in the default time zone with no date, so
     * messages on different days show only the clock time.
     */
    private String getTimeStr(long l) {
        Timestamp time = new Timestamp(l);
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss");
        return formater.format(time);
    }
    
    /**
     * Each value is a RelativeLayout rule subject: -1 (RelativeLayout.TRUE) enables a parent
     * alignment, 0 removes the rule, and a view id anchors LEFT_OF or RIGHT_OF to that view.
     */
    protected void setLayoutParams(ViewHolder holder,int iconLeft,int iconRight,int textLeft,int textRight) {
        RelativeLayout.LayoutParams imgLayout = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
        imgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,iconRight);
        imgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, iconLeft);
        RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
        textLayout.addRule(RelativeLayout.LEFT_OF,textLeft);
        textLayout.addRule(RelativeLayout.RIGHT_OF,textRight);
    }
    
    static class ViewHolder {
        TextView timeTextView;
        TextView nickName;
        ImAvatar avatar;
        ImageView failImageView;
        ProgressBar sendingProgressBar;
        AnimationTextView textView;
        RichTextWrapper richTextWrapper;
    }
}
