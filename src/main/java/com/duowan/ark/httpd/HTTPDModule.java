/*
 * Runs two local HTTP servers for debugging: a file server rooted at the app's private files
 * directory, and a debug server with an index page, a request echo page, a switch admin page and
 * REST endpoints. The constructor subscribes to AppLaunched and AppTerminate; launch creates and
 * starts both servers, registers routes and default switches, and terminate stops them. REST
 * routes live in RestfulApiManger, and the debug server forwards every path matching /api/.+ to it
 * for dispatch by method and path pattern. isNeedStart says whether the module should run: always
 * in debuggable builds, otherwise per the httpd_enable flag in the extended config.
 */
package com.duowan.ark.httpd;

import android.util.Log;

import com.duowan.ark.R;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.app.Constant;
import com.duowan.ark.app.E_Const;
import com.duowan.ark.def.Event;
import com.duowan.ark.httpd.DebugServer.IRequestHandle;
import com.duowan.ark.httpd.DebugServer.Request;
import com.duowan.ark.httpd.NanoHTTPD.Method;
import com.duowan.ark.httpd.NanoHTTPD.Response;
import com.duowan.ark.httpd.ProcessManager.CpuUsage;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;
import com.duowan.ark.util.Utils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPDModule extends com.duowan.ark.module.Module {
    private NanoHTTPD mWebServer = null;
    private DebugServer mDebugServer = null;

    public HTTPDModule() {
        mName = E_Const.moduleName("yy.httpd");

        // Handlers are looked up on this object by name with no parameters, matching these
        // parameterless signals, and run on the thread that sends the event.
        Event.AppLaunched.connect(this, "onAppLaunched");
        Event.AppTerminate.connect(this, "onAppTerminate");
    }

    public void onAppLaunched() {
        //point the webserver to the app's private files directory
        mWebServer = new SimpleWebServer(null,BaseApp.gArkConfig.httpd.filePort, BaseApp.gContext.getFilesDir().getAbsoluteFile(), true);
        // A failed start is only printed; setup of the debug server continues.
        try {
            mWebServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDebugServer = new DebugServer(BaseApp.gArkConfig.httpd.debugPort);
        mDebugServer.registerHandle("/", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleIndex(request);
            }
        });
        mDebugServer.registerHandle("/test", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleTest(request);
            }
        });
        mDebugServer.registerHandle("/admin", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleAdmin(request);
            }
        });
        
        RestfulApiManger.instance().registerHandle(Method.PUT, "/api/switch", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleApiSwitch(request);
            }
        });
        RestfulApiManger.instance().registerHandle(Method.POST, "/api/method/gc", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleApiGC(request);
            }
        });
        // The trailing \\w+ lets one handler serve both /api/status/cpu/current and
        // /api/status/cpu/system; handleApiCPU then picks the value by URI suffix.
        RestfulApiManger.instance().registerHandle(Method.POST, "/api/status/cpu/\\w+", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleApiCPU(request);
            }
        });
        RestfulApiManger.instance().registerHandle(Method.GET, "/api/log", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return handleApiLog(request);
            }
        });
        
        
        // Any path of /api/ followed by at least one more character is handed to the REST registry
        // filled above.
        mDebugServer.registerHandle("/api/.+", new IRequestHandle() {
            @Override
            public Response handle(Request request) {
                return RestfulApiManger.instance().handleRequest(request);
            }
        });
        // A start failure is printed and ignored; the switches below are registered either way.
        try {
            mDebugServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // registerSwitch overwrites any stored state, so each launch resets these switches to
        // false.
        SwitchManger.instance().registerSwitch(Constant.KSwitchPausePubText, false);
        SwitchManger.instance().registerSwitch(Constant.KSwitchPauseLog, false);
        SwitchManger.instance().registerSwitch(Constant.KSwitchStopFileLog, false);
    }

    /**
     * The null checks let this run before launch or more than once; clearing the fields means a
     * later launch builds new servers.
     */
    public void onAppTerminate() {
        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
        }
        if (mDebugServer != null) {
            mDebugServer.stop();
            mDebugServer = null;
        }
    }
    
    private Response handleIndex(Request request) {
        // Sends the raw index template resource as the body, with no rendering step.
        return new Response(Utils.readRawRes(BaseApp.gContext, R.raw.index_tpl));
    }
    
    /**
     * Echoes the parsed URI, method, headers, params and files back as HTML, showing what the
     * server made of a request.
     */
    private Response handleTest(Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<head><title>Debug Server</title></head>");
        sb.append("<body>");
        sb.append("<h1>Response</h1>");
        sb.append("<p><blockquote><b>URI -</b> ").append(String.valueOf(request.uri)).append("<br />");
        sb.append("<b>Method -</b> ").append(String.valueOf(request.method)).append("</blockquote></p>");
        sb.append("<h3>Headers</h3><p><blockquote>").append(String.valueOf(request.header)).append("</blockquote></p>");
        sb.append("<h3>Parms</h3><p><blockquote>").append(String.valueOf(request.params)).append("</blockquote></p>");
        sb.append("<h3>Files</h3><p><blockquote>").append(String.valueOf(request.files)).append("</blockquote></p>");
        sb.append("</body>");
        sb.append("</html>");
        return new Response(sb.toString());
    }
    
    /**
     * Builds one anonymous object per switch with key and state fields and renders the admin
     * template over a list of them; Mustache reads those fields by name, so renaming key, state or
     * switchs changes what the template sees.
     */
    private Response handleAdmin(Request request) {
        Utils.dwAssert(request.method == Method.GET);
        
        Set<String> switchs = SwitchManger.instance().keySet();
        // Sized from the key set and filled in its iteration order.
        Object[] enumSwitchs = new Object[switchs.size()];
        int i = 0;
        for (final String tag : switchs) {
            final Boolean value = SwitchManger.instance().state(tag);
            enumSwitchs[i++] = new Object() {
                String key = tag;
                Boolean state = value;
            };
        }
        
        Template tpl = Mustache.compiler().compile(Utils.readRawRes(BaseApp.gContext, R.raw.admin_tpl));
        final Object[] fSwitchs = enumSwitchs;
        String html = tpl.execute(new Object() {
                    Object switchs = Arrays.asList(fSwitchs);
                });
        return new Response(html);
    }
    
    /**
     * Reads params name and state; replies 1 once stored, and 0 only if an exception is thrown.
     */
    private Response handleApiSwitch(Request request) {
        String name = request.params.get("name");
        String state = request.params.get("state");
        String res = "0";
        try {
            // parseBoolean treats anything but "true", in any case, as false, so state=yes or a
            // missing state turns the switch off.
            Boolean value = Boolean.parseBoolean(state);
            SwitchManger.instance().setState(name, value);
            res = "1";
        } catch (Exception e) {
            e.printStackTrace();
            Utils.dwAssert(false);
        }
        return new Response(res);
    }
    
    /**
     * System.gc only asks the VM to collect; the reply is always 1.
     */
    private Response handleApiGC(Request request) {
        System.gc();
        return new Response("1");
    }
    
    /**
     * Replies with 0 when the URI ends in neither current nor system, after the assertion.
     */
    private Response handleApiCPU(Request request) {
        Integer cpu = 0;
        CpuUsage usage = ProcessManager.instance().getCpuUsage();
        String url = request.uri;
        if (url.endsWith("current")) {
            // The int cast drops any fractional part of the usage value.
            cpu = (int)usage.current;
        } else if (url.endsWith("system")) {
            cpu = (int)usage.system;
        } else {
            Utils.dwAssert(false);
        }
        return new Response(cpu.toString());
    }
    
    /**
     * With no level param it reports the current L.LOG_LEVEL; otherwise it maps v, d, i, w, e or a
     * to an android.util.Log priority and applies it.
     */
    private Response handleApiLog(Request request) {
        String level = request.params.get("level");
        if (StringUtils.isNullOrEmpty(level)) {
            return new Response(Integer.toString(L.LOG_LEVEL)); 
        }
        // levels follow android.util.Log priorities (VERBOSE = 2 .. ASSERT = 7)
        int logLevel = 0;
        // Reply is 0 when the level was applied and 1 for an unknown letter; level=x leaves
        // LOG_LEVEL as it was and answers 1.
        String res = "0";
        if (level.equals("v")) {
            logLevel = Log.VERBOSE;
        } else if (level.equals("d")) {
            logLevel = Log.DEBUG;
        } else if (level.equals("i")) {
            logLevel = Log.INFO;
        } else if (level.equals("w")) {
            logLevel = Log.WARN;
        } else if (level.equals("e")) {
            logLevel = Log.ERROR;
        } else if (level.equals("a")) {
            logLevel = Log.ASSERT;
        } else {
            res = "1";
        }
        // logLevel stays 0 only for unrecognized letters, since every priority matched above is
        // non-zero.
        if (logLevel != 0) {
            L.LOG_LEVEL = logLevel;
        }
        return new Response(res);
    }
    
    /**
     * Debuggable builds always start the servers; other builds need the config flag.
     */
    public static boolean isNeedStart() {
        if (Constant.debuggable) {
            return true;
        } else {
            return isSwitchEnable();
        }
    }
    
    /**
     * No config data, a missing httpd_enable key, or a value that JSONObject cannot read as a
     * boolean all give false.
     */
    private static boolean isSwitchEnable() {
        boolean enabled = false;
        JSONObject data = BaseApp.gArkExtConfig.data();
        if (data != null) {
            try {
                enabled = data.getBoolean("httpd_enable");
            } catch (JSONException e) {
                enabled = false;
            }
        }
        return enabled;
    }
}
