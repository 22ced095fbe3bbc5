package com.yy.yyappupdate.log;

/**
 * 用户实现的日志输出，设置后更新模块不再自己保存日志
 */
public interface LogWriter {
    /**
     * @param priority android.util.Log 的级别
     * @param message  String.format 格式
     */
    void log(int priority, String message, Object... args);
}
