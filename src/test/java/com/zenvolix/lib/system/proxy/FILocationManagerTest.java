/*
 * Checks two location-manager hooks by running them against a stub MethodCallback. The stub's
 * replacing path returns "system", so a "system" result means the hook passed the call on, and any
 * other result is one the hook made itself. The register hook must pass the call on after swapping
 * the listener argument, in place, for one whose binder is a ListenerBinder tied to the calling
 * user. The last-location hook passes the call on until LocationGate holds a location for that
 * user and package, then returns a Location built from it. The @After clears the gate so a
 * location set in one test cannot leak into the next.
 */
package com.zenvolix.lib.system.proxy;

import static org.junit.Assert.assertEquals;

import android.location.ILocationListener;
import android.location.Location;
import android.os.Binder;

import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import unnamed.ListenerBinder;
import unnamed.LocationGate;
import unnamed.MethodCallback;

@RunWith(RobolectricTestRunner.class)
public class FILocationManagerTest {
    /**
     * The user id 3 and package here must match the ones the gate is set and cleared with, or the
     * gate lookup would miss.
     */
    private final UserSpace guest = new UserSpace(3, "com.example.maps", 10123);

    /** The engine's way back to the system: answers "system" for every call. */
    private final MethodCallback system = new MethodCallback() {
        // Only this replacing path answers "system"; the tests assert "system", so a hook that
        // took the client path would fail them.
        @Override
        public Object getResultAndReplace(UserSpace user, Method method, Object[] args) {
            return "system";
        }

        @Override
        public Object getClientResult(UserSpace user, Method method, Object[] args) {
            return "client";
        }
    };

    @After
    public void clearGate() {
        LocationGate.instance.setLocation(3, "com.example.maps", null);
    }

    @Test
    public void aRegisteredListenerIsWrappedAndForwarded() throws Throwable {
        // Any Method does here, because the stub callback ignores it and answers the same for
        // every call.
        Method method = Object.class.getMethod("toString");
        ILocationListener listener = ILocationListener.Stub.asInterface(new Binder());
        // The listener must sit at index 2. The hook replaces args[2] in this same array, which is
        // why the wrapper is read back from args afterwards rather than from the local variable.
        Object[] args = {"gps", new Object(), listener, "com.example.maps"};
        assertEquals("system", new FILocationManager.RegisterLocationListener().hook(guest, method, args, system));
        ListenerBinder wrapped = (ListenerBinder) ((ILocationListener) args[2]).asBinder();
        // A user id of 3 shows that the wrapper kept the guest's UserSpace rather than some other
        // user.
        assertEquals(3, wrapped.hook.user.userId);
    }

    @Test
    public void lastKnownLocationPassesThroughUnlessTheGateAllowsThePackage() throws Throwable {
        Method method = Object.class.getMethod("toString");
        FILocationManager.GetLastLocation hook = new FILocationManager.GetLastLocation();
        // The gate holds nothing for this user and package yet, so the call is passed on and the
        // system's answer comes back unchanged.
        assertEquals("system", hook.hook(guest, method, new Object[]{"gps"}, system));

        LocationGate.instance.setLocation(3, "com.example.maps", new LocationGate.FakeLocation(55.75, 37.62));
        Location location = (Location) hook.hook(guest, method, new Object[]{"gps"}, system);
        // The latitude is compared within 1e-9, so it must come from the gate's value and not from
        // the "system" answer.
        assertEquals(55.75, location.getLatitude(), 1e-9);
    }
}
