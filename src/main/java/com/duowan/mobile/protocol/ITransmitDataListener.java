/*
 * Callback receiving a transmit-data notification from the connect protocol parser.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.parser.ConnectProtoParser;

public interface ITransmitDataListener {

    void onTransmitDataRecved(ConnectProtoParser.TransmitDataNotify notify);
    
}
