package nl.taldalia.ane.inappbilling.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest: takes the store's broadcasts (RESPONSE_CODE, IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED) and hands them to the billing service.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before any BillingService has been constructed are dropped.
		if (BillingService.sCurrent != null)
			BillingService.sCurrent.broadcastReceived(intent);
	}
}
