// Stand-in for the binder interface of the MSA system app's launch service (AIDL-generated there).
package com.miui.systemAdSolution;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppLaunchService extends IInterface {

    boolean launchApp(String launchInfo, String packageName, String deeplink) throws RemoteException;

    abstract class Stub extends Binder implements IAppLaunchService {
        private static final String DESCRIPTOR = "com.miui.systemAdSolution.IAppLaunchService";
        static final int TRANSACTION_launchApp = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // Found by ServiceConnector through reflection.
        public static IAppLaunchService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppLaunchService) {
                return (IAppLaunchService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_launchApp) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            boolean result = launchApp(data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy implements IAppLaunchService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean launchApp(String launchInfo, String packageName, String deeplink) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(launchInfo);
                    data.writeString(packageName);
                    data.writeString(deeplink);
                    remote.transact(TRANSACTION_launchApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
