/*
 * Native encoders for the pp2p-linkd link, plus a decoder. Callers fill a PP2PLinkdParser object
 * (DatalinkdLoginInfo for logins, or a message class), then pass it to the matching to* method to
 * get bytes to send. parse goes the other way and returns a plain Object that callers must cast to
 * the PP2PLinkdParser message type.
 */
package com.duowan.mobile.parser;

/**
 * pp2p-linkd Protocol 
 * 
 */
public class PP2PLinkdNative {

    /**
     * The TCP and UDP login encoders take the same DatalinkdLoginInfo, so one filled object serves
     * both transports.
     */
    public static native byte[] toTcpLogin(PP2PLinkdParser.DatalinkdLoginInfo dataLinkdLoginInfo);

    public static native byte[] toUdpLogin(PP2PLinkdParser.DatalinkdLoginInfo dataLinkdLoginInfo);

    /**
     * Encodes from the fields of the TcpDataDownload object passed in. The TcpDataDownloadRes
     * reply comes back through parse.
     */
    public static native byte[] toTcpDataDownload(PP2PLinkdParser.TcpDataDownload protocol);

    public static native byte[] toTcpDataUpload(PP2PLinkdParser.TcpDataUpload protocol);

    public static native byte[] toUdpTransmitData(PP2PLinkdParser.UdpTransmitData protocol);

    public static native byte[] toUdpTransmitDataAck(PP2PLinkdParser.UdpTransmitDataAck protocol);

    public static native byte[] toUdpTransmitFinish(PP2PLinkdParser.UdpTransmitFinish protocol);

    public static native byte[] toUdpTransmitFinishRes(PP2PLinkdParser.UdpTransmitFinishRes protocol);

    /**
     * parse byData to a specific {@link PP2PLinkdParser.PP2PLinkdProto} object.
     */
    public static native Object parse(byte[] byData);
    
    /**
     * ack-ack over tcp
     */
    public static native byte[] toAckAckTcp(String guid, int try_cnt);
    
    /**
     * ack-ack over udp
     */
    public static native byte[] toAckAckUdp(String guid, int try_cnt);
}
