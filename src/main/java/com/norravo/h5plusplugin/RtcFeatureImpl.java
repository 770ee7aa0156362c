/*
 * Bridges calls from page script to the CltApi client. Each public method that takes a webview and
 * a JSONArray of arguments is a script-callable action, and it returns "true" or "false" wrapped
 * as a JS value, with 0 from CltApi counted as success. init must run first, because it registers
 * this object as the CltApi observer and stores the webview and callback id that the observer
 * methods and makeCall use. Login, logout and peer message events come back through the observer
 * methods and go to that one callback with a leading tag string. A second callback, stored by
 * setMsgCallback, fires only when savedMsgNotify is called.
 */
package com.norravo.h5plusplugin;

import android.content.Intent;
import android.util.Log;

import com.norravo.api.CltApi;
import com.norravo.ui.CallActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class RtcFeatureImpl extends StandardFeature implements CltApi.CltApiObserver{
	private static final String TAG = "RtcFeatureImpl";
	/**
	 * Webview and callback id taken from init's first argument; every forwarded observer event and
	 * makeCall go through these.
	 */
	IWebview mWebview = null;
	String mCallBackID = "";
	
	/**
	 * Set by setMsgCallback and read only by savedMsgNotify, kept apart from the event callback
	 * used by the observer methods.
	 */
	IWebview mWebview_MsgCallback = null;
	String mCallBackID_MsgCallback = "";

	public String init(IWebview pWebview, JSONArray array) {
		this.mWebview = pWebview;
		this.mCallBackID = array.optString(0);
		
		String ReturnValue = "false";
		
		// Registered before Init runs; login, logout and message events reach onLogin, onLogout
		// and onP2PMsg through it.
		CltApi.Instance().setObserver(this);
		int nRes = CltApi.Init(pWebview.getActivity());
		if(0 == nRes)
		{
			ReturnValue = "true";
		}
		
		return JSUtil.wrapJsVar(ReturnValue, true);
		
	}
	
	public String setMsgCallback(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "setMsgCallback");
		this.mWebview_MsgCallback= pWebview;
		this.mCallBackID_MsgCallback = array.optString(0);
		
		String ReturnValue = "true";
		
		return JSUtil.wrapJsVar(ReturnValue, true);
		
	}
	
	public String savedMsgNotify(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "savedMsgNotify");
		// Without an earlier setMsgCallback there is nothing to notify, so the call reports
		// "false"; otherwise the callback gets an empty argument array.
		if(null != mWebview_MsgCallback)
		{
			JSONArray newArray = new JSONArray();
			JSUtil.execCallback(mWebview_MsgCallback, mCallBackID_MsgCallback, newArray, JSUtil.OK, true);

			String ReturnValue = "true";
			Log.d(TAG, "savedMsgNotify:" + mCallBackID_MsgCallback);
			return JSUtil.wrapJsVar(ReturnValue, true);
		}
		String ReturnValue = "false";
		return JSUtil.wrapJsVar(ReturnValue, true);
	}
	
	public String login(IWebview pWebview, JSONArray array) {
		//IP port userID password
		String strIP = array.optString(0);
		String port = array.optString(1);
		String strUserID = array.optString(2);
		String strPassword = array.optString(3);
		
		String ReturnValue = "true";
		
		// A port that is not a number, or a missing one (optString yields an empty string), fails
		// the login.
		int nRet;
		try
		{
			nRet = CltApi.Instance().login(strIP, Integer.parseInt(port), strUserID, strPassword);
		}
		catch(NumberFormatException e)
		{
			nRet = -1;
		}
		// Any nonzero code, including the -1 set for a bad port, reports "false".
		if(0 != nRet)
		{
			Log.d(TAG, "login failed!");
			ReturnValue = "false";
		}
		
		return JSUtil.wrapJsVar(ReturnValue, true);
	}

	public String logout(IWebview pWebview, JSONArray array) {
		String ReturnValue = "true";
		
		int nRet = CltApi.Instance().logout();
		if(0 != nRet)
		{
			Log.d(TAG, "logout failed!");
			ReturnValue = "false";
		}
		Log.d(TAG, "logout success!");
		return JSUtil.wrapJsVar(ReturnValue, true);
	}
	
	public String isOnline(IWebview pWebview, JSONArray array) {
		String ReturnValue = "true";
		String strUserID = CltApi.Instance().isOnline();
		// An empty user id from CltApi means no one is logged in.
		if(strUserID.equals(""))
		{
			ReturnValue = "false";
		}
		
		return JSUtil.wrapJsVar(ReturnValue, true);
	}
	
	public String makeCall(IWebview pWebview, JSONArray array) {
		String strPeerUserID = array.optString(0);
		
		String ReturnValue = "true";
		
        // Uses the activity from the webview stored by init rather than pWebview, so init must
        // have run first. The extras mark this side as caller and carry the peer id, and the
        // activity is started with request code 1.
        Intent callIntent = new Intent(mWebview.getActivity(), CallActivity.class);
        callIntent.putExtra("com.norravo.IS_CALLER", "1");
        callIntent.putExtra("com.norravo.PEER_ID", strPeerUserID);
        
        mWebview.getActivity().startActivityForResult(callIntent, 1);
		
		return JSUtil.wrapJsVar(ReturnValue, true);
	}

	@Override
	public void onLogin(String strUserID) {
		Log.d(TAG, "onLogin");
		// The page receives ["onlogin"]; the user id is not passed on.
		JSONArray newArray = new JSONArray();
		newArray.put("onlogin");
		JSUtil.execCallback(mWebview, mCallBackID, newArray, JSUtil.OK, true);
	}
	
	@Override
	public void onLogout() {
		Log.d(TAG, "onLogout");
		JSONArray newArray = new JSONArray();
		newArray.put("onlogout");
		JSUtil.execCallback(mWebview, mCallBackID, newArray, JSUtil.OK, true);
	}
	
	/**
	 * Incoming call, established and hangup events are not forwarded to the page.
	 */
	@Override
	public void onCallin(String strUserID) {
	}

	@Override
	public void onCallEstablished() {
	}

	@Override
	public void onHangup() {
	}

	@Override
	public void onP2PMsg(String strMsg) {
		// The page receives ["msg", strMsg], with the raw message string as the second element.
		JSONArray newArray = new JSONArray();
		newArray.put("msg");
		newArray.put(strMsg);
		JSUtil.execCallback(mWebview, mCallBackID, newArray, JSUtil.OK, true);
	}

}
