/*
 * Opens the recharge view from the Following page and checks amount checks, the five-second rest
 * of the button after a failed amount, the preset thirty-coin button, and that an order reaches a
 * payment dialog reporting it unpaid. run idles the main looper while real time passes, and find
 * walks shown views by class or text.
 */
package com.duowan.pad.homepage.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.liveshow.RechargeView;
import com.duowan.sdk.def.E_Interface_Biz;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** Recharge from the home page against the billing stand-in, which leaves every order unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeContentTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        // reset clears server state left by earlier classes.
        WebServices.start().reset();
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Unlike idleFor, idle runs only tasks already due, so delayed posts such as the
            // button's five-second rest wait for the explicit idleFor calls; the do-while idles at
            // least once even for 0.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The shown view of the given class, or the shown text view with the given text. */
    private static View find(View v, Object what) {
        // what is a Class or a String; either way the match must be shown.
        if (v.isShown() && (what.equals(v.getClass())
                || v instanceof TextView && what.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs in and opens Following, then its Recharge page, which shows once the products load. */
    private static RechargeView openRecharge() throws Exception {
        View root = Robolectric.buildActivity(HomePage.class).setup().get().getWindow().getDecorView();
        run(300);
        Ln.call(E_Interface_Biz.E_userLogin, "alice", "secret1");
        run(300);
        ((View) find(root, "Following").getParent()).performClick();
        run(300);
        ((View) find(root, "Recharge").getParent()).performClick();
        run(1000);
        // The RechargeView is found by class and is null if the products never loaded.
        return (RechargeView) find(root, RechargeView.class);
    }

    @Test
    public void theAmountIsCheckedThenARechargeReachesThePaymentAndStaysUnpaid() throws Exception {
        RechargeView view = openRecharge();
        View recharge = view.findViewById(R.id.recharge);
        recharge.performClick();
        // An empty amount is refused with input_recharge_value before any order.
        assertEquals(view.getContext().getString(R.string.input_recharge_value), ShadowToast.getTextOfLatestToast());

        // the products cost 6 and 30: 5 coins can't be bought, and the button rests five seconds
        ((EditText) view.findViewById(R.id.value)).setText("5");
        recharge.performClick();
        assertEquals(view.getContext().getString(R.string.recharge_fail), ShadowToast.getTextOfLatestToast());
        // After a failure the button is disabled; idleFor of five seconds runs the delayed
        // re-enable.
        assertFalse(recharge.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(recharge.isEnabled());
        // an amount too long for the field is cut to nine digits, which no product costs either
        ((EditText) view.findViewById(R.id.value)).setText("99999999999");
        recharge.performClick();
        assertEquals(view.getContext().getString(R.string.recharge_fail), ShadowToast.getTextOfLatestToast());
        // The rest is run out here too, so the next click finds the button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        view.findViewById(R.id.thirty_coins).performClick();
        // The preset button writes its amount into the value field.
        assertEquals("30", ((EditText) view.findViewById(R.id.value)).getText().toString());
        recharge.performClick();
        run(1500);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // After the 30-coin order the latest dialog tells that payment was not completed.
        assertTrue(find(dialog, "Payment was not completed") != null);
    }
}
