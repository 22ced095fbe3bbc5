/*
 * Keeps the addresses and ports a client connects to, plus a separate set of addresses published
 * as JSON on the web. getAddrs returns resolved debug addresses when the debug flag is set, or
 * shuffled fallback addresses when asked for them. Otherwise it uses the resolved server name,
 * serving an in-memory cache first and refreshing it on a background thread. DNS results for the
 * server name are saved to preferences, so the next construction reloads them. WebAddressManager
 * starts from its saved JSON and queries three URLs on each day until one succeeds, replacing the
 * saved set only when the returned lastUpdateTime is newer.
 */
package com.duowan.mobile.framework;

import android.content.Context;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.PrefUtil;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAddrManager {

	//server string addr. ip\domian
	private AtomicReference<String> mServerAddr = new AtomicReference<String>();
	/**
	 * Used only when getAddrs is called with useFallback while debug mode is off; setFallbackAddr
	 * replaces its whole content.
	 */
	private final List<String> mFallbackAddr = new CopyOnWriteArrayList<String>();
	
    //server port. must list!
    private final List<Integer> mPort = new CopyOnWriteArrayList<Integer>();
    
	/**
	 * Entries may be domain names; getAddrs resolves each one and merges the results.
	 */
	private final List<String> mDebugAddr = new CopyOnWriteArrayList<String>();
	private final List<Integer> mDebugPort = new CopyOnWriteArrayList<Integer>();
	
    private final AtomicReference<String> mFrontIp = new AtomicReference<String>();
    /**
     * A plain ArrayList, so every access goes through synchronized(this) in getCachedAddrs and
     * cacheAddrs, because the refresh thread started by getAddrs also writes it.
     */
    private final List<String> mCachedAddressList = new ArrayList<String>();
	
    private AtomicBoolean mUseDebugAddr = new AtomicBoolean();
    private WebAddressManager mWebAddressManager = new WebAddressManager();
    
	private static final String ADDR_NAME = "sdk_addr_cache";
	/**
	 * A single generator shared by getPort, shuffleList and WebAddress, seeded from the clock.
	 */
	private static final Random mRandom = new Random(System.currentTimeMillis());
	private final PrefUtil mPref;

	/**
	 * loadCachedNetAddress fills the in-memory cache from preferences, so the first getAddrs can
	 * return without a DNS lookup; mWebAddressManager.load() may also send HTTP requests.
	 */
	ServerAddrManager(Context context) {
		mPref = new PrefUtil(context, ADDR_NAME);
		mWebAddressManager.load();
		loadCachedNetAddress();
	}
	
    public void setUseDebugAddr(boolean useDebugAddr) {
    	mUseDebugAddr.set(useDebugAddr);
    }
    
    public boolean isUseDebugAddr() {
    	return mUseDebugAddr.get();
    }
    
	public String getServerAddr() {
		return mServerAddr.get();
	}

	public void setServerAddr(String serverAddr) {
		this.mServerAddr.set(serverAddr);
	}

	public void setFallbackAddr(List<String> proxyFallbackAddr) {
		mFallbackAddr.clear();
		mFallbackAddr.addAll(proxyFallbackAddr);
	}
	
	/**
	 * The port is picked uniformly from the debug ports when debug mode is on and that list is
	 * non-empty, otherwise from mPort. The chosen list must be non-empty, since Random.nextInt(0)
	 * throws IllegalArgumentException.
	 */
	public int getPort(String ip) {
	    List<Integer> portList;
	    if (isUseDebugAddr() && !FP.empty(mDebugPort)) {
	        portList = FP.toList(mDebugPort);
	    } else {
	        portList = FP.toList(mPort);
	    }
	    return portList.get(mRandom.nextInt(portList.size()));
	}

	public void setPort(List<Integer> proxyPort) {
		mPort.clear();
		mPort.addAll(proxyPort);
	}
	
	public List<String> getDebugAddr() {
		// Returns a new list, so callers can't change the internal debug list.
		List<String> ret = new ArrayList<String>();
        if (mDebugAddr != null) {
            ret.addAll(mDebugAddr);
        }
        return ret;
	}
	
    public void setDebugAddr(List<String> debugAddr) {
        mDebugAddr.clear();
        mDebugAddr.addAll(FP.toList(debugAddr));
    }
    
    public void setDebugPort(List<Integer> debugPort) {
    	mDebugPort.clear();
        mDebugPort.addAll(debugPort);
    }
    
    public String getFrontIp() {
        return mFrontIp.get();
    }

    public void setFrontIp(String frontIp) {
        this.mFrontIp.set(frontIp);
    }
    
    /**
     * Copies under the lock and shuffles outside it, so the lock is held only for the copy.
     */
    private List<String> getCachedAddrs() {
        List<String> addrs;
        synchronized (this) {
            addrs = FP.toList(mCachedAddressList);
        }
        return shuffleList(addrs);
    }
    
    private void cacheAddrs(List<String> list) {
        List<String> addrs = FP.toList(list);
        synchronized(this) {
            mCachedAddressList.clear();
            mCachedAddressList.addAll(addrs);
        }
    }
    
    private void loadCachedNetAddress() {
        String cache = mPref.getString(ENTRY.NET_ADDRESS_CACHE, "");
        List<String> addressList = null;
        if (!StringUtils.isNullOrEmpty(cache)) {
            addressList = new ArrayList<String>();
            String[] ipArray = cache.split(";");
            if (ipArray.length > 0) {
                addressList = Arrays.asList(ipArray);
            }
        }
        cacheAddrs(addressList);
    }
	
	/**
	 * Debug mode yields the deduplicated resolved debug addresses in HashSet order, and the
	 * fallback case yields a shuffled copy. If either produces nothing, or neither applies, the
	 * server-address path below runs.
	 */
	public List<String> getAddrs(final boolean useFallback) {
        List<String> addressList = null;
		if (isUseDebugAddr()) {
			List<String> debugAddr = getDebugAddr();
			if (!FP.empty(debugAddr)) {
			    HashSet<String> addrSet = new HashSet<String>();
			    for (String addr : debugAddr) {
                    addrSet.addAll(getInetAddress(addr));
			    }
	            addressList = FP.toList(addrSet);
			}
		} else if (useFallback) {
			addressList = shuffleList(mFallbackAddr);
		}
        if (FP.empty(addressList)) {
            // Read once, so the background task resolves the same name this call saw even if
            // setServerAddr runs meanwhile.
            final String serverAddr = mServerAddr.get();
            addressList = getCachedAddrs();
            // On a cache hit the call returns at once. The refresh replaces the cache only when
            // the lookup found something, so a failed lookup keeps the old entries. Each such call
            // starts its own thread.
            if (!FP.empty(addressList)) {
                // use the cached addresses now and refresh them in the background
                Runnable getAddressTask = new Runnable() {
                    @Override
                    public void run() {
                        List<String> addrs = getInetAddress(serverAddr);
                        if (!FP.empty(addrs)) {
                            cacheAddrs(addrs);
                        }
                    }
                };
                new Thread(getAddressTask).start();
            } else {
                // On a cache miss the DNS lookup blocks the calling thread, and its result is
                // cached even when it is empty.
                addressList = getInetAddress(serverAddr);
                cacheAddrs(addressList);
            }
        }
        
		return addressList;
	}
	
	/**
	 * Builds a random permutation by drawing indices until an unused one comes up. For [a,b,c],
	 * the draws 2,2,0,1 give [c,a,b]. It always returns a new list, and a null source gives an
	 * empty one.
	 */
	public static <T> List<T> shuffleList(List<T> srcList) {
	    List<T> list = new ArrayList<T>();
        if (srcList != null) {
            int size = srcList.size();
            Set<Integer> indexSet = new HashSet<Integer>();
            for (int i = 0; i < srcList.size(); i++) {
                boolean inserted = false;
                do {
                    int index = mRandom.nextInt(size);
                    if (indexSet.add(index)) {
                        list.add(srcList.get(index));
                        inserted = true;
                    }
                } while (!inserted);
            }
        }

        return list;
	}
	
	/**
	 * Writes each IP followed by ';', so two addresses give "a;b;", the format
	 * loadCachedNetAddress splits. It overwrites the previous value, and an empty list stores "".
	 */
	public void saveNetAddress(List<InetAddress> addressList) {
        StringBuilder builder = new StringBuilder();
        for (InetAddress address : addressList) {
            builder.append(NetworkUtils.getIpString(address.getAddress()));
            builder.append(';');
        }
        mPref.setString(ENTRY.NET_ADDRESS_CACHE, builder.toString());
    }
	
	/**
	 * A literal IPv4 string is returned as is, without a lookup. Names are resolved and the
	 * resulting IPs shuffled. An UnknownHostException is logged and yields an empty list.
	 */
	public List<String> getInetAddress(String domainName) {
	    List<String> list = new ArrayList<String>();
		if (StringUtils.isIpv4Addr(domainName)) {
			list.add(domainName);
		} else {
			try {
			    List<InetAddress> addrList = Arrays.asList(InetAddress.getAllByName(domainName));
				// Saving only when the name matches mServerAddr keeps lookups of debug addresses
				// out of the saved cache.
				if (domainName != null && domainName.equals(mServerAddr.get())) {
					saveNetAddress(addrList);
				}
			    for (InetAddress address : addrList) {
                    list.add(NetworkUtils.getIpString(address.getAddress()));
                }
			    list = shuffleList(list);
			} catch (UnknownHostException e) {
				YLog.error(this, "getInetAddress fail, %s", e);
			}
		}
		return list;
	}
	
	public List<String> getWebAddrs() {
	    return mWebAddressManager.getAddresses();
	}
	
	/**
	 * Holds lastUpdateTime and a map from each "type" to its "ipArray" strings, both parsed from
	 * one JSON document.
	 */
	private static class WebAddress {
	    private Map<String, List<String>> addresses;
	    private long timeStamp;
	    
	    /**
	     * Invalid JSON, including the empty string, leaves an empty map. If lastUpdateTime was
	     * read before a later failure, timeStamp keeps that value while addresses stays empty.
	     */
	    public WebAddress(String json) {
	        YLog.info(this, "going to parse web address");
	        addresses = new HashMap<String, List<String>>();
	        timeStamp = 0;
	        try {
                loadData(json);
            } catch (JSONException e) {
                YLog.warn(this, "web json is invalid, error: %s", e);
            }
	        YLog.info(this, "web address parsed, timeStamp: %d", timeStamp);
	    }
	    
	    /**
	     * Returns one random IP per type, in HashMap iteration order.
	     */
	    public List<String> getAddresses() {
	        List<String> chosenAddresses = new ArrayList<String>();
	        for (List<String> typeAddresses : addresses.values()) {
	            if (FP.size(typeAddresses) > 0) {
	                chosenAddresses.add(randomChooseOne(typeAddresses));
	            }
	        }
	        return chosenAddresses;
	    }
	    
	    private String randomChooseOne(List<String> typeAddresses) {
	        int index = mRandom.nextInt(typeAddresses.size());
	        return typeAddresses.get(index);
	    }
	    
	    private void loadData(String json) throws JSONException {
	        YLog.info(this, "going to load data");
	        JSONObject jsonObject = new JSONObject(json);
	        timeStamp = parseTimeStamp(jsonObject);
	        addresses = parseAddresses(jsonObject);
	    }
	    
	    private long parseTimeStamp(JSONObject root) throws JSONException {
	        return root.getLong("lastUpdateTime");
	    }
	    
	    /**
	     * A missing "addresses", "type" or "ipArray" throws and aborts the whole parse. Entries
	     * with an empty type or no IPs are skipped, and a repeated type overwrites the earlier
	     * one.
	     */
	    private Map<String, List<String>> parseAddresses(JSONObject root) throws JSONException {
	        JSONArray addressArray = root.getJSONArray("addresses");
	        Map<String, List<String>> addresses = new HashMap<String, List<String>>();
	        if (addressArray != null) {
	            for (int i = 0; i < addressArray.length(); ++i) {
	                JSONObject addressObject = addressArray.getJSONObject(i);
	                if (addressObject != null) {
	                    String type = addressObject.getString("type");
	                    List<String> ips = parseIps(addressObject.getJSONArray("ipArray"));
	                    if (!FP.empty(type) && !FP.empty(ips)) {
	                        addresses.put(type, ips);
	                    }
	                }
	            }
	        }
	        return addresses;
	    }
	    
	    private List<String> parseIps(JSONArray jsonArray) throws JSONException {
	        List<String> ips = new ArrayList<String>();
	        if (jsonArray != null) {
	            for (int i = 0; i < jsonArray.length(); ++i) {
	                String ip = jsonArray.getString(i);
	                ips.add(ip);
	            }
	        }
	        return ips;
	    }
	}
	
	/**
	 * An inner class, so it shares the outer mPref.
	 */
	private class WebAddressManager {
	    private final String[] URLS = new String[] {
	            "http://203.0.113.10:19999/proxy.example.html",
	            "http://203.0.113.11:19999/proxy.example.html",
	            "http://203.0.113.12:19999/proxy.example.html"
	            };
	    /**
	     * SimpleDateFormat is not thread-safe, which is why getDateString locks on it.
	     */
	    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    private final AtomicReference<WebAddress> webAddress = new AtomicReference<WebAddress>();
	    /**
	     * Filled lazily from preferences; null means it has not been read yet.
	     */
	    private final AtomicReference<String> lastQuerySuccessDate = new AtomicReference<String>();
	    
	    /**
	     * Starts from the saved JSON, so getAddresses has data before any network reply arrives.
	     */
	    public void load() {
	        YLog.info(this, "load web addresses");
	        String json = getCache();
	        webAddress.set(new WebAddress(json));
	        queryWebAddresses();
	    }
	    
	    /**
	     * The result comes from the current snapshot. A query triggered here affects only later
	     * calls.
	     */
	    public List<String> getAddresses() {
	        YLog.debug(this, "get addresses");
	        List<String> addresses = webAddress.get().getAddresses();
	        queryWebAddresses();
	        return addresses;
	    }
	    
	    /**
	     * Registers for callbacks before sending, so no result is missed. Every call on a day
	     * without a success registers and sends all three requests again.
	     */
	    private void queryWebAddresses() {
	        YLog.info(this, "going to query web addresses");
	        if (isSameDayAsLastQuerySuccess()) {
	            YLog.debug(this, "same day since last query, no need to do it again");
	        } else {
	            YyHttpServiceNotifier.add(this);
	            performHttpRequests();
	        }
	    }
	    
	    private void performHttpRequests() {
	        for (String url : URLS) {
                performHttpRequest(url);
            }
	    }
	    
	    /**
	     * Compares "yyyy-MM-dd" strings; an empty saved date never matches.
	     */
	    private boolean isSameDayAsLastQuerySuccess() {
	        String today = getDateString(new Date());
	        String lastQuerySuccessDate = getLastQuerySuccessDate();
	        YLog.debug(this, lastQuerySuccessDate + ", " + today);
	        return lastQuerySuccessDate.equals(today);
	    }
	    
	    private String getDateString(Date date) {
	        synchronized (dateFormat) {
	            return dateFormat.format(date);
	        }
	    }

	    private void performHttpRequest(String url) {
	        YyHttpRequestWrapper.ScheduleQueryRequest request = new YyHttpRequestWrapper.ScheduleQueryRequest(url, 
	                YyHttpRequestWrapper.YyHttpRequestPriority.Default, 
	                3);
	        // Tagging the request with this lets onQueryResult ignore results belonging to other
	        // requesters.
	        request.mContextObject = this;
	        request.perform();
	        YLog.debug(this, "http request performed, url: %s", url);
	    }
	    
	    /**
	     * Stops listening after the first valid result. An invalid one leaves the handler
	     * registered, so the other URLs can still succeed.
	     */
	    @EventNotifyCenter.MessageHandler(message = YyHttpServiceNotifier.CallbackMsg.QUERY_RESULT)
	    public void onQueryResult(YyHttpRequestWrapper.QueryResult result) {
	        if (result != null && result.mContextObject == this) {
	            onHttpResult(result);
	            if (result.isResultValid()) {
	                YyHttpServiceNotifier.remove(this);
	            }
	        }
	    }

	    /**
	     * The success date is saved even when the content is invalid or older than the cache. The
	     * lock makes the compare and replace atomic across concurrent results. Only a strictly
	     * greater timestamp wins, so an equal one keeps the current snapshot.
	     */
	    private void onHttpResult(YyHttpRequestWrapper.QueryResult result) {
	        YLog.info(this, "on web address http result: %s", result.mResult);
	        if (result.isResultValid()) {
	            saveQuerySuccessDate();
	            String json = result.content;
	            YLog.info(this, "on web address result, length: %d", FP.size(json));
	            synchronized (this) {
	                WebAddress address = new WebAddress(json);
	                long cacheTimeStamp = webAddress.get().timeStamp;
	                YLog.info(this, "get timeStamps, old: %d, new: %d", cacheTimeStamp, address.timeStamp);
	                if (address.timeStamp > cacheTimeStamp) {
	                    YLog.info(this, "cache is old, cache timeStamp: %d, new timeStamp: %d", cacheTimeStamp, address.timeStamp);
	                    webAddress.set(address);
	                    saveCache(json);
	                }
	            }
	        }
	    }
	    
	    private void saveQuerySuccessDate() {
	        String today = getDateString(new Date());
	        lastQuerySuccessDate.set(today);
	        mPref.setString(ENTRY.QUERY_WEB_ADDRESS_SUCCESS_DATE, today);
	        YLog.info(this, "web address query time saved: %s ", today);
	    }
	    
	    private String getLastQuerySuccessDate() {
	        if (lastQuerySuccessDate.get() == null) {
	            lastQuerySuccessDate.set(mPref.getString(ENTRY.QUERY_WEB_ADDRESS_SUCCESS_DATE, ""));
	        }
	        return lastQuerySuccessDate.get();
	    }
	    
	    /**
	     * Any exception from preferences yields "", which WebAddress parses to an empty map with
	     * timestamp 0.
	     */
	    private String getCache() {
	        YLog.info(this, "going to get cache");
	        String cache = "";
	        try {
	            cache = mPref.getString(ENTRY.WEB_ADDRESS_CACHE, "");
            } catch (Exception e) {
                YLog.error(this, "get cache from preference failed!");
            }
            YLog.info(this, "cache got, size: %d", FP.size(cache));
	        return cache;
	    }
	    
	    private void saveCache(String json) {
	        mPref.setString(ENTRY.WEB_ADDRESS_CACHE, json);
	        YLog.info(this, "web address cache saved, length: %d", FP.length(json));
	    }
	}
	
	/**
	 * Keys for values stored in the "sdk_addr_cache" preferences.
	 */
	private enum ENTRY {
        NET_ADDRESS_CACHE,
	    WEB_ADDRESS_CACHE,
	    QUERY_WEB_ADDRESS_SUCCESS_DATE
	}
}
