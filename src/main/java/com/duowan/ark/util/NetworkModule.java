/*
 * Tracks whether the device has network connectivity. The constructor seeds
 * Properties.networkAvaliable from the active network. It then registers a receiver for
 * CONNECTIVITY_CHANGE broadcasts that updates the property and sends NetworkStatusChanged.
 */
package com.duowan.ark.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.app.E_Const;
import com.duowan.ark.def.Event;
import com.duowan.ark.def.Properties;
import com.duowan.ark.module.Module;

public class NetworkModule extends Module {
  
  private BroadcastReceiver mReceiver ;
  public NetworkModule() {
    super();
    mName = E_Const.moduleName("yy.net");
    Properties.networkAvaliable.set(Boolean.valueOf(isNetworkAvailable()));
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The network counts as available unless the broadcast sets EXTRA_NO_CONNECTIVITY to true.
        Boolean netAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Properties.networkAvaliable.set(netAvailable);
        Event.NetworkStatusChanged.send(netAvailable);
      }
    };
    
    final IntentFilter theFilter = new IntentFilter();
    theFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    // The receiver is registered on the application context, and nothing in this class unregisters
    // it.
    BaseApp.gContext.registerReceiver(mReceiver, theFilter);
  }

  /**
   * 当前网络是否可用
   */
  public Boolean isNetworkAvailable(){
      ConnectivityManager cm = (ConnectivityManager)BaseApp.gContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      // With no active network, the network counts as unavailable.
      if( info == null ){
          return Boolean.valueOf(false);
      }
      else{
          return Boolean.valueOf(info.isConnected());
      }
  }
}
