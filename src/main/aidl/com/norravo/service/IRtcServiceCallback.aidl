package com.norravo.service;

interface IRtcServiceCallback {
	void onLogin(String strUserID);
	void onLogout();
	void onCallin(String strUserID);
	void onCallEstablished(String strTurnServer, String strTurnUser, String strTurnPassword);
	void onHangup();
	void onP2PMsg(String strMsg);
}
