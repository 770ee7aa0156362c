/*
 * Runs as a foreground service that wraps a native client library. The binder's methods call the
 * static native functions, and Init hands this instance to the native side as observer. onMsgEvent
 * turns login, logout, call and message events into calls on the single registered
 * IRtcServiceCallback, keeps a static login flag, and shows a status-bar notification for each
 * peer message. When a message cannot reach the callback, it is saved in the "data" shared
 * preferences as msg_0, msg_1, and so on, with a "num" count. setEventCallback replays and
 * compacts that queue when a client registers.
 */
package com.norravo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evrodor.ssgg.doctor.R;

import io.dcloud.PandoraEntry;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static callback and login state outlive a single binding, so a client that binds again sees
 * the earlier login.
 */
public class RtcService extends Service{
    private static final String TAG = "RtcService";
    private static RtcServiceBinder mRtcServiceBinder = null;
    /**
     * Only setEventCallback assigns it. While it is null, onMsgEvent drops every event, including
     * login state changes.
     */
    private static IRtcServiceCallback mCallback = null;
	NotificationManager mNotificationManager=null;
	Context mContext = null;
	
	/**
	 * mUserID is set by the binder's login before connecting and is passed to onLogin when the
	 * login event arrives. mIsLogin follows login and logout events and lets a later login skip
	 * reconnecting.
	 */
	private static String mUserID = "";
	private static boolean mIsLogin = false;
	
	static {
		// Loads the native library when the class is first initialised, before any native method
		// below can be called.
		System.loadLibrary("cltapi");
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		mContext = this.getApplicationContext();
		if (mNotificationManager == null) {  
			mNotificationManager = (NotificationManager) this  
			      .getSystemService(Context.NOTIFICATION_SERVICE);  
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"onStartCommand");

		Notification notify = new Notification();
		// Runs the service in the foreground with notification id 1, the same id later used for
		// message notifications.
		this.startForeground(1, notify);

		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"OnBind");
		if (mRtcServiceBinder == null) {
			mRtcServiceBinder = new RtcServiceBinder();
		}
		
		// Init runs on every bind, so the native side is initialised and has this service instance
		// as observer before the client uses the binder.
		Init();
		return mRtcServiceBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG,"OnReBind");
		if (mRtcServiceBinder == null) {
			mRtcServiceBinder = new RtcServiceBinder();
		}
		
		Init();
		
		super.onRebind(intent);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"OnBind");
		mRtcServiceBinder = null;
		return super.onUnbind(intent);
	}


	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		if (mRtcServiceBinder != null) {
			mRtcServiceBinder = null;
		}
	}
	
	private static native int nativeInit(String OSVersion);
	public static native int nativeSetObserver(RtcService observer);

	// CLT API
	public static native int nativeConnectServer(String strServerIp, 
			int nPort,String strUserID, String strPassWord);

	public static native int nativeDisConnectServer();
	
	public static native int nativeMakeCall(String strPeerUserID);

	public static native int nativeHangup();

	public static native int nativeAnswerCall();

	public static native int nativeRejectCall();
	
	public static native int nativeIsCaller();
	
	public static native int nativeSendP2PMsg(String strPeerUserID, String strMsg);
	
	public int Init() {
		// The native results are ignored; Init always returns 0.
		nativeInit(Build.VERSION.RELEASE);
		nativeSetObserver(this);
		return 0;
	}
	
	
	/**
	 * Event ids that onMsgEvent switches on; any other id falls through the switch and does
	 * nothing.
	 */
	private static final int EV_LOGIN = 1;			// 登录/在线
	private static final int EV_LOGOUT = 2;		// 登出
	private static final int EV_CALL_IN = 3;		// 呼叫
	private static final int EV_CALL_ESTABLISHED = 4;	// 接通
	private static final int EV_CALL_HANGUP = 5;	// 挂断
	private static final int EV_P2P_MSG = 6;		// 消息
	
	public void onMsgEvent(int nMsgID, String strMsg) {
		if(null == mCallback)
		{
			Log.e(TAG, "onMsgEvent: no regist callback!");
			return;
		}
		
		switch(nMsgID)
		{
		case EV_LOGIN:
			try
			{
				// The flag is set before the callback runs, so it stays true even if the callback
				// throws.
				mIsLogin = true;
				mCallback.onLogin(mUserID);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				return;
			}
			break;
		case EV_LOGOUT:
			try
			{
				mIsLogin = false;
				mCallback.onLogout();
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				return;
			}
			break;
		case EV_CALL_IN:
			try
			{
				// strMsg: the caller's user id
				mCallback.onCallin(strMsg);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				return;
			}
			break;
		case EV_CALL_ESTABLISHED:
			try
			{
				// strMsg: TurnServer$TurnUserName$TurnPassword
				String strTurnServer = "";
				String strUserID = "";
				int nStart = 0;
				// Splits on the first two '$'. For "s$u$p" the parts are "s", "u" and "p". With no
				// '$', server and user stay empty and the whole string becomes the password. With
				// one '$', as in "a$b", the server is "a", the user is empty and, since nEnd is -1
				// again, the password is the whole "a$b".
				int nEnd = strMsg.indexOf("$", nStart);
				if(-1 != nEnd)
					strTurnServer = strMsg.substring(nStart, nEnd);
				
				nStart = nEnd + 1;
				nEnd = strMsg.indexOf("$", nStart);
				if(-1 != nEnd)
					strUserID = strMsg.substring(nStart, nEnd);
				
				nStart = nEnd + 1;
				nEnd = strMsg.length();
				String strPwd = strMsg.substring(nStart, nEnd); 

				mCallback.onCallEstablished(strTurnServer, strUserID, strPwd);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				return;
			}
			break;
		case EV_CALL_HANGUP:
			try
			{
				mCallback.onHangup();
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				return;
			}
			break;
		case EV_P2P_MSG:
			{
				boolean bNotifyUI = true;
				String strTicker = "收到一条新消息";
				String strTitle = "";
				String strContent = "";
				
				JSONObject jsonObject;
				try {
					// strMsg must be a JSON object with a "content" string; otherwise the event
					// ends here with no notification and no callback.
					jsonObject = new JSONObject(strMsg);
					
					String strText = jsonObject.getString("content");
					// Content starting with "{" is read as a nested JSON object whose "title" and
					// "msg" fill the notification; a parse failure there also ends the event.
					if(strText.startsWith("{"))
					{
						strText.substring(1);
						JSONObject jsonObjectsys;
						try {
							jsonObjectsys = new JSONObject(strText);

							strTitle = jsonObjectsys.getString("title");
							strContent = jsonObjectsys.getString("msg");
							strTicker = "收到一条系统消息";
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "Push message content error!");
							return;
						}
					}
					else if(strText.startsWith("1"))	// 文本
					{
						strTitle = "收到一条新消息";
						// Drops the one-character type prefix, so "1hello" shows as "hello".
						// Content with any other first character still posts a notification, with
						// empty title and text.
						strContent = strText.substring(1);
					}
					else if(strText.startsWith("2"))	// 图片
					{
						strTitle = "收到一条新消息";
						strContent = "[图片]";
					}
					else if(strText.startsWith("3"))	// 声音
					{
						strTitle = "收到一条新消息";
						strContent = "[语音]";
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Message content error!");
					return;
				}
				
				Intent notificationIntent = new Intent(this, PandoraEntry.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FILL_IN_PACKAGE);

		        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		        mBuilder.setContentTitle(strTitle)
		        .setContentText(strContent)
		        .setContentIntent(contentIntent)   //设置PendingIntent
		        .setTicker(strTicker)   //通知首次出现在通知栏，带上升动画效果的
		        .setWhen(System.currentTimeMillis()) //通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
		        .setPriority(Notification.PRIORITY_HIGH) //设置该通知优先级
		        .setAutoCancel(true)    //设置这个标志当用户单击面板就可以让通知取消
		        .setDefaults(Notification.DEFAULT_ALL)     //向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
		        .setSmallIcon(R.drawable.icon);//设置通知小ICON
		        
		        Notification notification = mBuilder.build();
		        notification.flags = Notification.FLAG_AUTO_CANCEL;

				// Every message uses id 1, so each one replaces the message notification shown
				// before it.
				mNotificationManager.notify(1, notification);
				if(bNotifyUI)
				{
					try
					{
						mCallback.onP2PMsg(strMsg);
					}
					catch(RemoteException e)
					{
						// UI not reachable: keep the message for later delivery
						SharedPreferences msgData = getSharedPreferences("data", Context.MODE_PRIVATE);  
						SharedPreferences.Editor editor = msgData.edit();
						int num = msgData.getInt("num", 0);
						String key = "msg_";
						key += num;  
						Log.i(TAG, key);
						editor.putString(key, strMsg);
						num++;
						editor.putInt("num", num);
						editor.commit();
					}
				}
			}
			break;
		}
	}

	private class RtcServiceBinder extends IRtcServiceInterface.Stub {
		@Override
		public void stopService() throws RemoteException {
			Log.d(TAG, "stopService");
			RtcService.this.stopSelf();
			Log.d(TAG, "stopService successful");
		}

		@Override
		public void setEventCallback(IRtcServiceCallback callback) throws RemoteException {
			// Replaces any earlier callback, then replays queued messages in index order; keys
			// whose value is empty are skipped.
			RtcService.mCallback = callback;
			SharedPreferences msgData = getSharedPreferences("data", Context.MODE_PRIVATE);  
			SharedPreferences.Editor editor = msgData.edit();
			int num = msgData.getInt("num", 0);
			if(num == 0)
				return;
			
			String strMsg;
			String key = "msg_";
			ArrayList<String> msgArray = new ArrayList<String>();
			int nIndex = 0;
			for(nIndex = 0; nIndex < num; nIndex ++)
			{
				key = "msg_";
				key += nIndex;  
				strMsg = msgData.getString(key, "");
				if(!strMsg.equals(""))
				{
					try
					{
						// A delivered message is removed and gets a notification. This pass
						// handles only the 1, 2 and 3 content prefixes, so "{" content shows an
						// empty notification.
						mCallback.onP2PMsg(strMsg);
						editor.remove(key);
						String strTitle = "";
						String strContent = "";
						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(strMsg);
							
							String strText = jsonObject.getString("content");
							if(strText.startsWith("1"))	// 文本
							{
								strTitle = "收到一条新消息";
								strContent = strText.substring(1);
							}
							else if(strText.startsWith("2"))	// 图片
							{
								strTitle = "收到一条新消息";
								strContent = "[图片]";
							}
							else if(strText.startsWith("3"))	// 声音
							{
								strTitle = "收到一条新消息";
								strContent = "[语音]";
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "Message content error!");
							// Returning here skips the commit, so none of this pass's removals or
							// rewrites are saved and the stored queue is left as it was.
							return;
						}
						
						Intent notificationIntent = new Intent(getApplicationContext(), PandoraEntry.class);
						PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, Intent.FILL_IN_PACKAGE);

				        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

				        mBuilder.setContentTitle(strTitle)
				        .setContentText(strContent)
				        .setContentIntent(contentIntent)   //设置PendingIntent
				        .setTicker("收到一条新消息")   //通知首次出现在通知栏，带上升动画效果的
				        .setWhen(System.currentTimeMillis()) //通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
				        .setPriority(Notification.PRIORITY_HIGH) //设置该通知优先级
				        .setAutoCancel(true)    //设置这个标志当用户单击面板就可以让通知取消
				        .setDefaults(Notification.DEFAULT_ALL)     //向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
				        .setSmallIcon(R.drawable.icon);//设置通知小ICON
				        
				        Notification notification = mBuilder.build();
				        notification.flags = Notification.FLAG_AUTO_CANCEL;

						mNotificationManager.notify(1, notification);
					}
					catch(RemoteException e)
					{
						// Messages that fail again are collected so they can be rewritten below.
						editor.remove(key);
						msgArray.add(strMsg);
					}
				}
			}
			
			// Failed messages are written back, compacted from msg_0. If only msg_1 of three
			// fails, it becomes msg_0 and num becomes 1. The old keys were already removed in the
			// loop.
			if(msgArray.size() > 0)
			{
				editor.putInt("num", msgArray.size());
				for(nIndex = 0; nIndex < msgArray.size(); nIndex++)
				{
					key = "msg_";
					key += nIndex;  
					editor.putString(key, msgArray.get(nIndex));
				}
			}
			else
			{
				editor.putInt("num", 0);
			}
			editor.commit();
		}

		@Override
		public int login(String strServerIP, int nPort, String strUserID,
				String strPwd) throws RemoteException {
			int nRet = 0;
			// If already logged in, the stored user id is reported through onLogin again and 0 is
			// returned without reconnecting.
			if(RtcService.mIsLogin)
			{
				RtcService.mCallback.onLogin(RtcService.mUserID);
			}
			else
			{
				if(null == strServerIP)
				{
					Log.d(TAG, "strServerIP is null");
					return -1;
				}
				
				// Stored before connecting so that the login event can report this user id.
				RtcService.mUserID = strUserID;
				nRet = nativeConnectServer(strServerIP, nPort, strUserID, strPwd);
			}
			return nRet;
		}

		@Override
		public int logout() throws RemoteException {
			Log.d(TAG, "logout");
			// This method and those below return the native result code to the client unchanged.
			return nativeDisConnectServer();
		}

		@Override
		public int makeCall(String strPeerUserID) throws RemoteException {
			return nativeMakeCall(strPeerUserID);
		}

		@Override
		public int hangupCall() throws RemoteException {
			return nativeHangup();
		}

		@Override
		public int answerCall() throws RemoteException {
			return nativeAnswerCall();
		}

		@Override
		public int rejectCall() throws RemoteException {
			return nativeRejectCall();
		}

		@Override
		public int isCaller() throws RemoteException {
			return nativeIsCaller();
		}
		
		@Override
		public int sendP2PMsg(String strPeerUserID, String strMsg) throws RemoteException {
			return nativeSendP2PMsg(strPeerUserID, strMsg);
		}
	}
}
