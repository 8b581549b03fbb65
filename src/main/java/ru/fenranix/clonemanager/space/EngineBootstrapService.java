package ru.fenranix.clonemanager.space;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zenvolix.lib.FCore;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * The service that {@link EngineServerLink} binds to. It does no work of its own: it logs its creation
 * and hands out a plain binder.
 */
public final class EngineBootstrapService extends Service {

    private static final String TAG = "CloneManager.Space";

    /**
     * One binder serves every bind; EngineServerLink only uses the connection callbacks.
     */
    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        String line = "engine bootstrap service created pid=" + android.os.Process.myPid()
                + " server=" + safeIsServer();
        Log.i(TAG, line);
        SpaceDiagnostics.append(this, line);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * FCore.isServer may throw here. The creation line is still logged, with the exception type.
     */
    private static String safeIsServer() {
        try {
            return String.valueOf(FCore.isServer());
        } catch (Throwable t) {
            return "unknown(" + t.getClass().getSimpleName() + ")";
        }
    }
}
