/*
 * Drives PayModule's product query, recharge, order verification, balance query and sign check
 * against the local web services, and turns each callback into a one-line string. The test class
 * is itself the PayInterface listener: each callback appends to mResults, and onRecharge also
 * keeps the order id for the later verify and paid-marking steps. await polls that list while
 * draining the main looper, so results are compared in the order they arrive. setUp starts and
 * resets the services and sets a ticket before each test, and both tests expect their first order
 * to be order-1.
 */
package com.duowan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.Ln;
import com.duowan.mobile.uauth.UAuth;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** Pay against the billing stand-in: orders stay unpaid unless the test marks one paid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayModuleTest implements PayInterface {
    /**
     * Results in arrival order; await(n) returns the nth entry, counting from 1.
     */
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<String>());
    private final PayModule mModule = new PayModule();
    private WebServices mServices;
    /**
     * Overwritten by each onRecharge, so it always holds the latest order.
     */
    private String mOrderId;

    @Before
    public void setUp() throws Exception {
        mServices = WebServices.start();
        mServices.reset();
        UAuth.setTicket("alice", "secret", new byte[]{1, 2, 3});
    }

    /**
     * Polls up to 200 rounds of 25 ms, about 5 seconds, until count results exist, idling the main
     * looper each round. If too few arrive, get throws IndexOutOfBoundsException rather than
     * returning null.
     */
    private String await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && mResults.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResults.get(count - 1);
    }

    @Test
    public void productsLoadAndARechargeStaysUnpaid() throws Exception {
        mModule.queryProductList(this);
        // One product list comes back with code 1, each product shown as id, price and currency.
        assertEquals("products 1 [yb_6 6.00 CNY, yb_30 30.00 CNY]", await(1));

        mModule.recharge("yb_6", "6 coins", "", 1, 6.0, PayModuleData.PayUnit.CNY, "yybridge://channel", 7, this);
        // A fresh order is unpaid, so recharge answers -1 together with order-1 and its pay URL.
        assertEquals("recharge -1 order-1 https://pay-gate.example/ut/wap/pay.do?orderId=order-1", await(2));
        mModule.verifyOrder(mOrderId, this);
        // The order is still unpaid, so verifying it also gives -1.
        assertEquals("verify -1 order-1", await(3));
        mModule.queryBalance(7, this);
        // Nothing was paid, so uid 7's balance stays 0.0.
        assertEquals("balance 1 7 0.0", await(4));
    }

    @Test
    public void anOrderTheTestMarksPaidVerifiesAndCounts() throws Exception {
        mModule.recharge("yb_30", "30 coins", "", 1, 30.0, PayModuleData.PayUnit.CNY, "yybridge://channel", 7, this);
        await(1);
        // Marks the recorded order paid on the billing side before it is verified.
        mServices.billing.paidOrders.add(mOrderId);
        mModule.verifyOrder(mOrderId, this);
        assertEquals("verify 1 order-1", await(2));
        mModule.queryBalance(7, this);
        // The paid 30.0 recharge now shows in uid 7's balance.
        assertEquals("balance 1 7 30.0", await(3));
        mModule.verifyOrder("order-9", this);
        // An order id that was never issued gives -4.
        assertEquals("verify -4 order-9", await(4));

        // a sign check passes only for the paid order of the result's exact id, checked by its payer
        TypeInfo.LoginOption option = new TypeInfo.LoginOption();
        option.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
        LoginModel.login("payer", "secret", option);
        // This order is for the signed-in uid so the sign check can match its payer; as the test's
        // second order it is order-2.
        mModule.recharge("yb_6", "6 coins", "", 1, 6.0, PayModuleData.PayUnit.CNY, "yybridge://channel", Ln.getUid(), this);
        await(5);
        mServices.billing.paidOrders.add(mOrderId);
        // order-1 is paid but was made for uid 7, not the signed-in payer, so the check gives -2.
        mModule.checkSign("9000", "", paid("order-1"), this);
        assertEquals("checkSign -2", await(6));
        // order-21 begins with order-2 but is not its exact id, so it fails too.
        mModule.checkSign("9000", "", paid("order-21"), this);
        assertEquals("checkSign -2", await(7));
        mModule.checkSign("9000", "", paid("order-2"), this);
        assertEquals("checkSign 1", await(8));
        // A memo containing quotes does not break the check of the paid order.
        mModule.checkSign("9000", "paid \"6 coins\"", paid("order-2"), this); // a memo with quotes
        assertEquals("checkSign 1", await(9));
    }

    /** The result part of the payment app's answer for an order, its quotes escaped as YPay hands it on. */
    private static String paid(String orderId) {
        // Joins three key=value pairs with &, each value in backslash-escaped quotes; for order-2
        // the middle pair reads out_trade_no=\"order-2\".
        return "partner=\\\"p1\\\"&out_trade_no=\\\"" + orderId + "\\\"&success=\\\"true\\\"";
    }

    @Override
    public void onProductList(int resultCode, List<PayModuleData.ProductInfo> list) {
        List<String> items = new ArrayList<String>();
        for (PayModuleData.ProductInfo p : list) {
            items.add(p.productId + " " + p.price + " " + p.currencyCode);
        }
        mResults.add("products " + resultCode + " " + items);
    }

    @Override
    public void onRecharge(int resultCode, String orderId, String payUrl, String errorMsg) {
        mOrderId = orderId;
        mResults.add("recharge " + resultCode + " " + orderId + " " + payUrl);
    }

    @Override
    public void onOrderVerify(int resultCode, String orderId, String errorMessage) {
        mResults.add("verify " + resultCode + " " + orderId);
    }

    @Override
    public void onBalance(int resultCode, int uid, double balance, String errorMsg) {
        mResults.add("balance " + resultCode + " " + uid + " " + balance);
    }

    @Override
    public void onCheckSign(int resultCode, String url, String params, String errorMsg) {
        mResults.add("checkSign " + resultCode);
    }

    /**
     * Left empty: no test here waits on a pay-success result.
     */
    @Override
    public void onPaySuccess(PayModuleData.QueryType type, String thirdPartOrder, byte[] result) {
    }

    @Override
    public void onPayFailed(PayModuleData.QueryType type, String errorMsg) {
        mResults.add("failed " + type + " " + errorMsg);
    }
}
