// Stand-in for the Market app's billing interface, for a local binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public static IMarketBillingService asInterface(IBinder binder) {
			// Only a cast; generated AIDL stubs wrap remote binders in a proxy.
			return (IMarketBillingService) binder;
		}
	}
}
