/*
 * Marks each URL found in the text with an underlined clickable span; a click reports the stored
 * URL under URL_VALUE_KEY to the filter's listener.
 */
package com.duowan.pad.Im.richtext;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlFilter extends RichTextFilterFactory.BaseRichTextFilter {

	public static final String URL_VALUE_KEY = "url";

	@Override
	public void filter(RichTextWrapper tv, Spannable sp) {
		String text = sp.toString();
		List<UrlInfo> urls = UrlInfo.parse(text);
		for (UrlInfo taggedInfo : urls) {
			UrlSpan span = new UrlSpan(taggedInfo.content);
			// Exclusive on both ends, so text typed right at either edge of the URL is not covered
			// by the span.
			sp.setSpan(span, taggedInfo.start, taggedInfo.end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public class UrlSpan extends ClickableSpan {
		private String url;

		public UrlSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			// listener is read at click time, so one set after filtering still applies; with none
			// the click does nothing.
			if (listener != null) {
				Map<String, Object> infoMap = new LinkedHashMap<String, Object>();
				infoMap.put(URL_VALUE_KEY, url);
				listener.onSpanClicked(this, infoMap);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(0xff077fc4); //链接在消息中的颜色
			ds.setUnderlineText(true);
		}
	}
}
