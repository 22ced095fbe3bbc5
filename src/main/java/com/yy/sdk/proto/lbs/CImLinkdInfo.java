/*
 * Describes one address entry: IP text kept as raw bytes, a group id and a list of ports. marshall
 * and unmarshall handle them in that order. PCS_LoginLbsRes carries a list of these entries.
 * toString renders an entry as text, with each port shown unsigned.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CImLinkdInfo implements Marshallable {
    public byte[] m_strIp;
    public int m_uGrpId;
    public Vector<Short> m_vecPort;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.m_strIp);
        out.putInt(this.m_uGrpId);
        IProtoHelper.marshall(out, this.m_vecPort, Short.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.m_strIp = IProtoHelper.unMarshall(in, this.m_strIp);
            this.m_uGrpId = in.getInt();
            this.m_vecPort = IProtoHelper.unMarshall(in, this.m_vecPort, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData e2) {
            throw e2;
        }
    }

    @Override
    public int size() {
        // The 4 bytes are the group id, plus the helper-reported sizes of the IP bytes and the
        // port list.
        return IProtoHelper.calcMarshallSize(this.m_vecPort) + (IProtoHelper.calcMarshallSize(this.m_strIp) + 4);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The IP bytes become a String using the platform default charset.
        sb.append("m_uGrpId:").append(this.m_uGrpId).append(", ").append("m_strIp:").append(new String(this.m_strIp)).append(", ").append("m_vecPort:[");
        // Ports are joined with ':' inside brackets. A port of 80 and a stored -25536 print as
        // m_vecPort:[80:40000], and an empty list prints m_vecPort:[].
        for (int i = 0; i < this.m_vecPort.size(); i++) {
            // ports are stored as signed shorts; print them unsigned
            int port = this.m_vecPort.get(i).shortValue() & 65535;
            sb.append(port);
            if (i < this.m_vecPort.size() - 1) {
                sb.append(":");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
