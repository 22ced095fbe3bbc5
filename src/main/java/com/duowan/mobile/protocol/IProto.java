/*
 * Parsed message contract: getUri is the routing key, and UnknownProto marks bytes no parser
 * recognized.
 */
package com.duowan.mobile.protocol;

public interface IProto {
    IProto UnknownProto = new IProto() {
        @Override
        public Object getUri()
        {
            return IProto.ProtoType.Unknown;
        }
    };

    Object getUri();

    enum ProtoType {
        Unknown,  // 未知的协议
        Async,
    }
}
