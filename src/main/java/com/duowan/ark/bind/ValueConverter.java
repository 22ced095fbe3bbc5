package com.duowan.ark.bind;

public class ValueConverter {

    /**
     * Formats the value with a format string, e.g. "%d online".
     */
    public static class FormatStringConverter implements IValueConverter {
        private final String mFormat;

        public FormatStringConverter(String format) {
            mFormat = format;
        }

        @Override
        public Object convert(Object value) {
            return String.format(mFormat, value);
        }
    }
}
