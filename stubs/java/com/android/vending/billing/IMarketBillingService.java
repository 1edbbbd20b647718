/*
 * Stand-in for the Play Store's billing service interface, which is not here: the binder
 * interface that AIDL makes from the market's IMarketBillingService, reduced to the one call that
 * the game makes. Stub.asInterface hands back a service in this process, as the tests and the
 * start example bind it; there is no proxy for a service in another process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	/**
	 * Without an onTransact override, calls arriving through transact never reach
	 * sendBillingRequest, unlike an AIDL-generated stub.
	 */
	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
