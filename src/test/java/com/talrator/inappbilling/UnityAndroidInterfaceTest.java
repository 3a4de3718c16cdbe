/*
 * Drives UnityAndroidInterface as the game would, posting each call to a separate "Unity" handler
 * thread, against the MarketBillingService stub bound in place of the Market app. call runs one
 * posted call and then idles the Unity and main loopers, so broadcasts finish before the next
 * step. stop posts StopInAppBilling and joins the thread. What the game received is read back from
 * the "Unity" log tag.
 */
package com.talrator.inappbilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidInterfaceTest {
	/**
	 * Static so the static helpers can reach it; each startUnity replaces it.
	 */
	private static HandlerThread unity;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowApplication app = shadowOf(activity.getApplication());

	{
		startUnity(activity);
		UnityAndroidInterface.setActivity(activity);
	}

	@Test
	public void billingRunsUntilStoppedAndGrantsNoUnverifiedPurchase() throws Exception {
		// Sent before StartInAppBilling, this purchase adds nothing to the expected output or to
		// the started activities.
		call(() -> UnityAndroidInterface.PurchaseItem("sword"));
		call(() -> UnityAndroidInterface.StartInAppBilling("a key string"));
		call(() -> UnityAndroidInterface.PurchaseItem("sword"));
		call(UnityAndroidInterface::RestoreTransactions);
		// The unsigned copy passes only the state-2 order, REFUNDED. "signed" fails against "a key
		// string", so that notice is dropped.
		for (String signature : new String[] { "", "signed" })
			call(() -> activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", "{\"orders\":[{\"purchaseState\":0},{\"purchaseState\":2}]}")
					.putExtra("inapp_signature", signature)));
		stop();
		// The CANCELED line is the stub's purchase order, which has state 1 and no signature.
		assertEquals("OnBillingSupported(true)\nOnRequestPurchaseResponse(RESULT_OK)\n"
				+ "OnPurchaseStateChange({\"purchaseState\":\"CANCELED\",\"purchasePayload\":\"\"})\n"
				+ "OnRestoreTransactionsResponse(RESULT_OK)\nOnPurchaseStateChange({\"purchaseState\":\"REFUNDED\"})\n",
				sent());
		assertEquals("sword", app.getNextStartedActivity().getStringExtra("ITEM_ID"));
		assertNull(app.getNextStartedActivity());
		// Stopping unregistered the receiver and unbound the one connection.
		assertTrue(app.getRegisteredReceivers().isEmpty());
		assertEquals(1, app.getUnboundServiceConnections().size());
	}

	@Test
	public void billingIsNotSupportedWhenTheMarketCannotBeBound() throws Exception {
		// Makes bindService return false, so checkBillingSupported's failed path reports false.
		app.declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		call(() -> UnityAndroidInterface.StartInAppBilling("a key string"));
		stop();
		assertEquals("OnBillingSupported(false)\n", sent());
	}

	/** Starts Unity's thread, and the Market stand-in to bind. */
	static void startUnity(Activity activity) {
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Market"), new MarketBillingService(activity.getApplication()));
		unity = new HandlerThread("Unity");
		unity.start();
	}

	static void call(Runnable call) {
		new Handler(unity.getLooper()).post(call);
		shadowOf(unity.getLooper()).idle();
		// The main looper runs second, delivering the broadcasts that the Unity-thread call
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void stop() throws InterruptedException {
		new Handler(unity.getLooper()).post(UnityAndroidInterface::StopInAppBilling);
		unity.join();
	}

	static String sent() {
		String sent = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent += item.msg.replace("UnityGameObjectReceiver.", "") + "\n";
		return sent;
	}
}
