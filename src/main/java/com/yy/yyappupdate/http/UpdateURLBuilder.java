/*
 * Fluent builder for the update query URL: each setter appends a key=value pair in call order, and
 * build joins the prefix with the pairs. No separator is added between the prefix and the first
 * pair, and values are appended as given, without URL encoding.
 */
package com.yy.yyappupdate.http;

/**
 * 拼接更新查询地址：前缀之后是 key=value 参数
 */
public class UpdateURLBuilder {
    /**
     * Empty by default, so build without urlPrefix yields only the parameter string.
     */
    private String mPrefix = "";
    private final StringBuilder mParams = new StringBuilder();

    public UpdateURLBuilder urlPrefix(String prefix) {
        mPrefix = prefix;
        return this;
    }

    public UpdateURLBuilder pid(String pid) {
        return add("pid", pid);
    }

    public UpdateURLBuilder time(String t) {
        return add("t", t);
    }

    public UpdateURLBuilder sourceVersion(String sv) {
        return add("sv", sv);
    }

    public UpdateURLBuilder forceLevel(String level) {
        return add("fl", level);
    }

    public UpdateURLBuilder nonce(String nonce) {
        return add("nonce", nonce);
    }

    public UpdateURLBuilder cultureName(String cn) {
        return add("cn", cn);
    }

    public UpdateURLBuilder uid(String uid) {
        return add("uid", uid);
    }

    public UpdateURLBuilder imid(String imid) {
        return add("imid", imid);
    }

    public UpdateURLBuilder uinfoMC(String mc) {
        return add("uinfo_mc", mc);
    }

    public UpdateURLBuilder uinfoSP(String sp) {
        return add("uinfo_sp", sp);
    }

    public UpdateURLBuilder uinfoNS(String ns) {
        return add("uinfo_ns", ns);
    }

    public String build() {
        return mPrefix + mParams;
    }

    /**
     * Null values are skipped, so the key is absent rather than "key=null". For example,
     * pid("7").uid(null).imid("9") gives "pid=7&imid=9". Calling a setter twice appends its key
     * twice.
     */
    private UpdateURLBuilder add(String key, String value) {
        if (value == null) {
            return this;
        }
        if (mParams.length() > 0) {
            mParams.append('&');
        }
        mParams.append(key).append('=').append(value);
        return this;
    }
}
