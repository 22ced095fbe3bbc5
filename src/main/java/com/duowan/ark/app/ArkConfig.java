package com.duowan.ark.app;

import com.duowan.ark.easyxml.EasyAttribute;
import com.duowan.ark.easyxml.EasyElement;
import com.duowan.ark.easyxml.EasyRoot;

/**
 * The framework's settings, read by EasyXml from assets/ark.config:
 * <pre>
 * &lt;ark&gt;
 *     &lt;common path="folder on external storage"/&gt;
 *     &lt;log tag="log tag"/&gt;
 *     &lt;httpd filePort="..." debugPort="..."/&gt;
 * &lt;/ark&gt;
 * </pre>
 */
@EasyRoot(name = "ark")
public class ArkConfig {

    @EasyElement(name = "common")
    public Common common;
    @EasyElement(name = "log")
    public Log log;
    @EasyElement(name = "httpd")
    public Httpd httpd;

    @EasyRoot(name = "common")
    public static class Common {
        @EasyAttribute(name = "path")
        public String path;
    }

    @EasyRoot(name = "log")
    public static class Log {
        @EasyAttribute(name = "tag")
        public String tag;
    }

    /**
     * Ports of the debug build's file server and debug server.
     */
    @EasyRoot(name = "httpd")
    public static class Httpd {
        @EasyAttribute(name = "filePort")
        public int filePort;
        @EasyAttribute(name = "debugPort")
        public int debugPort;
    }
}
