/*
 * ResponseHandler calls every callback, and startBuyPageActivity, by posting to mHandler, so they
 * run on that handler's thread and not on the thread that received the billing answer. The
 * activity serves only to launch the checkout's IntentSender, with no fill-in intent and zero
 * flags.
 */
package com.talrator.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Gets billing answers on its handler's thread and starts the checkout from its activity.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed launch is only logged, and no callback reports it.
			Log.e("PurchaseObserver", "checkout not started", e);
		}
	}
}
