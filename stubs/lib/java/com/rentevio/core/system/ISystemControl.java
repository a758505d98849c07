// Stand-in for the AIDL interface of the system-control app (package com.rentevio.core.system, a
// foreign program with system rights), written from this project's callers.
package com.rentevio.core.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemControl extends IInterface {

    void setStatusBarEnabled(boolean enabled) throws RemoteException;

    void shutdown() throws RemoteException;

    void startApp(String packageName) throws RemoteException;

    void forceStopPackage(String packageName) throws RemoteException;

    void uninstallSilent(String packageName) throws RemoteException;

    /**
     * The service side. The stand-in service runs in the app's own process, so asInterface hands
     * back the local object; a binder from another process (no local interface) gives null.
     */
    abstract class Stub extends Binder implements ISystemControl {
        private static final String DESCRIPTOR = "com.rentevio.core.system.ISystemControl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemControl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISystemControl ? (ISystemControl) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
