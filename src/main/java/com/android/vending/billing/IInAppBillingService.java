/*
 * Declares the client side of the billing service's binder interface: five calls, a Stub that
 * turns a binder into this interface, and a Proxy that marshals each call into a Parcel.
 * asInterface hands back the in-process object when the binder carries one for the descriptor, and
 * otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token, API version
 * and package name through start, then its own arguments in declaration order. It sends them
 * through call under its transaction index and decodes the reply with readInt or readBundle.
 * Argument order and indices must match the service's side exactly, or the service reads the wrong
 * fields.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Version 3 of Google Play's in-app billing service interface, as its AIDL describes it: the
 * calls IabHelper makes, in the order that numbers their transactions.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Key under which attachInterface registers a Stub and queryLocalInterface finds it; it is
         * also written first in every outgoing Parcel.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            // Registering here makes queryLocalInterface on this binder return the object itself,
            // which is how asInterface skips the Proxy inside one process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when it runs in this process, else a proxy that calls it. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Null for a binder that lives in another process, which falls through to the Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IInAppBillingService {
        /**
         * The binder every transaction goes to; asBinder returns it so callers can link to its
         * death or compare it.
         */
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /** Sends the call with its arguments, already written after the descriptor, and reads the reply. */
        private Parcel call(int transaction, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make this a blocking two-way call: the calling thread waits until the
                // service has written its reply.
                remote.transact(IBinder.FIRST_CALL_TRANSACTION + transaction, data, reply, 0);
                // Rethrows an exception the service wrote into the reply header, before any result
                // value is read.
                reply.readException();
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
            return reply;
        }

        /**
         * Every call begins with the same token, version and package prefix, so it is built once
         * here.
         */
        private Parcel start(int apiVersion, String packageName) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            data.writeInt(apiVersion);
            data.writeString(packageName);
            return data;
        }

        private static int readInt(Parcel reply) {
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private static Bundle readBundle(Parcel reply) {
            try {
                // A leading int of 0 means the service returned a null Bundle; any other value
                // means a Bundle follows. This is the same convention as the writeInt(1) before
                // skusBundle.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(type);
            // Index 0 is the first declared method; getSkuDetails uses 1, and so on down to
            // consumePurchase at 4.
            return readInt(call(0, data));
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(type);
            // Marks a non-null Bundle for the service; skusBundle must not be null, since
            // writeToParcel is called on it directly.
            data.writeInt(1);
            skusBundle.writeToParcel(data, 0);
            return readBundle(call(1, data));
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(sku);
            data.writeString(type);
            data.writeString(developerPayload);
            return readBundle(call(2, data));
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(type);
            data.writeString(continuationToken);
            return readBundle(call(3, data));
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            Parcel data = start(apiVersion, packageName);
            data.writeString(purchaseToken);
            return readInt(call(4, data));
        }
    }
}
