/*
 * Routes report events by their numeric type. Types 1, 3, 4 and 6 are decoded into ReportEvent
 * objects and handed to the owning ReportImpl through sendEvent. Type 2 is written to ProtoLog.
 * Type 5 fires an HTTP GET from a thread-pool task, so the caller never waits on the network.
 */
package com.bratevik.report;

import com.bratevik.base.ProtoLog;
import com.bratevik.base.ProtoThreadPool;
import com.bratevik.outlet.ReportEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportEventHandler {
    
    private ReportImpl mReport ;
    
    public ReportEventHandler(ReportImpl m) {
        mReport  = m ;
    }

    /**
     * Dispatches on eType alone, and each handler decodes the bytes itself; any type outside 1 to
     * 6 falls to default and is dropped without a trace.
     */
    public void onEvent(int eType, byte[] data)
    {
        switch (eType) {
        case 1:
            onCrashReport(data);
            break;
        case 2:
            onWriteLog(data);
            break ;
        case 3:
            onStatus(data);
            break;
        case 4:
            onTimeout(data);
            break;
        case 5:
            onSendHttpData(data);
            break;
        case 6:
            onLinkNotReady(data);
            break;
            
        default:
            break;
        }
    }
    
    public void onCrashReport(byte[] data)
    {
        ReportEvent.ETCrashSig evt = new ReportEvent.ETCrashSig() ;
        evt.unmarshal(data);
        mReport.sendEvent(evt);
    }
  
    /**
     * Reads with the platform default charset and appends a newline after every line, so a
     * non-empty result always ends in one.
     */
    private String readAllOf(InputStream inputStream) throws IOException{
	    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8096);
	    StringBuilder log = new StringBuilder();
	    String line;
	    while ((line = rd.readLine()) != null) {
	        log.append(line);
	        log.append("\n");
	    }
	    return log.toString() ;
	}
        
    public void onWriteLog(byte[] data) {
        ReportEvent.ETWriteLog event = new ReportEvent.ETWriteLog() ;
        event.unmarshall(data);
        ProtoLog.info(event.msg) ;
    }    
    
    public void onStatus(byte[] data) {
        ReportEvent.ETStatus evt = new ReportEvent.ETStatus() ;
        evt.unmarshal(data);
        mReport.sendEvent(evt);
    }
    
    public void onTimeout(byte[] data) {
        ReportEvent.ETReportTimeout evt = new ReportEvent.ETReportTimeout();
        evt.unmarshall(data);
        mReport.sendEvent(evt);
    }
    
    public void onLinkNotReady(byte[] data) {
        ReportEvent.ETReportLinkNotReady evt = new ReportEvent.ETReportLinkNotReady();
        evt.unmarshall(data);
        mReport.sendEvent(evt);        
    }
    
    public void onSendHttpData(byte[] data) {
        final ReportEvent.ETReportHttpData event = new ReportEvent.ETReportHttpData();
        event.unmarshall(data);
        
        // Decoding runs on the calling thread and only the network work runs on the pool, which is
        // why the event is final and captured by the task.
        ProtoThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The query part is joined as decoded, with no URL encoding; an empty data
                    // array still leaves a trailing question mark.
                    String strUrl = new String(event.url) + "?" + new String(event.data);
                    URL url = new URL(strUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    
                    // Opening the input stream is what sends the request; any failure, including
                    // an error HTTP status, is printed and the task ends.
                    conn.getInputStream();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // conn stays null when URL parsing or openConnection throws, hence the check.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }    
}
