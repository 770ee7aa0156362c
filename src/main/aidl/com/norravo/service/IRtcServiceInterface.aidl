package com.norravo.service;

import com.norravo.service.IRtcServiceCallback;

interface IRtcServiceInterface {
	void stopService();
	void setEventCallback(IRtcServiceCallback callback);
	int login(String strServerIP, int nPort, String strUserID, String strPwd);
	int logout();
	int makeCall(String strPeerUserID);
	int hangupCall();
	int answerCall();
	int rejectCall();
	int isCaller();
	int sendP2PMsg(String strPeerUserID, String strMsg);
}
