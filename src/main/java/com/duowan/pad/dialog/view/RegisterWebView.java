/*
 * Shows a web registration page in a WebView and accepts a completion message from that page
 * through a JavaScript bridge named "external". showRegister gets the register URL from Ln.call,
 * records that URL's host and loads it. onPageStarted records whether each page that loads comes
 * from the same host. The bridge ignores commands while that flag is false. On the matching
 * command it parses JSON data, switches the flipper back to the account view and, if no user is
 * logged in, hands over uname, acctInfo and token. setParentView must be called before
 * showRegister, because showRegister passes the flipper into the bridge.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.sdk.def.E_Interface_Biz;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWebView extends RelativeLayout {

	/**
	 * Command name the page must send for sendCommand to act on it.
	 */
	static final String cmd = "loginYYClientByReg";
	private WebView webView;
	/**
	 * volatile because these fields are written on the UI thread and read in sendCommand, which
	 * the WebView calls on its JavaScript bridge thread.
	 */
	private volatile String mRegisterHost;
	private volatile boolean mPageFromRegisterHost;

	public RegisterWebView(Context context) {
		super(context);
		init(context);
	}

	public RegisterWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RegisterWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.register_web_view, this, true);
		webView = (WebView) findViewById(R.id.register_webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 当打开新链接时，使用当前的 WebView，不会使用系统其他浏览器
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Updated on every page start, so after navigating to another host the bridge
				// ignores commands until a page on the register host loads.
				mPageFromRegisterHost = isRegisterHost(url);
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.getSettings().setBuiltInZoomControls(true); // 设置缩放工具
		webView.getSettings().setJavaScriptEnabled(true); // 设置支持javascript脚本
	}
	
    private LoginViewFlipper mLoginViewFlipper = null;
    public void showRegister() {
    	String url = (String) Ln.call(E_Interface_Biz.E_generateRegisterUrl);
    	// When Ln.call returns null, the host stays null, isRegisterHost always returns false and
    	// the bridge ignores every command.
    	mRegisterHost = (url == null) ? null : Uri.parse(url).getHost();
    	
		// The bridge is added before loadUrl so the first page can already call it.
		webView.addJavascriptInterface(new MyJavaScriptInterface(mLoginViewFlipper), "external");
		webView.loadUrl(url);
		mLoginViewFlipper.setIsRegister(true);
		L.info("regUrl", "url = %s", url);
    }
    
	public void setParentView(LoginViewFlipper parent) {
		mLoginViewFlipper = parent;
	}

	/**
	 * The host comparison ignores case. A null host, a null url, or a url whose parsed host is
	 * null all give false.
	 */
	private boolean isRegisterHost(String url) {
		String host = mRegisterHost;
		if (host == null || url == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(url).getHost());
	}
	
	public class MyJavaScriptInterface {
		/**
		 * These fields keep the values from the most recent parse; optString gives an empty string
		 * for a missing key.
		 */
		private String token;
		private String passport;
		private String acctInfo;
		private String uname;
		private LoginViewFlipper mLoginViewFlipper;
		public MyJavaScriptInterface(LoginViewFlipper mLoginViewFlipper) {

			this.mLoginViewFlipper = mLoginViewFlipper;
		}
		@JavascriptInterface
		public void sendCommand(String cmd, String data) {
			L.info("regCallback", "cmd = %s", cmd);
			if (!mPageFromRegisterHost) {
				L.error(this, "register command from unexpected page");
				return;
			}
			if (cmd.equals(RegisterWebView.cmd)) {
				if (StringUtils.isNullOrEmpty(data)) { // 登录后参数为空则容错处理
					L.error(this, "register params is empty");
				}
				else {
					try {
						JSONObject object = new JSONObject(data);
						token = object.optString("token");
						passport = object.optString("passport");
						acctInfo = object.optString("acctInfo");
						uname = object.optString("uname");
					} catch (JSONException e) {
						L.error(this, "YYPay parseRecharge JSONException error: %s", e);
					}
					
					// This switch runs whether or not the JSON parsed, as long as data was not
					// empty.
					ModuleCenter.runAsync(new Runnable() {
						public void run() {
							mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.ACCOUNT_ADMIN_VIEW);
							mLoginViewFlipper.setIsRegister(false);
							if (!YY.isUserLogined()) {	
								mLoginViewFlipper.mAccountAdminView.registerToLogin(uname, acctInfo, token);
							}
						}
					});
				}
			}
		}
	}
}
