/*
 * Checks that YPreferences keeps values apart per activity: a value put through one activity is
 * read back from it, the other activity gets -1 for the same key, and the app name resource
 * resolves to its expected text.
 */
package com.duowan.pad.base.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.duowan.pad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YPreferencesTest {
    public static class First extends Activity {}
    public static class Second extends Activity {}

    @Test
    public void eachActivityKeepsItsOwnValues() {
        Activity first = Robolectric.buildActivity(First.class).create().get();
        Activity second = Robolectric.buildActivity(Second.class).create().get();
        YPreferences.putValue(first, "volume", 7);
        assertEquals(7, YPreferences.getInt(first, "volume"));
        assertEquals(-1, YPreferences.getInt(second, "volume"));
        assertEquals("Live Show", first.getString(R.string.app_name));
    }
}
