/*
 * Runs the game's billing flow against the Market stub with UnityAndroidInterfaceTest's helpers,
 * then prints what the game was sent and every checkout that was started.
 */
package com.talrator.inappbilling;

import static com.talrator.inappbilling.UnityAndroidInterfaceTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's part: start billing, buy two products, restore, stop. */
@RunWith(RobolectricTestRunner.class)
public class UnityBillingExample {
	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets the stub's currentActivity, where UnityAndroidInterfaceTest calls setActivity
		// instead.
		UnityPlayer.currentActivity = activity;
		startUnity(activity);
		call(() -> UnityAndroidInterface.StartInAppBilling("a key string"));
		call(() -> UnityAndroidInterface.PurchaseItem("sword"));
		call(() -> UnityAndroidInterface.PurchaseItem("shield"));
		call(UnityAndroidInterface::RestoreTransactions);
		stop();
		System.out.print(sent());
		Intent checkout;
		// Drains the started-activity queue, which holds one checkout per purchase that reached
		// the stub.
		while ((checkout = shadowOf(activity.getApplication()).getNextStartedActivity()) != null)
			System.out.println("checkout started: " + checkout + " " + checkout.getExtras());
	}
}
