/*
 * Receives the puncher's start, success and failure reports and decides whether to use the peer
 * link.
 */
package com.lorlator.mobile.conn.p2p;

public interface IPunchListener {
    public void onPunchStarted(P2pPuncher puncher);
    public void onPunchSucceed(P2pPuncher puncher);
    public void onPunchFailed(P2pPuncher puncher, boolean inPunch);
    public boolean onUseP2pLink(P2pPuncher puncher);
}
