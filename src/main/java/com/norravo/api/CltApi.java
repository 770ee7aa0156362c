/*
 * Keeps one shared instance that starts and binds RtcService, sends each app request to the bound
 * service, and passes the service's events on. Init must come first: it stores the application
 * context and asks for the binding, and mService is filled only when onServiceConnected arrives,
 * which also registers mCallback with the service. Until then every request returns -1. Events
 * update mUserID and reach the observer. An incoming call opens CallActivity, and the CallActivity
 * that registered through setCallActivity is told when a call is established or hung up.
 * setObserver needs to have been called before the service sends its first event.
 */
package com.norravo.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norravo.service.IRtcServiceCallback;
import com.norravo.service.IRtcServiceInterface;
import com.norravo.service.RtcService;
import com.norravo.ui.CallActivity;

/**
 * Starts and binds RtcService, hands the app's requests on to it and relays its events to the
 * observer and to the open call screen.
 */
public class CltApi {
	private static final String TAG = "CltApi";
	/**
	 * Created eagerly; the static Init fills in this one instance rather than making a new one.
	 */
	private static final CltApi mInstance = new CltApi();

	private Context mContext = null;
	/**
	 * Stays null until onServiceConnected and becomes null again on onServiceDisconnected; call
	 * checks it before each request.
	 */
	private IRtcServiceInterface mService = null;
	private CltApiObserver mObserver = null;
	/**
	 * Set by CallActivity in its onCreate, so only the last call screen created gets the
	 * established and hang-up events.
	 */
	private CallActivity mCallActivity = null;
	/**
	 * An empty string means offline; onLogin sets it and onLogout clears it.
	 */
	private String mUserID = "";

	public interface CltApiObserver {
		void onLogin(String strUserID);

		void onLogout();

		void onCallin(String strUserID);

		void onCallEstablished();

		void onHangup();

		void onP2PMsg(String strMsg);
	}

	/**
	 * Lets each request pass its binder call as a lambda, so the not-bound check and the
	 * RemoteException handling are written once in call.
	 */
	private interface ServiceCall {
		int run(IRtcServiceInterface service) throws RemoteException;
	}

	public static CltApi Instance() {
		return mInstance;
	}

	/** Starts RtcService and binds it; 0 when both were accepted. */
	public static int Init(Context context) {
		// Keeps the application context rather than the caller's, so the binding and later
		// activity starts do not hold on to an activity.
		mInstance.mContext = context.getApplicationContext();
		Intent intent = new Intent(mInstance.mContext, RtcService.class);
		// startService returns null when the service cannot be found, and binding is then not
		// tried.
		if(null == mInstance.mContext.startService(intent))
		{
			return -1;
		}
		// true only means the bind request was accepted; the binder arrives later in
		// onServiceConnected, so a request made right after Init can still get -1.
		return mInstance.mContext.bindService(intent, mInstance.mConnection, Context.BIND_AUTO_CREATE) ? 0 : -1;
	}

	public void setObserver(CltApiObserver observer) {
		mObserver = observer;
	}

	public void setCallActivity(CallActivity activity) {
		mCallActivity = activity;
	}

	/** The user id of the last onLogin, or "" when nobody is logged in. */
	public String isOnline() {
		return mUserID;
	}

	public int login(String strIP, int nPort, String strUserID, String strPassword) {
		return call(service -> service.login(strIP, nPort, strUserID, strPassword));
	}

	public int logout() {
		return call(service -> service.logout());
	}

	public int makeCall(String strPeerUserID) {
		return call(service -> service.makeCall(strPeerUserID));
	}

	public int answerCall() {
		return call(service -> service.answerCall());
	}

	public int rejectCall() {
		return call(service -> service.rejectCall());
	}

	public int hangupCall() {
		return call(service -> service.hangupCall());
	}

	/** Runs a request on the bound service; -1 while it is not bound or when the call fails. */
	private int call(ServiceCall serviceCall) {
		if(null == mService)
		{
			Log.e(TAG, "service not bound");
			return -1;
		}
		try
		{
			// The service's own result is passed back unchanged, for example 0 on success.
			return serviceCall.run(mService);
		}
		catch(RemoteException e)
		{
			Log.e(TAG, "service call failed", e);
			return -1;
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IRtcServiceInterface.Stub.asInterface(binder);
			try
			{
				// Registering on every connection means the service gets the callback again after
				// a reconnect. If this fails, requests still work but no events come back.
				mService.setEventCallback(mCallback);
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "setEventCallback failed", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Its methods may run off the main thread, so CallActivity moves its handling onto the UI
	 * thread.
	 */
	private final IRtcServiceCallback.Stub mCallback = new IRtcServiceCallback.Stub() {
		@Override
		public void onLogin(String strUserID) {
			// Stored before the observer hears of it, so an observer that reads isOnline already
			// sees the new id.
			mUserID = strUserID;
			mObserver.onLogin(strUserID);
		}

		@Override
		public void onLogout() {
			mUserID = "";
			mObserver.onLogout();
		}

		@Override
		public void onCallin(String strUserID) {
			mObserver.onCallin(strUserID);
			Intent intent = new Intent(mContext, CallActivity.class);
			// "0" opens the screen as callee, with answer and reject; the peer id becomes the name
			// shown.
			intent.putExtra("com.norravo.IS_CALLER", "0");
			intent.putExtra("com.norravo.PEER_ID", strUserID);
			// Needed because the activity is started from the application context, which has no
			// task of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		@Override
		public void onCallEstablished(String strTurnServer, String strTurnUser, String strTurnPassword) {
			Log.i(TAG, "call established, TURN " + strTurnServer + " user " + strTurnUser);
			mObserver.onCallEstablished();
			// Null until a CallActivity has registered, for example if an event comes before any
			// call screen has been opened.
			if(null != mCallActivity)
			{
				mCallActivity.onCallEstablished();
			}
		}

		@Override
		public void onHangup() {
			mObserver.onHangup();
			if(null != mCallActivity)
			{
				mCallActivity.onHangup();
			}
		}

		@Override
		public void onP2PMsg(String strMsg) {
			mObserver.onP2PMsg(strMsg);
		}
	};
}
