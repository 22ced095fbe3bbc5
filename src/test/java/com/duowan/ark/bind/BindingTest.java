/*
 * Exercises Binding, which ties a view or plain-object property named by an E_Property key to a
 * DependencyProperty, under Robolectric so that a real TextView can be built. The first test
 * registers a text binding, changes the value and then unregisters it. The second adds a format
 * converter and checks that setting an equal value does not reach the target's setter.
 */
package com.duowan.ark.bind;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.duowan.ark.def.E_Property;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingTest {

    /**
     * Plain target for E_RemainFlowerCount: count starts at -1 so an unset value shows, and calls
     * counts how many times the setter ran.
     */
    public static class Flowers {
        int count = -1;
        int calls = 0;

        public void setRemainFlowerCount(Integer n) {
            count = n;
            calls++;
        }
    }

    @Test
    public void aBoundViewFollowsItsPropertyUntilUnregistered() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        DependencyProperty<CharSequence> name = new DependencyProperty<CharSequence>("none");
        Binding.register(view, E_Property.E_TextView_Text, name);
        // Registration pushes the property's current value at once, before any set.
        assertEquals("none", view.getText().toString());

        name.set("Channel 1");
        assertEquals("Channel 1", view.getText().toString());

        Binding.unregister(view, E_Property.E_TextView_Text, name);
        name.set("Channel 2");
        // After unregister the view keeps its last text, and the later set does not reach it.
        assertEquals("Channel 1", view.getText().toString());
    }

    @Test
    public void aConverterFormatsTheValueAndEqualValuesAreNotResent() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        DependencyProperty<Integer> online = new DependencyProperty<Integer>(0);
        Binding.register(view, E_Property.E_TextView_Text, online, new ValueConverter.FormatStringConverter("%d online"));
        online.set(12);
        assertEquals("12 online", view.getText().toString());

        Flowers flowers = new Flowers();
        DependencyProperty<Integer> remain = new DependencyProperty<Integer>(3);
        Binding.register(flowers, E_Property.E_RemainFlowerCount, remain);
        // remain was created with 3, so register delivers 3 as call one. Setting 3 again is not
        // resent, and setting 4 makes call two.
        remain.set(3);
        remain.set(4);
        assertEquals(4, flowers.count);
        assertEquals(2, flowers.calls);
    }
}
