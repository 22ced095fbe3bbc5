package com.duowan.mobile.service;

import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A business model hosted by YService: made on first request after the models it is based on,
 * started at once, told of login and logout, and given the protos it parses. Its events go to the
 * receivers added to EventNotifyCenter under its class.
 */
public abstract class IBizModel implements IProtoParser, IProtoHandler {

    /** The classes of the models this one needs made first. */
    public List<Class<?>> basedModels() {
        return new ArrayList<Class<?>>();
    }

    public abstract void start();

    public abstract void stop();

    public abstract void onLogin();

    public abstract void onLogout();

    public void notifyEvent(int msg, Object... args) {
        EventNotifyCenter.notifyEvent(getClass(), msg, args);
    }

    public boolean writeProto(byte[] data) {
        return YService.getConnectManager().writeProto(data);
    }

    /** Sends the data as a transmit packet of the given type. */
    public boolean writeTransProto(int type, byte[] data) {
        return writeProto(ConnectProtoNative.toTransmitDataSend(type, data, data.length));
    }
}
