/*
 * Replaces each ticket found by YYTicketInfo with an image span: a small layout showing the ticket
 * number is inflated, laid out, rendered to a bitmap, and scaled to one and a half text lines.
 * Clicking the image sends the ticket's fields, keyed by the constants below, to the filter's
 * listener, which TextFilterBuilder uses to open a channel or a group search.
 */
package com.duowan.pad.Im.richtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.duowan.pad.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YYTicketFilter extends RichTextFilterFactory.BaseRichTextFilter {

    public static final String YY_TICKET_VALUE_KEY = "ticket";

    public static final String YY_TICKET_DESCRIPTION_VALUE_KEY = "description";

    public static final String YY_TICKET_SID_VALUE_KEY = "sid";

    public static final String YY_TICKET_SUBID_VALUE_KEY = "subSid";

    public static final String YY_TICKET_TYPE_VALUE_KEY = "type";

    public static final String YY_TICKET_TEXT_VALUE_KEY = "text";

    public static final int TICKET_TYPE_CHANNEL = 1;

    public static final int TICKET_TYPE_FORUM = 2;

    @Override
    public void filter(RichTextWrapper richTextWrapper, Spannable spannable) {
        // A null wrapper leaves the text untouched, since the context and line height come from
        // it.
        if (richTextWrapper != null) {
            String text = spannable.toString();
            List<YYTicketInfo> numbers = YYTicketInfo.parse(text);

            for (YYTicketInfo yyTicketInfo : numbers) {
                BitmapDrawable bd = createTicketDrawable(richTextWrapper.getContext(),
                        yyTicketInfo.content, yyTicketInfo.type);


                // Height is 1.5 line heights and width keeps the bitmap's aspect ratio; with line
                // height 20 and a 120 by 40 bitmap, height is 30 and width 30 * 3 = 90.
                int lineHeight = (int)(1.5 * richTextWrapper.getTextView().getLineHeight());
                int  w = (int) (lineHeight * ( 1.0 * bd.getIntrinsicWidth() / bd.getIntrinsicHeight()));
                bd.setBounds(0, 0,w,lineHeight);
                YYTicketSpan yyTicketSpan = new YYTicketSpan(bd,yyTicketInfo.text, yyTicketInfo.content, yyTicketInfo.sid,
                        yyTicketInfo.subSid, yyTicketInfo.description,
                        yyTicketInfo.type);
                // The image covers the whole matched ticket text, from start up to but not
                // including end.
                spannable.setSpan(yyTicketSpan, yyTicketInfo.start, yyTicketInfo.end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * create ticket bitmap
     *
     * @param type channel/forum
     */
    private BitmapDrawable createTicketDrawable(Context ctx, String channel, int type) {
        View view = getTicketView(ctx, type);

        String channelText = channel;
        // Forum numbers go through a formatted string resource; channel numbers are shown as they
        // are.
        if (type == TICKET_TYPE_FORUM) {
            channelText = ctx.getString(R.string.str_forum_ticket, channel);
        }

        TextView channelTextView = (TextView) view.findViewById(R.id.tv_channel_id);
        channelTextView.setText(channelText);

        // UNSPECIFIED lets the inflated view, which has no parent, measure to the size its content
        // wants.
        int sms = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED
        );

        // 调用自身 view 的 measure 方法使自身实现布局
        view.measure(sms, sms);

        // 设置控件大小 参数：左，顶，右，底
        view.layout(0, 0,
                view.getMeasuredWidth(),
                view.getMeasuredHeight()
        );

        // Measured width and height must be above zero, or bitmap creation throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // 画布偏移
        canvas.translate(-view.getScrollX(), -view.getScrollY());

        //  把视图绘制到画布上面
        view.draw(canvas);

        // 启用视图缓存
        view.setDrawingCacheEnabled(true);

        // 返回一个缓存视图
        Bitmap viewBitmap = view.getDrawingCache();

        // 复制视图
        Bitmap newBitmap = viewBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // 停用视图缓存
        view.destroyDrawingCache();

        // The cache bitmap is copied before the cache is destroyed, so the drawable keeps its own
        // pixels.
        return new BitmapDrawable(ctx.getResources(), newBitmap);
    }

    /**
     * get ticket view
     */
    private View getTicketView(Context ctx, int type) {
        View view;
        // Any type other than TICKET_TYPE_CHANNEL gets the forum layout.
        if (type == TICKET_TYPE_CHANNEL) {
            view = LayoutInflater.from(ctx).inflate(R.layout.view_ticket, null);
        } else {
            view = LayoutInflater.from(ctx).inflate(R.layout.view_forum_ticket, null);
        }
        return view;
    }

    public class YYTicketSpan extends ClickableImageSpan {
        private String ticket;
        private String description;
        private long sid;
        private long subId;
        private int type;
        private String text;

        /**
         * The display text comes before the ticket number here, and the filter passes them in that
         * order.
         */
        public YYTicketSpan(Drawable drawable, String text, String ticket, long sid, long subId, String description, int type) {
            super(drawable);
            this.ticket = ticket;
            this.sid = sid;
            this.subId = subId;
            this.type = type;
            this.description = description;
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                Map<String, Object> infoMap = new LinkedHashMap<String, Object>();
                infoMap.put(YY_TICKET_VALUE_KEY, ticket);
                infoMap.put(YY_TICKET_DESCRIPTION_VALUE_KEY, description);
                // sid and subId are boxed as Long and type as Integer, matching the casts in
                // TextFilterBuilder.
                infoMap.put(YY_TICKET_SID_VALUE_KEY, sid);
                infoMap.put(YY_TICKET_SUBID_VALUE_KEY, subId);
                infoMap.put(YY_TICKET_TYPE_VALUE_KEY, type);
                infoMap.put(YY_TICKET_TEXT_VALUE_KEY, text);
                listener.onSpanClicked(this, infoMap);
            }
        }
    }

}
