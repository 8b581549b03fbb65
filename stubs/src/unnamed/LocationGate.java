// Stand-in for the engine's table of fake locations per virtual user and package: empty unless
// set, so every location hook passes through to the system.
package unnamed;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class LocationGate {
    public static final LocationGate instance = new LocationGate();

    private final Map<String, FakeLocation> locations = new HashMap<>();

    /** A fake position given to one guest. */
    public static class FakeLocation {
        public final double latitude;
        public final double longitude;

        public FakeLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Location convert2SystemLocation() {
            Location location = new Location("gps");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            return location;
        }
    }

    public synchronized void setLocation(int userId, String packageName, FakeLocation location) {
        if (location == null) {
            locations.remove(userId + "/" + packageName);
        } else {
            locations.put(userId + "/" + packageName, location);
        }
    }

    public synchronized boolean isAllowed(int userId, String packageName) {
        return locations.containsKey(userId + "/" + packageName);
    }

    public synchronized FakeLocation getLocation(int userId, String packageName) {
        return locations.get(userId + "/" + packageName);
    }

    public Object getCellInfo(int userId, String packageName) {
        return null;
    }
}
