package com.duowan.sdk.yyprotocol.core;

/**
 * The buffer a Marshallable writes itself into. No caller writes one yet, so it has no members.
 */
public class Pack {
}
