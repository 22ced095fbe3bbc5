package com.yy.yyappupdate.callback;

import com.yy.yyappupdate.callback.response.UpdateQueryResponse;

/**
 * 更新查询的异步回调，在主线程调用
 */
public interface IUpdateQueryCallback {
    /**
     * @param resultCode 200：有可用更新，204：无更新，101：返回内容解析错误
     */
    void onQueryResult(int resultCode, UpdateQueryResponse response);
}
