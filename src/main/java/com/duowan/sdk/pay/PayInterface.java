/*
 * Declares the callbacks through which results reach a listener: sign check, pay success or
 * failure by query type, order verification, balance, recharge and product list, most carrying an
 * int result code.
 */
package com.duowan.sdk.pay;

import java.util.List;

public interface PayInterface {
     void onCheckSign(int resultCode, String url, String params, String errorMsg);

     void onPaySuccess(PayModuleData.QueryType type, String thirdPartOrder, byte[] result);

     void onPayFailed(PayModuleData.QueryType type, String errorMsg);

     void onOrderVerify(int resultCode, String orderId, String errorMessage);

     void onBalance(int resultCode, int moneyNum, double boyaCoinNum, String errorMsg);

     void onRecharge(int resultCode, String url, String params, String errorMsg);

     void onProductList(int resultCode, List<PayModuleData.ProductInfo> productInfoList);
}
