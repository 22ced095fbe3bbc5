package com.duowan.ark.bind;

/**
 * Turns a property's value into the value a bound setter takes.
 */
public interface IValueConverter {
    Object convert(Object value);
}
