/*
 * Persists the signed-in user's session data to a private app file. The data is written with Java
 * object serialization and passed through SDKCipher after serializing and before deserializing.
 * The constructor loads at once, copying every field from the deserialized instance into this one.
 * save writes the current state, and clear resets the fields and deletes the file. Transient
 * fields (the context, link addresses and token) live only in memory, so load never restores them.
 */
package com.yy.sdk.config;

import android.content.Context;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class SDKUserData implements Serializable {

	/**
	 * Keeps older stored files readable while the class stays compatible. A mismatch makes
	 * readObject throw InvalidClassException, an IOException, which load logs as "not found".
	 */
	private static final long serialVersionUID = 1000L;

	private static final String FILE_NAME = "yyuser.dat";
	/**
	 * A Context cannot be serialized. copy() never touches it, so this instance keeps the context
	 * it was built with.
	 */
	private transient Context mContext; // not persistent
	
	/* non-transient fields */
	public int uid;
	public String name;
	public byte[] cookie;
	public int loginTS;  // login time stamp
	public int appId;
	public int clientIp;
	public boolean keepBackground;
	public String appIdStr;
	public String appSecret;

	public String broadcastAction; // service broadcast for App

	/* transient fields, not stored */
	public transient List<IpInfo> linkAddrs;
	public transient String token;
	
	public SDKUserData(Context context) {
		mContext = context;
		load();
	}
	
	/**
	 * An empty array counts as invalid, just like null.
	 */
	public boolean isCookieValid(){
		return cookie != null && cookie.length > 0;
	}
	
	public boolean isLinkdValid(){
		return linkAddrs != null && !linkAddrs.isEmpty();
	}
	
	/**
	 * References are shared, not cloned, so cookie points at the deserialized array. Because
	 * linkAddrs and token are transient, they come back null, and copying them clears any values
	 * already held.
	 */
	private void copy(SDKUserData data){
		this.uid = data.uid;
		this.name = data.name;
		this.cookie = data.cookie;
		this.linkAddrs = data.linkAddrs;
		this.token = data.token;
		this.loginTS = data.loginTS;
		this.appId = data.appId;
		this.clientIp = data.clientIp;
		this.keepBackground = data.keepBackground;
		this.broadcastAction = data.broadcastAction;
		this.appIdStr = data.appIdStr;
		this.appSecret = data.appSecret;
	}
	
	/**
	 * On any failure the fields keep their Java defaults (uid 0, name null). A missing file
	 * surfaces as FileNotFoundException and is logged as not found.
	 */
	private void load(){
		try {
			FileInputStream ins = mContext.openFileInput(FILE_NAME);
			byte[] data;
			try {
				data = new byte[ins.available()];
				ins.read(data);
			} finally {
				ins.close();
			}
			
			data = SDKCipher.decrypt(mContext, data);
			// Deleting an undecryptable file stops every later start from failing the same way.
			if(data == null) {
				Log.e("lorlator-svc", "## sdk user data decrypt failed, remove.");
				mContext.deleteFile(FILE_NAME);
			}
			else {
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				ObjectInputStream objIn = new ObjectInputStream(in);
				
				// A stored object of another type throws ClassCastException, which the generic
				// Exception branch catches.
				SDKUserData ret = (SDKUserData) objIn.readObject();
				copy(ret);
				
				objIn.close();
				in.close();
			}
		} catch (IOException e) {
			Log.d("lorlator-svc", "YYUserData not found when loading");
		} catch (ClassNotFoundException e) {
			Log.d("lorlator-svc", "YYUserData class error when loading");
		} catch (Exception e) {
			Log.d("lorlator-svc", "YYUserData exception thrown when loading. " + e.getMessage());
		}
	}
	
	/**
	 * Only non-transient fields are written. If encryption returns null, the existing file is left
	 * as it was. MODE_PRIVATE replaces any earlier contents.
	 */
	public void save() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			
			objOut.writeObject(this);
			byte[] data = out.toByteArray();
			objOut.close();
			out.close();
			
			// encrypt it before storage.
			data = SDKCipher.encrypt(mContext, data);
			if(data == null) {
				Log.e("lorlator-svc", "## sdk user data encrypt failed.");
			}
			else {
				FileOutputStream outs = mContext.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);
				try {
					outs.write(data);
				} finally {
					outs.close();
				}
			}
		} catch (IOException e) {
			Log.d("lorlator-svc", "YYUserData not found when saving");
		}
	}

	/**
	 * name becomes "" rather than null. getFileStreamPath resolves the same private file that
	 * openFileInput and openFileOutput use.
	 */
	public void clear(){
		uid = 0;
		name = "";
		cookie = null;
		linkAddrs = null;
		token = null;
		loginTS = 0;
		appId = 0;
		clientIp = 0;
		keepBackground = false;
		broadcastAction = null;
		appIdStr = null;
		appSecret = null;
		mContext.getFileStreamPath(FILE_NAME).delete();
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// The cookie bytes are decoded with the platform default charset.
		sb.append("SDKUserData uid=" + uid + ", name=" + name + ", cookie=" + (cookie==null ? "null" : new String(cookie))
				+ ", linkAddrs size="+(linkAddrs==null? "null" : linkAddrs.size()) + ": ");
		if(linkAddrs != null){
			for(IpInfo info : linkAddrs){
				sb.append(info.toString() + ";");
			}
		}
		sb.append(", loginTS=" + loginTS + ", appId=" + appId + ", clientIp=" + clientIp +  ", keepBackground=" + keepBackground 
				+ ", broadcastAction=" + broadcastAction + ", appIdStr=" + appIdStr + ", appSecret=" + appSecret + ", token=" + token);
		return sb.toString();
	}
}
