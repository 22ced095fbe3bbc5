package com.yy.sdk.proto;

/** Hands out the sequence ids of packets forwarded to other users through linkd. */
public interface ForwardSeqGenerator {
    int genForwardSeq();
}
