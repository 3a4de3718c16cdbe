package com.talrator.inappbilling;

import java.util.function.Consumer;

/**
 * Hands the billing service's answers to the registered observer's handler, or drops them.
 */
public class ResponseHandler {
	/**
	 * Volatile so post can read it without taking the lock.
	 */
	private static volatile PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static void post(Consumer<PurchaseObserver> answer) {
		// Read once, so an unregister between the check and the post cannot cause a null; with no
		// observer the answer is lost.
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(() -> answer.accept(observer));
	}
}
