/*
 * Checks that annotations wire UI classes. IAFragment gives the layout, and YView fields find
 * their views by an IAYView id or by the field's own name. IAYData methods receive YDataManager
 * value changes, and IABinding methods follow a property only while their dialog is shown. A
 * YLinearLayout subclass's YView field finds a child added later. setUp puts the application into
 * BaseApp.gContext before each test because the bindings' properties read it.
 */
package com.duowan.pad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.duowan.ark.app.BaseApp;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.view.YLinearLayout;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationWiringTest {

    @IAFragment(R.layout.dialog_simple)
    public static class SimpleFragment extends YFragment {
        /**
         * mTitle has no annotation, yet it resolves to R.id.title, so a field named mTitle finds
         * the view with id title.
         */
        YView<TextView> mTitle;
        @IAYView(id = R.id.message)
        YView<TextView> mText;
        /**
         * Both fields use only their names: mNoMoreCheck finds a view in dialog_simple, while
         * mNoSuchView finds none.
         */
        YView<CheckBox> mNoMoreCheck;
        YView<TextView> mNoSuchView;
        Object balance;
        boolean inited;

        /**
         * Called with the new and old values whenever YData.Balance changes.
         */
        @IAYData(YData.Balance)
        public void onBalance(YData data, Object newValue, Object oldValue) {
            balance = newValue;
        }

        @Override
        protected void onInit(Bundle savedInstanceState, boolean isFirst) {
            // isFirst is true on the fragment's first init, which the test asserts.
            inited = isFirst;
        }
    }

    @IAFragment(R.layout.dialog_simple)
    public static class FlowerDialog extends YDialogFragment {
        Integer flowers;

        /**
         * Receives the remaining flower count each time that property is set while the dialog is
         * bound.
         */
        @IABinding(E_DependencyProperty_Biz.E_Property_RemainFlowerCount)
        public void setRemainFlowerCount(Integer count) {
            flowers = count;
        }
    }

    public static class Panel extends YLinearLayout {
        /**
         * Resolved by name against the panel's children, including one added after construction.
         */
        YView<TextView> mTitle;

        public Panel(Context context) {
            super(context);
        }
    }

    @Before
    public void setUp() {
        // what the application sets when it starts; the bindings' properties read it
        BaseApp.gContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFragmentsViewsAndListenersAreWiredFromItsAnnotations() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleFragment f = new SimpleFragment();
        // commitNow adds the fragment at once, and idling the main looper runs anything posted, so
        // the views exist before the asserts.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(f.inited);
        assertSame(f.getView().findViewById(R.id.title), f.mTitle.get());
        assertSame(f.getView().findViewById(R.id.message), f.mText.get());
        // exist() tells whether the field's view was found, without throwing when it was not.
        assertTrue(f.mNoMoreCheck.exist());
        assertFalse(f.mNoSuchView.exist());
        // The value reaches onBalance before setValue returns, because the assert follows with no
        // wait.
        YDataManager.setValue(YData.Balance, 12.5);
        assertEquals(12.5, f.balance);
    }

    @Test
    public void aDismissedDialogIsNoLongerBoundAndIsBoundAgainWhenShownAnew() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowerDialog dialog = new FlowerDialog();
        dialog.show(activity.getFragmentManager(), "flowers");
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the property while shown reaches setRemainFlowerCount: flowers becomes 3.
        Properties.remainFlowerCount.set(3);
        assertEquals(Integer.valueOf(3), dialog.flowers);

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismiss the binding is gone, so 4 is ignored and flowers stays 3.
        Properties.remainFlowerCount.set(4);
        assertEquals(Integer.valueOf(3), dialog.flowers);

        dialog.show(activity.getFragmentManager(), "flowers");
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the dialog again binds it anew, so 5 arrives.
        Properties.remainFlowerCount.set(5);
        assertEquals(Integer.valueOf(5), dialog.flowers);
    }

    @Test
    public void aViewGroupsFieldFindsTheChildNamedAfterIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Panel panel = new Panel(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.title);
        panel.addView(title);
        assertSame(title, panel.mTitle.get());
        assertEquals(R.id.title, panel.mTitle.getId());
    }
}
