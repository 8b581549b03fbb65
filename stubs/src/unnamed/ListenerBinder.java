// Stand-in for the engine's binder that wraps a guest's listener binder: transactions go on to
// the original.
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ListenerBinder extends Binder {
    private final IBinder original;
    public final LocationListenerHook hook;
    public final int kind;

    public ListenerBinder(IBinder original, Object descriptor, Object extra, LocationListenerHook hook, int kind) {
        this.original = original;
        this.hook = hook;
        this.kind = kind;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return original.transact(code, data, reply, flags);
    }
}
