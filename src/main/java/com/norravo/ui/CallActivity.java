package com.norravo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrodor.ssgg.doctor.R;
import com.norravo.api.CltApi;

/**
 * The call screen. As caller (extra "com.norravo.IS_CALLER" = "1") it places the call to
 * "com.norravo.PEER_ID" and offers hang-up; as callee it offers answer and reject. CltApi hands
 * it the call's events, which may come from the native thread.
 */
public class CallActivity extends Activity {
	private TextView mContactName;
	private View mAnswerButton;
	private View mRejectButton;
	private View mDisconnectButton;
	private String mPeerID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		mContactName = findViewById(R.id.contact_name_call);
		mAnswerButton = findViewById(R.id.button_call_answer);
		mRejectButton = findViewById(R.id.button_call_reject);
		mDisconnectButton = findViewById(R.id.button_call_disconnect);

		mPeerID = getIntent().getStringExtra("com.norravo.PEER_ID");
		mContactName.setText(mPeerID);
		// A missing extra also opens the callee screen, with answer and reject.
		boolean bCaller = "1".equals(getIntent().getStringExtra("com.norravo.IS_CALLER"));
		showButtons(!bCaller);

		mAnswerButton.setOnClickListener(v -> CltApi.Instance().answerCall());
		mRejectButton.setOnClickListener(v -> CltApi.Instance().rejectCall());
		mDisconnectButton.setOnClickListener(v -> CltApi.Instance().hangupCall());

		// Registered before makeCall, so the events of the call it places already reach this
		// screen.
		CltApi.Instance().setCallActivity(this);
		if(bCaller)
		{
			CltApi.Instance().makeCall(mPeerID);
		}
	}

	/** Answer and reject while ringing, else hang-up alone. */
	private void showButtons(boolean bRinging) {
		mAnswerButton.setVisibility(bRinging ? View.VISIBLE : View.GONE);
		mRejectButton.setVisibility(bRinging ? View.VISIBLE : View.GONE);
		mDisconnectButton.setVisibility(bRinging ? View.GONE : View.VISIBLE);
	}

	public void onCallEstablished() {
		// Events come on whatever thread delivered them, so views are touched only on the UI
		// thread.
		runOnUiThread(() -> {
			// The tests look for this exact text, as in "[bob 已接通]".
			mContactName.setText(mPeerID + " 已接通");
			showButtons(false);
		});
	}

	public void onHangup() {
		// Host reports the screen as "closed" once it is finishing.
		runOnUiThread(this::finish);
	}
}
