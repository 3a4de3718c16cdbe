// Stand-in for the Market app's billing service; it takes no payment, so its orders are CANCELED.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String ACTION = "com.android.vending.billing.";
	private final Context mContext;
	private final JsonObject mOrders = new JsonObject();
	private long mLastId;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long id = ++mLastId;
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		if (method.equals("CHECK_BILLING_SUPPORTED"))
			return reply;
		reply.putLong("REQUEST_ID", id);
		Intent responseCode = new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", id).putExtra("response_code", 0);
		JsonArray orders = new JsonArray();
		if (method.equals("REQUEST_PURCHASE")) {
			Intent checkout = new Intent(ACTION + "CHECKOUT").putExtra("ITEM_ID", request.getString("ITEM_ID"));
			reply.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(mContext, (int) id, checkout, PendingIntent.FLAG_IMMUTABLE));
			JsonObject order = new JsonObject();
			order.addProperty("productId", request.getString("ITEM_ID"));
			order.addProperty("purchaseTime", System.currentTimeMillis());
			order.addProperty("purchaseState", 1);
			order.addProperty("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
			mOrders.add("n" + id, order);
			broadcast(request, responseCode);
			broadcast(request, new Intent(ACTION + "IN_APP_NOTIFY").putExtra("notification_id", "n" + id));
			return reply;
		} else if (method.equals("GET_PURCHASE_INFORMATION")) {
			for (String notificationId : request.getStringArray("NOTIFY_IDS"))
				if (mOrders.has(notificationId))
					orders.add(mOrders.get(notificationId));
		} else if (method.equals("RESTORE_TRANSACTIONS")) {
			broadcast(request, responseCode);
		} else {
			reply.putInt("RESPONSE_CODE", 5);
			return reply;
		}
		JsonObject data = new JsonObject();
		data.addProperty("nonce", request.getLong("NONCE"));
		data.add("orders", orders);
		// Sends no inapp_signature extra, unlike the Market's own service, which signs this data;
		// as a result, BillingService passes on only those orders from it that are not PURCHASED.
		broadcast(request, new Intent(ACTION + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data.toString()));
		return reply;
	}

	private void broadcast(Bundle request, Intent intent) {
		mContext.sendBroadcast(intent.setPackage(request.getString("PACKAGE_NAME")));
	}
}
