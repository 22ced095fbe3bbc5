package com.duowan.sdk.yyprotocol.core;

/**
 * The buffer of Bytesable and ByteStringable. No caller uses one yet, so it has no members.
 */
public class ByteString {
}
