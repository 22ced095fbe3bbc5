/*
 * Asks the server through linkd about a user id and turns the reply code into a user state for the
 * listener. queryUser sends a fetch request with a fresh forward seq via ensureSend, naming the
 * response uri. The handler registered in the constructor unmarshals the response and calls
 * onResult.
 */
package com.yy.sdk.service;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.ForwardSeqGenerator;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.linkd.PCS_FetchAppUserInfo;
import com.yy.sdk.proto.linkd.PCS_FetchAppUserInfoRes;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;

public class UserQuerier {

	public static interface IUserQueryListener {
		void onResult(String userId, int state);
	}
	
	private IUserQueryListener mListener;
	private LinkdManager mLinkd;
	private YYConfig mConfig;
	private ForwardSeqGenerator mSeqGenerator;
	public UserQuerier(YYConfig config, LinkdManager linkd, ForwardSeqGenerator seqGenerator, IUserQueryListener listener) {
		mConfig = config;
		mLinkd = linkd;
		mSeqGenerator = seqGenerator; 
		mListener = listener;
		
		mLinkd.regUriHandler(IProtoHelper.PCS_FetchAppUserInfoResURI, mUriDataHandler);
	}
	
	public void queryUser(String userId) {
		PCS_FetchAppUserInfo request = new PCS_FetchAppUserInfo();
		request.senderUid = mConfig.uid();
		request.toName = userId;
		request.appId = mConfig.appId();
		request.seqId = mSeqGenerator.genForwardSeq();
		ByteBuffer bb = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_FetchAppUserInfoURI, request);
		mLinkd.ensureSend(bb, IProtoHelper.PCS_FetchAppUserInfoResURI);
		Log.i("lorlator-svc", "querying user:" + userId);
	}
	
	private UriDataHandler mUriDataHandler = new UriDataHandler(){

		@Override
		public void onData(int uri, ByteBuffer data, boolean hasHead) {
			IProtoHelper.skipHeader(data);
			// Responses are not matched by seqId; the listener tells concurrent queries apart only
			// by the toName the response carries.
			if(uri == IProtoHelper.PCS_FetchAppUserInfoResURI){
				PCS_FetchAppUserInfoRes response = new PCS_FetchAppUserInfoRes();
				try{
					response.unmarshall(data);
					Log.i("lorlator-svc", "user query result, user:" + response.toName + ",state:" + response.resCode);
					// resCode 4 maps to accessible and 0 to offline; any other code, for example
					// 2, maps to unregistered.
					if(response.resCode == 4){
						mListener.onResult(response.toName, YYMobileSDK.UserState.USER_ACCESSIBLE.intValue());
					}else if(response.resCode == 0){
						mListener.onResult(response.toName, YYMobileSDK.UserState.USER_OFFLINE.intValue());
					}else{
						mListener.onResult(response.toName, YYMobileSDK.UserState.USER_UN_REGISTERED.intValue());
					}
				}catch(InvalidProtocolData e){
					// On a malformed response no callback is made and the buffer is left
					// unrewound.
					e.printStackTrace();
					return ;
				}
				data.rewind();
			}
			
		}
		
	};
}
