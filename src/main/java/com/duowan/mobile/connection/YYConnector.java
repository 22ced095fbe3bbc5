/*
 * Implements the key-exchange and heartbeat hooks of the Connector base by delegating packet
 * building and parsing to ConnectProtoNative. The exchange-key request is built from an RSA public
 * exponent and modulus. The ack is parsed into an ExchangeKeyResult. The heartbeat request doubles
 * as the connection check packet.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.YLog;

public class YYConnector extends Connector {

    @Override protected byte[] toExchangeKeyReqProto(byte[] rsa_e, byte[] rsa_n) {
        return ConnectProtoNative.toExchangeKeyReq(rsa_e, rsa_n);
    }

    /**
     * Returns null unless the bytes parse to an EXCHANGE_KEY_ACK whose result is SUCCESS. Both
     * failure cases are logged with the parsed uri, or with an empty string when parsing gave
     * null.
     */
    @Override protected ExchangeKeyResult parseExchengeKeyAck(byte[] data) {
        ExchangeKeyResult result = null;
        IProto proto = ConnectProtoNative.nativeParse(data);
        // The uri is checked before the cast, so an unrelated proto is rejected rather than
        // causing a ClassCastException.
        if (proto != null && proto.getUri() == ConnectProtoParser.YYConnectProto.Type.EXCHANGE_KEY_ACK) {
            ConnectProtoParser.ExchangeKeyAck keyAckMsg = (ConnectProtoParser.ExchangeKeyAck) proto;
            if (keyAckMsg.result == ConnectProtoParser.ExchangeKeyAck.Result.SUCCESS) {
                result = new ExchangeKeyResult(keyAckMsg.heartbeat_interval.intValue(), keyAckMsg.server_version);
                result.encryptedKey = keyAckMsg.encrypted_rc4_key;
            }
        }
        if (result == null) {
            YLog.error("socket", "parseExchangeKeyInfo return null, proto = %s",
                    proto != null ? proto.getUri() : "");
        }
        return result;
    }

    @Override public byte[] getConnectionCheckRequest() {
        return ConnectProtoNative.toHeartBeatReq();
    }
}
