/*
 * Asks the update server whether and how to update. run builds a signed query URL from the request
 * info and sends it, and QueryCallback reads the response body and passes it to parseResult.
 * parseResult writes the link, note, rule id, config XML URL and CDN list into the shared request
 * info. Each outcome is posted to IUpdateQueryCallback on the main thread with a code: 200 for
 * success, 101 for a body that fails parsing, 204 for HTTP or read failures.
 */
package com.yy.yyappupdate.tasks;

import com.yy.yyappupdate.AppUpdateRequestFactory;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.callback.response.UpdateQueryResponse;
import com.yy.yyappupdate.http.Http;
import com.yy.yyappupdate.http.HttpService;
import com.yy.yyappupdate.http.UpdateURLBuilder;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.utility.UpdateInfoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 负责升级查询逻辑的任务。
 *
 */
class UpdateQueryRunnable extends UpdateTaskBase {
    private IUpdateQueryCallback mCallback;
    /**
     * One of the UpdateTaskFactory *_UPDATE_TYPE values; it is sent as the query's forceLevel.
     */
    private int mUpdateType;

    /**
     * 创建升级查询任务。
     *
     * @param updateType 任务类型。具体见com.yy.yyappupdate.tasks.UpdateTaskFactory定义。
     * @param request 对应的升级查询请求。详见AppUpdateRequestFactory.UpdateRequest定义。
     * @param notifier 对应的任务持有者，异步操作结果的主线程回调。
     * @param callback 业务层异步回调。
     */
    public UpdateQueryRunnable(
            int updateType,
            AppUpdateRequestFactory.UpdateRequest request,
            TaskEngine.MainThreadNotifier notifier,
            IUpdateQueryCallback callback) {
        super(request, notifier);

        mCallback = callback;
        mUpdateType = updateType;
    }

    @Override
    public void run() {
        // Timestamp of 14 digits, year down to second, in the default time zone. The same string
        // goes into the nonce and the URL, so both must come from this one value.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String t = fmt.format(new Date());
        String pid = mRequest.mInfo.mDetailInfo.productId;
        String sv = mRequest.mInfo.mDetailInfo.sourceVersion;
        String secretKey = mRequest.mInfo.mDetailInfo.secretKey;
        // Built from the product id, source version, timestamp and secret key; the key itself is
        // not added to the URL.
        String nonce = UpdateInfoUtil.generateNonce(pid, sv, t, secretKey);
        String languageName = mRequest.mInfo.mDetailInfo.languageName;
        String uinfomc=mRequest.mInfo.mDetailInfo.channelID;
        String uinfosp=UpdateInfoUtil.getCarrierOperator(mRequest.mContext);
        String uinfons=UpdateInfoUtil.getNetworkType(mRequest.mContext);

        UpdateURLBuilder urlBuilder = new UpdateURLBuilder();
        // uid and imid are added only for a non-zero uid; with uid 0 both are left out.
        if (mRequest.mInfo.uid != 0) {
            urlBuilder.uid(Long.toString(mRequest.mInfo.uid));
            urlBuilder.imid(Long.toString(mRequest.mInfo.imid));
        }
        String urlHost = UpdateInfoUtil.getUpdateQueryUrlPrefix();
        // Only the channel id is URL-encoded here; carrier and network type are passed as they
        // are.
        String checkUrl = urlBuilder.urlPrefix(urlHost)
                .pid(pid).time(t)
                .sourceVersion(sv)
                .forceLevel(Integer.toString(mUpdateType)).nonce(nonce)
                .cultureName(languageName)
                .uinfoMC(UpdateInfoUtil.urlEncode(uinfomc))
                .uinfoSP(uinfosp)
                .uinfoNS(uinfons)
                .build();

        ULog.i("[Http Update Query] host=%s,sv=%s,t=%s,uinfo_mc=%s,uinfo_sp=%s,uinfo_ns=%s",
                urlHost,sv,t,uinfomc,uinfosp,uinfons);
        Http.get(checkUrl, new QueryCallback());
    }

    /**
     * Returns true only when every field passes. On failure it posts code 101 itself and returns
     * false, so the caller posts only on true. Fields are written as they pass, so a failure at
     * updateInfo or cdnl still leaves link, note and ruleId updated.
     */
    private boolean parseResult(String res) throws Exception {
        JSONObject json;
        try {
            json = new JSONObject(res);

            JSONObject data = json.optJSONObject("description");
            if (data == null) {
                throw new IllegalStateException("parse json failed! description is null!");
            }

            String link = data.optString("link");
            String note = data.optString("note");

            // A value with invalid percent escapes makes decode throw IllegalArgumentException,
            // which the outer catch turns into code 101.
            if (link != null) {
                try {
                    link = URLDecoder.decode(link, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ULog.e("[Http Update Query] parse error! Exception: %s", e.toString());
                }
            }

            if (note != null) {
                try {
                    note = URLDecoder.decode(note, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ULog.e("[Http Update Query] parse error! Exception: %s", e.toString());
                }
            }

            mRequest.mInfo.link = link;
            mRequest.mInfo.updateNote = note;
            mRequest.mInfo.ruleId = json.optString("r");

            // Next check: 要升级的XML地址
            String updateInfo = json.optString("updateInfo");
            if (UpdateInfoUtil.isStringEmptyOrNull(updateInfo)) {
                throw new IllegalStateException("parse json failed! updateInfo is null!");
            } else {
                mRequest.mInfo.updateXMLUrl = updateInfo;
            }

            // Final check：要下载的URL列表
            String[] cdnls = json.optString("cdnl").split("\\|");
            // "cdnl" is split on '|': "a|b" gives two entries, "a||b" has an empty middle entry
            // and is rejected, and "a|b|" loses its trailing empty entry and is accepted.
            if (!checkCdnlArrayIsValid(cdnls)) {
                throw new IllegalStateException("parse json failed! cdnList is empty!");
            } else {
                // Arrays.asList returns a fixed-size list backed by the array, so later adds or
                // removes on cdnList throw.
                List<String> cdnlList = Arrays.asList(cdnls);
                mRequest.mInfo.cdnList = cdnlList;
            }
            return true;
        } catch (Exception e) {
            ULog.e("[Http Update Query]Json parse error! json string:%s", res);
            postCallback(101,false);
            return false;
        }
    }

    /**
     * On success mPrivateStateFlag becomes 1 on the main thread before the callback. The response
     * carries whatever updateNote holds when the Runnable runs.
     */
    private void postCallback(final int code,final boolean success){
        notifyInMainThread(new Runnable() {
            @Override
            public void run() {
                if (success){
                    mRequest.mPrivateStateFlag = 1;
                }

                if (mCallback != null){
                    mCallback.onQueryResult(code,new UpdateQueryResponse(mRequest.mInfo.updateNote));
                }
            }
        });
    }

    /**
     * An empty array, or any empty entry, makes the list invalid.
     */
    private boolean checkCdnlArrayIsValid(String[] cdnls) {
        if (cdnls.length > 0) {
            for (int i = 0; i < cdnls.length; i++) {
                if (UpdateInfoUtil.isStringEmptyOrNull(cdnls[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    class QueryCallback implements HttpService.onHttpConnectListener {
        @Override
        public void onHttpConnectedSuccess(int resCode, HttpService.onHttpConnectListener.HttpResponse response) {
            // A non-200 answer posts 204 and also sends a report with state 0 and code 100, the
            // same as a failed connection.
            if (resCode != 200) {
                ULog.e("[Http Update Query] resCode Error! resCode:%d", resCode);
                postCallback(204,false);
                reportHttpError();
                return;
            }

            InputStream stream = null;
            try {
                stream = response.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sBuilder = new StringBuilder();
                String readLine;
                // Lines are joined without their line breaks, and the bytes are decoded with the
                // platform default charset.
                while ((readLine = br.readLine()) != null) {
                    sBuilder.append(readLine);
                }

                boolean res = parseResult(sBuilder.toString());
                if (res) {
                    postCallback(200,true);
                }
            } catch (Exception e) {
                // A read failure posts 204 but, unlike the HTTP failures, sends no report; parse
                // failures send none either.
                ULog.e("[Http Update Query] HttpConnet Failed, Exception:%s", e.toString());
                postCallback(204,false);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    ULog.e("[Http Update Query] Close stream failed, Exception:%s", e.toString());
                }
            }
        }

        @Override
        public void onHttpConnectedFailed(String message) {
            ULog.e("[Http Update Query] HttpConnet Failed, message:%s", message);
            postCallback(204,false);
            reportHttpError();
        }

        private void reportHttpError() {
            UpdateResultReporter reporter = new UpdateResultReporter.Builder()
                    .context(mRequest.mContext)
                    .stateCode(0)
                    .sCode(100)
                    .initFromUpdateInfo(mRequest.mInfo)
                    .build();
            reporter.report();
        }
    }
}
