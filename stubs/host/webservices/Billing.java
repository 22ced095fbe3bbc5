/*
 * Billing stand-in for the pay module's gateway (pay-gate.example/ut/...) and product list
 * (iap-proxy.example/iap_list.php), served by WebServices over HTTPS. It creates orders but never
 * marks one paid: a recharge stays pending, an order query answers pending, a sign check fails and
 * the balance stays 0. Only a test may add an order id to paidOrders; a sign check then passes for
 * the result whose out_trade_no is exactly that order, sent by the user who made it.
 */
package webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Billing {
    /** Orders that were paid. The stand-in itself never adds to it. */
    public final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Double> amounts = new HashMap<String, Double>();
    private final Map<String, Long> owners = new HashMap<String, Long>();

    synchronized void reset() {
        paidOrders.clear();
        amounts.clear();
        owners.clear();
    }

    /** The gateway's answer: "appId=<id>&data=<url-encoded JSON>", or the product list as JSON. */
    synchronized String answer(String path, Map<String, String> p, JsonArray products) throws Exception {
        if (path.equals("/iap_list.php")) {
            return products.toString();
        }
        JsonObject data = JsonParser.parseString(p.get("data")).getAsJsonObject();
        JsonObject out = new JsonObject();
        switch (path) {
            case "/ut/yb/balance/query.do":
                long uid = data.get("yyuid").getAsLong();
                double balance = 0;
                for (Map.Entry<String, Long> order : owners.entrySet()) {
                    if (order.getValue() == uid && paidOrders.contains(order.getKey())) {
                        balance += amounts.get(order.getKey());
                    }
                }
                out.addProperty("statusCode", "CODE_SUCCESS");
                out.addProperty("yyuid", uid);
                out.addProperty("balance", balance);
                break;
            case "/ut/wap/recharge.do":
                String orderId = "order-" + (amounts.size() + 1);
                amounts.put(orderId, data.get("payAmount").getAsDouble());
                owners.put(orderId, data.getAsJsonObject("userId").get("yyuid").getAsLong());
                out.addProperty("statusCode", "CODE_PENDING");
                out.addProperty("orderId", orderId);
                out.addProperty("payUrl", "https://pay-gate.example/ut/wap/pay.do?orderId=" + orderId);
                break;
            case "/ut/wap/query.do":
                String queried = data.get("orderId").getAsString();
                out.addProperty("orderId", queried);
                out.addProperty("statusCode", !amounts.containsKey(queried) ? "CODE_ORDER_NOT_FUND"
                        : paidOrders.contains(queried) ? "CODE_SUCCESS" : "CODE_PENDING");
                break;
            case "/ut/ch/util/checkSign.do":
                String order = field(data.get("result").getAsString(), "out_trade_no");
                long payer = JsonParser.parseString(data.get("userId").getAsString()).getAsJsonObject().get("yyuid").getAsLong();
                boolean paid = paidOrders.contains(order) && Long.valueOf(payer).equals(owners.get(order));
                out.addProperty("statusCode", paid ? "CODE_SUCCESS" : "CODE_FAIL");
                out.addProperty("statusMsg", paid ? "" : "unpaid");
                if (paid) {
                    out.addProperty("orderId", order);
                }
                break;
            default:
                out.addProperty("statusCode", "CODE_DATA_ERROR");
                break;
        }
        return "appId=" + p.get("appId") + "&data=" + URLEncoder.encode(out.toString(), "UTF-8");
    }

    /** The value of key in the payment app's result, key="value" pairs joined by '&'; null if absent. */
    private static String field(String result, String key) {
        for (String pair : result.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }
}
