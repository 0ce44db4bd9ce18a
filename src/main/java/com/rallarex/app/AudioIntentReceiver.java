/*
 * Receives broadcasts but takes no action on any intent delivered to it.
 */
package com.rallarex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// intentionally does nothing
	}
}
