/*
 * Reacts to phone-state broadcasts: a ringing or off-hook state calls ProcessIncomingCall on the
 * static MainActivity.instance, while the idle state, a missing extra or a null instance does
 * nothing.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives the phone-state broadcast. A ringing or answered call stops the recording and pauses
 * the playback on the dictation screen, when that screen exists.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
				&& MainActivity.instance != null) {
			MainActivity.instance.ProcessIncomingCall();
		}
	}
}
