/*
 * Same layout as PCanUseP2pLink, but marked with its own URI.
 */
package com.lorlator.mobile.video.p2p;

public class PCanUseP2pLinkAck extends PCanUseP2pLink{
	
	public PCanUseP2pLinkAck(){
		uri = 0x521302;
	}
}
