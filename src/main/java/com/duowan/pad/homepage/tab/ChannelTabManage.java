/*
 * Builds the top-level tab list and publishes it with YY.set under YData.TopTabs. The constructor
 * first replays a cached server response stored in StringCache row 0, then requests the tab list
 * over HTTP. A parsed response is published only when no cache was shown, and it is always saved
 * back to row 0 for the next start. With no network, or when the request fails, a native fallback
 * list is published and a network listener retries once connectivity returns.
 */
package com.duowan.pad.homepage.tab;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.Event;
import com.duowan.ark.ormlite.SqlHelper;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.sdk.def.Tables;
import com.duowan.utils.JsonProcessor;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class ChannelTabManage {

	/**
	 * Created on the first getInstance call. Each init call builds a new instance, which re-reads
	 * the cache and issues a new request.
	 */
	private static ChannelTabManage mInstance;
	public List<Integer> queryedTabList = new ArrayList<Integer>();

	public static ChannelTabManage getInstance() {
		if (mInstance == null) {
			init();
		}

		return mInstance;
	}

	public static void init() {
		mInstance = new ChannelTabManage();
	}

	private ChannelTabManage() {
		// Stays true only when no cached row exists. If cached tabs are being shown, the fresh
		// response is cached but not published.
		boolean needSet = true;
		// Runs a synchronous database read on the calling thread.
		Tables.StringCache firstSc = SqlHelper.syncQueryForId(
				LiveShowApp.gContext, Tables.StringCache.class, 0);
		if (firstSc != null) {
			JsonProcessor.OnJsonTaskListener onJsonTaskListener = new JsonProcessor.OnJsonTaskListener() {

				@Override
				public void onFinished(Object jsonResult) {
					ArrayList<ChannelTab> tabs = getChannelTabsFromJson(jsonResult);
					setChannelTabs(tabs);
				}
			};
			JsonProcessor.asyncAnalysis(firstSc.cache, onJsonTaskListener);
			needSet = false;
		}

		refreshTabs(needSet);
	}

	public void refreshTabs(final boolean needSet) {
		if (false == Ln.isNetworkAvailable()) {

			if (needSet) {
				showFallbackTabs();
			}
		} else {
			BaseApp.gAsyncHttpClient.get("http://tab.service.example/pad/5.0",
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Decodes with the platform default charset.
							String content = new String(responseBody);
							asyncContent(content, needSet);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							if (needSet) {
								showFallbackTabs();
							}
						}
					});
		}
	}

	public void onNetworkStatusChanged(Boolean isConnected) {
		if (isConnected) {
			// Unsubscribes before refreshing, so one reconnect triggers one refresh. If that
			// refresh fails again, showFallbackTabs subscribes once more.
			Event.NetworkStatusChanged.disconnect(this,
					"onNetworkStatusChanged");
			refreshTabs(true);
		}
	}

	/**
	 * Shows a minimal native list and waits for connectivity. The fallback holds only PROGRAM_TAB
	 * and ATTENT_TAB. The recommend and record tabs appear only once a server list is parsed.
	 */
	private void showFallbackTabs() {
		// Runs on every fallback, so offline starts and failed requests both retry on the next
		// connection.
		Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
		ArrayList<ChannelTab> tabs = new ArrayList<ChannelTab>();
		addAfterNativeTabs(tabs);
		setChannelTabs(tabs);
	}

	private void addBeforeNativeTabs(ArrayList<ChannelTab> tabs) {
		// native tabs
		tabs.add(ChannelNativeTabs.RECOMMEND_TAB);
	}

	private void addAfterNativeTabs(ArrayList<ChannelTab> tabs) {
		tabs.add(ChannelNativeTabs.PROGRAM_TAB);

		tabs.add(ChannelNativeTabs.ATTENT_TAB);
	}

	private void addSecondNativeTabs(ArrayList<ChannelTab> tabs) {

		tabs.add(ChannelNativeTabs.HOTRECORD_TAB);
		tabs.add(ChannelNativeTabs.FUNRECORD_TAB);
		tabs.add(ChannelNativeTabs.GAMERECORD_TAB);
	}

	private void setChannelTabs(ArrayList<ChannelTab> tabs) {
		YY.set(YData.TopTabs, tabs);
	}

	private void asyncContent(final String content, final boolean needSet) {
		JsonProcessor.OnJsonTaskListener onJsonTaskListener = new JsonProcessor.OnJsonTaskListener() {
			@Override
			public void onFinished(Object jsonResult) {
				// An unparsable body triggers a new network request with the same needSet value.
				// Nothing is cached in that case.
				if (jsonResult == null) {
					refreshTabs(needSet);
				} else {
					if (needSet) {
						ArrayList<ChannelTab> tabs = getChannelTabsFromJson(jsonResult);
						setChannelTabs(tabs);
					}
					// Uses the same id 0 the constructor reads, so it replaces the previous cached
					// response.
					SqlHelper.asyncCreateOrUpdate(LiveShowApp.gContext,
							new Tables.StringCache[]{new Tables.StringCache(0, content)});
				}
			}
		};
		JsonProcessor.asyncAnalysis(content, onJsonTaskListener);
	}

	/**
	 * Builds the list in a fixed order. For example, server data [A with id 1002, B] yields
	 * RECOMMEND, A, TV_LIVE, B, PROGRAM, ATTENT, HOTRECORD, FUNRECORD, GAMERECORD.
	 */
	private ArrayList<ChannelTab> getChannelTabsFromJson(Object jsonResult) {
		ArrayList<ChannelTab> tabs = new ArrayList<ChannelTab>();
		addBeforeNativeTabs(tabs);
		addServerTabs(tabs, jsonResult);
		addAfterNativeTabs(tabs);
		addSecondNativeTabs(tabs);

		return tabs;
	}

	@SuppressWarnings("unchecked")
	private void addServerTabs(ArrayList<ChannelTab> tabs, Object json) {

		// A result that is not a HashMap throws ClassCastException here, and this method does not
		// catch it. A missing "data" key leaves only the native tabs.
		HashMap<String, Object> hashMap = (HashMap<String, Object>) json;
		ArrayList<Object> jsonServerTabs = (ArrayList<Object>) hashMap
				.get("data");
		if (jsonServerTabs == null) {
			return;
		}

		for (Object jsonServerTab : jsonServerTabs) {
			ChannelTab tab = analysisJson(jsonServerTab);
			tabs.add(tab);
			// ID_GAME is 1002, so the TV live tab goes straight after the game tab.
			if (tab.getId() == ChannelTab.ID_GAME) {
				tabs.add(ChannelNativeTabs.TV_LIVE_TAB);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ChannelTab analysisJson(Object jsonServerTab) {
		ChannelTab tab = new ChannelTab();
		// Any failure is caught and the partly filled tab is still returned. A missing "subTabs"
		// key makes the loop throw after the other fields are set, leaving a tab without children.
		// A missing or non-numeric "type" leaves type, id and everything after it at their
		// defaults.
		try {
			HashMap<String, Object> jsonTab = (HashMap<String, Object>) jsonServerTab;
			
			String type = (String) jsonTab.get("type");
			tab.setType(Integer.valueOf(type));
			String tabName = (String) jsonTab.get("tabName");
			tab.setName(tabName);
			String tabId = (String) jsonTab.get("tabId");
			tab.setId(Integer.valueOf(tabId));
			String tabUrl = (String) jsonTab.get("tabUrl");
			tab.setWebUrl(tabUrl);
			 ArrayList<Object> jsonSubTabs = (ArrayList<Object>) jsonTab.get("subTabs");
			for(Object jsonSubTab : jsonSubTabs){
				ChannelTab subtab = analysisJson(jsonSubTab);
				// Children end up in JSON order, so the first listed child becomes the default
				// selection. Server tabs never get a level, so it stays 0.
				subtab.setParent(tab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tab;
	}

	

}
