/*
 * Receives broadcasts and resets the notification counts held by NotificationUtil when the action
 * is the notification-deleted string; any other action only logs a warning with its name.
 */
package com.eldevex.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.util.NotificationUtil;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		// The action must match this string exactly.
		if (Text.equals(act, "com.eldevex.android.notificationDeletedIntent")) {
			NotificationUtil.clearCounts();
		} else {
			LogUtil.w("NotificationReceiver#onReceive", "Unknown action: " + act, context);
		}
	}
}
