/*
 * Sends one punch request to the media server on each execute call, up to 20 times, for as long as
 * the puncher reports no TryPunch received. Once one has arrived, the command retires itself by
 * clearing mIsValid. If the 20 attempts run out with no reply, the puncher is told the punch
 * failed.
 */
package com.lorlator.mobile.conn.p2p;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.video.p2p.PP2pPunchReq;

import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RequestPunchCmd extends IPunchCommand {
    private static final int REQUEST_PUNCH_TIMES = 20;
    private int mRemainedCount = REQUEST_PUNCH_TIMES;
    private ByteBuffer mSendBuf = ByteBuffer.allocate(28);

    @Override
    public void execute(P2pPuncher puncher) {
        if (!puncher.isTryPunchRecv()) {
            // The 21st and later calls with no reply report failure instead of sending.
            if (this.mRemainedCount > 0) {
                this.mRemainedCount--;
                PP2pPunchReq req = new PP2pPunchReq();
                req.from_id = puncher.uid();
                req.sid = puncher.sid();
                req.to_id = -1;
                req.local_ip = NetworkUtil.getCachedLocalIp();
                req.local_port = puncher.localPort();
                ((Buffer) this.mSendBuf).clear();
                req.marshal(this.mSendBuf);
                SocketAddress targetAddr = puncher.mediaSvrAddr();
                if (!puncher.sendData(this.mSendBuf, targetAddr)) {
                    Log.e("yy-p2p", "[p2p]send request punch failed.");
                    this.mIsValid = false;
                }
            } else {
                Log.e("yy-p2p", "[p2p]punch failed due to no TryPunch recv.");
                puncher.punchFail();
            }
            return;
        }
        this.mIsValid = false;
        return;
    }
}
