// Stand-in for the engine's client-side activity-thread binder, which the engine names w0 and
// CompatProxyContentProvider reaches by that name: a static singleton of its own type that is a
// Binder and holds the guest process's AppConfig.
import android.os.Binder;

import com.zenvolix.lib.common.AppConfig;

public final class w0 extends Binder {
    private static final w0 INSTANCE = new w0();

    private AppConfig config;
}
