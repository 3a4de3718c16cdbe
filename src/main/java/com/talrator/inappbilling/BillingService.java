/*
 * Each public request method builds a request bundle and passes it to run, which sends it over a
 * connected service or else binds to the Market, registers for its three broadcast actions and
 * queues it until onServiceConnected sends the queue in order. Accepted requests wait in
 * mSentRequests for their RESPONSE_CODE broadcast. IN_APP_NOTIFY broadcasts become
 * GET_PURCHASE_INFORMATION requests through run, and PURCHASE_STATE_CHANGED orders are checked
 * before they reach observers. Every observer call goes through ResponseHandler.post, and the
 * synchronized methods guard the queue, the map and the binding state.
 */
package com.talrator.inappbilling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.google.gson.Gson;
import com.talrator.inappbilling.Consts.ResponseCode;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends billing requests to the Market, in order once bound, and hands its answers on.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String ACTION = "com.android.vending.billing.";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mContext;
	private String mPublicKey;
	private IMarketBillingService mService;
	/**
	 * Never cleared, so once binding succeeds, run only queues requests until a connection exists.
	 */
	private boolean mBound;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();
	/**
	 * Keyed by the service's REQUEST_ID; each RESPONSE_CODE broadcast removes its entry, so a
	 * request is answered once.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<>();

	/**
	 * The base callbacks do nothing, so the plain GET_PURCHASE_INFORMATION request built in
	 * onReceive reports nothing.
	 */
	class BillingRequest {
		final Bundle mRequest = new Bundle();

		/**
		 * Reads mContext, so setContext must come before any request is built.
		 */
		BillingRequest(String method) {
			mRequest.putString("BILLING_REQUEST", method);
			mRequest.putInt("API_VERSION", 1);
			mRequest.putString("PACKAGE_NAME", mContext.getPackageName());
		}

		/**
		 * Gets the code at once when the service refuses the request or returns no REQUEST_ID, and
		 * otherwise the code from the RESPONSE_CODE broadcast.
		 */
		void responseCodeReceived(ResponseCode responseCode) {
		}

		void failed() {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRequestPurchaseResponse(this, responseCode));
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
			mRequest.putLong("NONCE", RANDOM.nextLong());
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRestoreTransactionsResponse(this, responseCode));
		}
	}

	static class Notice {
		Order[] orders;
	}

	static class Order {
		String productId;
		long purchaseTime;
		int purchaseState;
		String developerPayload;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setPublicKey(String publicKey) {
		mPublicKey = publicKey;
	}

	/**
	 * If binding fails, failed reports RESULT_ERROR, so observers get onBillingSupported(false).
	 */
	public boolean checkBillingSupported() {
		return run(new BillingRequest("CHECK_BILLING_SUPPORTED") {
			@Override
			void responseCodeReceived(ResponseCode responseCode) {
				ResponseHandler.post(observer -> observer.onBillingSupported(responseCode == ResponseCode.RESULT_OK));
			}

			@Override
			void failed() {
				responseCodeReceived(ResponseCode.RESULT_ERROR);
			}
		});
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return run(new RequestPurchase(productId, developerPayload));
	}

	public boolean restoreTransactions() {
		return run(new RestoreTransactions());
	}

	/**
	 * Two calls before the connection arrives show the order: the first binds, registers and
	 * queues, the second only queues, and onServiceConnected sends both in that order.
	 */
	private synchronized boolean run(BillingRequest request) {
		if (mService != null)
			return send(request);
		if (!mBound) {
			Intent intent = new Intent(ACTION + "MarketBillingService.BIND").setPackage("com.android.vending");
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBound) {
				request.failed();
				return false;
			}
			// Registered only after a successful bind, which matches unbind's mBound check;
			// exported so that broadcasts from another app reach it.
			IntentFilter filter = new IntentFilter(ACTION + "RESPONSE_CODE");
			filter.addAction(ACTION + "IN_APP_NOTIFY");
			filter.addAction(ACTION + "PURCHASE_STATE_CHANGED");
			mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		}
		mPendingRequests.add(request);
		return true;
	}

	private boolean send(BillingRequest request) {
		try {
			Bundle reply = mService.sendBillingRequest(request.mRequest);
			ResponseCode responseCode = ResponseCode.valueOf(reply.getInt("RESPONSE_CODE"));
			// Without a REQUEST_ID no broadcast can match, so the code is passed on now.
			if (responseCode != ResponseCode.RESULT_OK || !reply.containsKey("REQUEST_ID")) {
				request.responseCodeReceived(responseCode);
				return true;
			}
			// Filed under the caller's lock, so the synchronized onReceive finds it when the
			// RESPONSE_CODE arrives.
			mSentRequests.put(reply.getLong("REQUEST_ID"), request);
			PendingIntent checkout = reply.getParcelable("PURCHASE_INTENT");
			if (checkout != null)
				ResponseHandler.post(observer -> observer.startBuyPageActivity(checkout));
			return true;
		} catch (RemoteException e) {
			Log.w("BillingService", "billing request failed", e);
			request.failed();
			return false;
		}
	}

	/**
	 * unregisterReceiver throws for a receiver that was never registered, hence the mBound check.
	 */
	public synchronized void unbind() {
		if (mBound) {
			mContext.unregisterReceiver(this);
			mContext.unbindService(this);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Holding the lock keeps a run on another thread from slipping ahead of the queued
		// requests.
		while (!mPendingRequests.isEmpty())
			send(mPendingRequests.removeFirst());
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// All actions share the ACTION prefix, so the suffix picks the case; anything else is
		// handled as PURCHASE_STATE_CHANGED.
		if (intent.getAction().endsWith("RESPONSE_CODE")) {
			BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null)
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
			return;
		}
		if (intent.getAction().endsWith("IN_APP_NOTIFY")) {
			// Goes through run, so it queues while disconnected; the details come back as
			// PURCHASE_STATE_CHANGED.
			BillingRequest request = new BillingRequest("GET_PURCHASE_INFORMATION");
			request.mRequest.putLong("NONCE", RANDOM.nextLong());
			request.mRequest.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			run(request);
			return;
		}
		String signedData = intent.getStringExtra("inapp_signed_data");
		String signature = intent.getStringExtra("inapp_signature");
		// A signature that is present but fails drops the whole notice. An absent or empty one
		// lets through only orders that are not PURCHASED, so unsigned orders with states 0 and 2
		// post only REFUNDED.
		boolean verified = signature != null && !signature.isEmpty();
		if (verified && !verify(signedData, signature))
			return;
		for (Order order : new Gson().fromJson(signedData, Notice.class).orders) {
			Consts.PurchaseState state = Consts.PurchaseState.values()[order.purchaseState];
			if (verified || state != Consts.PurchaseState.PURCHASED)
				ResponseHandler.post(observer -> observer.onPurchaseStateChange(state, order.productId, 1, order.purchaseTime,
						order.developerPayload));
		}
	}

	/**
	 * Any exception, such as bad Base64 or an unusable key, counts as a failed check.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w("BillingService", "purchase notice dropped", e);
			return false;
		}
	}
}
