/*
 * Writes a fake fix into both the GPS and the network provider through the Android test-provider
 * API, and clear removes both providers again. pushLocation builds one Location per provider
 * stamped with wall-clock and elapsed-realtime time. When setting the location is rejected, it
 * registers and enables that test provider and tries once more. Both methods fetch LocationManager
 * themselves and do nothing when it is unavailable.
 */
package com.jaltenix.gpscontroller;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

public final class MockLocationController {
    private static final String[] PROVIDERS = new String[]{
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };

    private MockLocationController() {
    }

    public static boolean pushLocation(Context context, double lat, double lng) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }

        try {
            for (String provider : PROVIDERS) {
                Location location = new Location(provider);
                location.setLatitude(lat);
                location.setLongitude(lng);
                // GPS fixes report 1 m accuracy and network fixes 3 m; accuracy, time and
                // elapsed-realtime are all set because setTestProviderLocation rejects a Location
                // missing any of them.
                location.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 1f : 3f);
                location.setAltitude(0);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                try {
                    manager.setTestProviderLocation(provider, location);
                } catch (IllegalArgumentException ignored) {
                    // Test provider not registered yet: add it, then retry.
                    ensureTestProvider(manager, provider);
                    // If this retry fails too, the outer catch returns false, and a provider
                    // already set earlier in the loop keeps its new fix.
                    manager.setTestProviderLocation(provider, location);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clear(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (String provider : PROVIDERS) {
            try {
                manager.removeTestProvider(provider);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The add is skipped quietly when the provider already exists, but enabling always runs, so a
     * provider that was added yet disabled is switched on.
     */
    private static void ensureTestProvider(LocationManager manager, String provider) {
        try {
            manager.addTestProvider(
                    provider,
                    false,
                    false,
                    false,
                    false,
                    true,
                    true,
                    true,
                    1,
                    1
            );
        } catch (IllegalArgumentException ignored) {
            // Provider already exists.
        }
        manager.setTestProviderEnabled(provider, true);
    }
}
