/*
 * Moves a file over UDP through the link server. An upload reads the file at mPath in chunks and
 * hands each one to a UdpWriter, which sends it and resends it until it is acked, while a
 * UdpReader passes the acks back. A download sends a request, acks each data packet that arrives,
 * and writes the packets in order through UdpFileWriter. The socket is shared through an
 * AtomicReference: close() takes it out and closes it, which ends the reader, and getSocket()
 * makes a new one when it is missing or closed. doLogin sends a login and accepts only a matching
 * reply.
 */
package com.duowan.mobile.im.p2plinkd;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.connection.socket.SocketBase;
import com.duowan.mobile.connection.socket.YYUdpSocket;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.PP2PLinkdNative;
import com.duowan.mobile.parser.PP2PLinkdParser;
import com.duowan.mobile.protocol.ProtoRSA;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class LinkdUdpChannel extends ILinkdChannel{

	/**
	 * Holds the current socket; close() and getSocket() swap it atomically so concurrent callers
	 * see one consistent instance.
	 */
	private final AtomicReference<YYUdpSocket> mSocket = new AtomicReference<YYUdpSocket>();
	
	/**
	 * Bytes read from the file per chunk; each chunk becomes the payload of one data packet.
	 */
	private final static int BUF_SIZE = 1096;
	
	public LinkdUdpChannel(ILinkdChannel.Type type, LoginProtoParser.ServerInfo server, String url, String path ) throws SocketException {
		super(type, server, url, path);
		this.mSocket.set(new YYUdpSocket());
	}

	@Override
	protected PP2PLinkdParser.DataTransRes doUpload() {
		SocketBase socket = getSocket();
		final UdpWriter writer = new UdpWriter(socket, mLoginInfo);
		// Acks go to the writer so it stops resending that packet; checkTimeoutData runs on each
		// turn of the reader loop and drives the writer's resend and finish checks.
		UdpReader reader = new UdpReader(socket, new UdpReader.ReaderListener() {
			
			@Override
			public void onProto(byte[] bytes) {
				PP2PLinkdParser.UdpTransmitDataAck ack = (PP2PLinkdParser.UdpTransmitDataAck) PP2PLinkdNative.parse(bytes);
				writer.onTransmitDataAck(ack);
			}
			
			@Override
			public void onBroken() {
				close();
			}

			@Override
			public void checkTimeoutData() {
				writer.checkTimeoutData();
			}
		});
		reader.start();
		writer.start();
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(mPath);
			byte[] buffer = new byte[BUF_SIZE];
			int size = 0;
			// Only size bytes are copied, so a short last read is not padded: a 1596-byte file
			// gives one 1096-byte chunk and one 500-byte chunk.
			while ((size = in.read(buffer)) != -1) {
				byte[] tempData;
				// Arrays.copyOf is used only above API level 8; older levels copy by hand.
				if(Build.VERSION.SDK_INT>8){
					tempData = Arrays.copyOf(buffer, size);
				} else {
					tempData = new byte[size];
					System.arraycopy(buffer, 0, tempData, 0, Math.min(buffer.length, size));
				}
				writer.sendData(tempData);
			}
		} catch (Exception e) {
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Blocks until the writer thread ends: SUCCESS after every packet is acked and the finish
		// message is sent, OTHER if the thread is interrupted first. The executors are stopped
		// only after that.
		PP2PLinkdParser.DataTransRes res = writer.getResult();
		writer.stop();
		reader.stop();
		
		return res;
	}

	@Override
	protected PP2PLinkdParser.DataTransRes doDownload() {
		SocketBase socket = getSocket();
		
		final UdpFileWriter fileWriter = new UdpFileWriter(mPath);
		// Starts as OTHER, so a broken link before any finish message reports failure.
		final AtomicReference<PP2PLinkdParser.DataTransRes> res = new AtomicReference<PP2PLinkdParser.DataTransRes>(PP2PLinkdParser.DataTransRes.OTHER);
		final UdpWriter writer = new UdpWriter(socket, mLoginInfo);
		final UdpReader reader = new UdpReader(socket, new UdpReader.ReaderListener() {
			
			@Override
			public void onProto(byte[] bytes) {
				PP2PLinkdParser.PP2PLinkdProto data = (PP2PLinkdParser.PP2PLinkdProto) PP2PLinkdNative.parse(bytes);
				if (data != null) {
					
					switch((PP2PLinkdParser.PP2PLinkdProto.Type) data.getUri()) {
	
					case UDP_TRANSMIT_DATA: {
						PP2PLinkdParser.UdpTransmitData tData = (PP2PLinkdParser.UdpTransmitData) data;
						//send ack
						PP2PLinkdParser.UdpTransmitDataAck ack = new PP2PLinkdParser.UdpTransmitDataAck();
						// The ack echoes the guid and packet id so the sender can drop that packet
						// from its resend map.
						ack.m_strGuid = tData.m_strGuid;
						ack.m_uPacketId = tData.m_uPacketId;
						
						// The writer wraps the ack in its own numbered data packet.
						writer.sendData(PP2PLinkdNative.toUdpTransmitDataAck(ack));
						
						try {
							// If the file write fails, the result is set to OTHER and the socket
							// is closed, which ends the reader.
							fileWriter.onData((PP2PLinkdParser.UdpTransmitData)data);
						} catch (Exception e) {
							res.set(PP2PLinkdParser.DataTransRes.OTHER);
							close();
						}
						
					} break;
					
					case UDP_TRANSMIT_FINISH: {
						// Buffered out-of-order packets at finish mean an earlier packet never
						// arrived, so the result is SERVER_ERROR instead of SUCCESS.
						res.set(fileWriter.hasDataToWrite() ? 
								PP2PLinkdParser.DataTransRes.SERVER_ERROR : PP2PLinkdParser.DataTransRes.SUCCESS);
						
						fileWriter.close();
						close();
					} break;
					
					}
				}
			}

			@Override
			public void onBroken() {
				close();
			}

			@Override
			public void checkTimeoutData() {
				writer.checkTimeoutData();
			}
			
		});
		fileWriter.start();
		reader.start();
		writer.start();
		
		PP2PLinkdParser.TcpDataDownload download = new PP2PLinkdParser.TcpDataDownload();
		download.m_strAppData = mLoginInfo.m_strAppData;
		download.m_strCookie = mLoginInfo.m_strCookie;
		download.m_uUid = mLoginInfo.m_uUid;
		download.m_strUrl = mUrl;
		
		// The download request goes out as the writer's first numbered packet.
		writer.sendData(PP2PLinkdNative.toTcpDataDownload(download));
		
		// Returns once the reader loop ends, after close() on finish or on error, or after a
		// timeout with no network.
		reader.await();
		fileWriter.close();
		writer.stop();
		reader.stop();
		
		return res.get();
	}

	@Override
	public void close() {
		// getAndSet lets only one caller get and close a given socket.
		YYUdpSocket socket = mSocket.getAndSet(null);
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	protected SocketBase getSocket() {
		YYUdpSocket socket = mSocket.get();
		SocketBase base = socket;
		// A new socket is installed with compareAndSet; if another thread already replaced it, the
		// CAS fails and the recursive call returns that thread's socket. If creation throws, the
		// old, possibly null or closed, value is returned.
		if (socket == null || socket.isClosed()) {
			try {
				YYUdpSocket newSocket = new YYUdpSocket();
				mSocket.compareAndSet(socket, newSocket);
				base = getSocket();
			} catch (SocketException e) {
			}
		}
		return base;
	}

	@Override
	protected boolean doLogin(SocketBase socket, ProtoRSA key) {
		Log.d("p2p", "login, send login proto");
		socket.write(PP2PLinkdNative.toUdpLogin(mLoginInfo));
		try {
			Log.d("p2p", "login, before read ack");
			// Reads exactly one reply; any other type, a guid or uid mismatch, or an exception
			// gives false.
			byte[] ack = socket.readOneProto();
			PP2PLinkdParser.PP2PLinkdProto type = (PP2PLinkdParser.PP2PLinkdProto) PP2PLinkdNative.parse(ack);
			Log.d("p2p", "login, ack = " + (type != null ? type.getUri() : ""));
			if (type != null && type.getUri() == PP2PLinkdParser.PP2PLinkdProto.Type.UDP_LOGIN_RES) {
				PP2PLinkdParser.UdpLoginRes res = (PP2PLinkdParser.UdpLoginRes) type;
				if (mLoginInfo.m_strGuid.equals(res.m_strGuid) && mLoginInfo.m_uUid == res.m_uUid.intValue()) {
					Log.d("p2p", "login, succ");
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("p2p", "login, exception happend, ", e);
		}
		return false;
	}

}
