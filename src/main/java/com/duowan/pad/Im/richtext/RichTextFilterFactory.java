/*
 * Holds a fixed list of text filters that RichTextWrapper runs over its text after each change,
 * plus the listener interface filters use to report span clicks with a map of parsed values.
 */
package com.duowan.pad.Im.richtext;

import android.text.Spannable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RichTextFilterFactory {
    private List<IRichTextFilter> filters;

    public RichTextFilterFactory(IRichTextFilter... filters) {
        // Arrays.asList gives a fixed-size list backed by the passed array, so adding or removing
        // filters later throws.
        this.filters = Arrays.asList(filters);
    }

    public List<IRichTextFilter> getFilters() {
        return filters;
    }

    public static interface IRichTextFilter {
        public void filter(RichTextWrapper tv, Spannable sp);

        public void disable();

        public void setListener(IRichTextFilterListener listener);
    }

    public interface IRichTextFilterListener {
        public void onSpanClicked(Object span, Map<String, Object> parseResult);
    }

    public static abstract class BaseRichTextFilter implements IRichTextFilter {
        protected IRichTextFilterListener listener;

        @Override public void disable() {
        }

        @Override public void setListener(IRichTextFilterListener listener) {
            this.listener = listener;
        }
    }
}
