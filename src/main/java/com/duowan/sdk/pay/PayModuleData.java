/*
 * Holds the pay module's shared state: the PayConfig that PayModule reads for its app ids and
 * version, the enums that tag each request and currency, and the ProductInfo record filled from
 * the product list.
 */
package com.duowan.sdk.pay;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.ModuleData;

public class PayModuleData extends ModuleData {

    public PayConfig mConfig;

    public PayModuleData() {
        super();
        mConfig = new PayConfig();
        mName = E_Const.moduleName("yy.pay");
    }

    /**
     * sendQuery uses this value to choose which reply parser runs.
     */
    public static enum QueryType {
        GetProductList,
        Balance,         //查询余额
        Recharge,        //下订单
        Verify_Order,    //用订单Id验证订单有效性
        Check_Sign,        //校验充值后结果
    }

    /**
     * Constant names must match the currency_code strings exactly, since rechargeProduct converts
     * them with valueOf.
     */
    public static enum PayUnit {
        CNY,
        USD,
    }

    /**
     * The first six fields come from the product list reply ("" when absent); desc and returnUrl
     * keep these defaults.
     */
    public static class ProductInfo {
        public String productId;
        public String name;
        public String date;
        public String store;
        public String price;
        public String currencyCode;

        public String desc = "";
        public String returnUrl = "yybridge://channel";
    }

}
