/*
 * Robolectric tests for LocationService, reached through its LocalBinder, covering one-shot fixes
 * with a timeout, the last-known fallback and shared update registrations. bind() sets which
 * providers are enabled before creating the service, and send() simulates a fix and idles the main
 * looper so listeners run. Update requests are merged into one registration per provider at the
 * smallest interval and distance, and each listener then receives only the fixes its own interval
 * or distance allows.
 */
package com.evvivo.tools.location;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String G = LocationManager.GPS_PROVIDER, N = LocationManager.NETWORK_PROVIDER;
    /**
     * Shadow of the application's LocationManager, shared by every service bound in a test.
     */
    private final ShadowLocationManager lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));

    private LocationService bind(boolean gps, boolean net) {
        lm.setProviderEnabled(G, gps);
        lm.setProviderEnabled(N, net);
        LocationService c = Robolectric.buildService(LocationService.class).create().get();
        return ((LocationService.LocalBinder) c.onBind(new Intent())).getService();
    }

    /** A fix at t ms, m metres north. */
    private static Location fix(String p, long t, double m) {
        Location l = new Location(p);
        l.setTime(t);
        // Both clocks carry t, so a fix's age reads the same whichever clock is compared.
        l.setElapsedRealtimeNanos(t * 1_000_000);
        // One degree of latitude is about 111195 metres, so m metres becomes m / 111195 degrees.
        l.setLatitude(m / 111_195);
        return l;
    }

    private void send(Location l) {
        lm.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final LinkedBlockingQueue<Long> got = new LinkedBlockingQueue<>();
    /**
     * Records each fix time, or -1 when a null location is handed on.
     */
    private final LocationListener times = l -> got.add(l == null ? -1 : l.getTime());

    @Test
    public void boundServiceGivesOneFixWithinTimeout() throws Exception {
        LocationService s = bind(true, true);
        // Starting the service instead of binding it throws.
        assertThrows(IllegalStateException.class, () -> s.onStartCommand(null, 0, 1));
        // true means a provider was available and the timed request was placed.
        assertTrue(s.getFirstAvailableLocation(1000, times));
        send(fix(G, 1234, 0));
        assertEquals(1234, (long) got.poll());
        // After the one fix is handed on, the listener is unregistered.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        // Waiting past the 1000 ms timeout shows the timer delivers nothing more.
        assertNull(got.poll(1500, MILLISECONDS));
    }

    @Test
    public void timeoutFallsBackToNewestLastKnown() throws Exception {
        lm.setLastKnownLocation(G, fix(G, 1000, 0));
        lm.setLastKnownLocation(N, fix(N, 2000, 0));
        // No fix arrives within 50 ms, so the newest last-known fix is handed on: network at 2000
        // beats GPS at 1000.
        bind(true, true).getFirstAvailableLocation(50, times);
        // The fix comes from a timer thread, hence the blocking poll.
        assertEquals(2000, (long) got.poll(5, SECONDS));
        // The timer thread removes its listener just after handing on the fix.
        for (int i = 0; i < 100 && !lm.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void lastKnownPrefersGpsAndNoProviderRefuses() {
        lm.setLastKnownLocation(G, fix(G, 1, 0));
        lm.setLastKnownLocation(N, fix(N, 2, 0));
        // GPS wins while enabled even though the network fix is newer; with GPS disabled the
        // network fix is returned.
        assertEquals(G, bind(true, true).getLastKnownLocation().getProvider());
        assertEquals(N, bind(false, true).getLastKnownLocation().getProvider());
        LocationService s = bind(false, false);
        // With no provider enabled both the one-shot and the continuous request refuse.
        assertFalse(s.getFirstAvailableLocation(10, times));
        assertFalse(s.requestLocationUpdates(0, 0, times));
    }

    @Test
    public void requestsShareOneRegistrationAtSmallestValues() {
        LocationService s = bind(true, true);
        StringBuilder a = new StringBuilder(), c = new StringBuilder();
        s.requestLocationUpdates(1000, 100, l -> a.append(l.getTime() + " "));
        s.requestLocationUpdates(DAYS.toMillis(30), 10, l -> { });
        s.requestLocationUpdates(5000, 50, l -> c.append(l.getTime() + " "));
        for (String p : List.of(G, N)) {
            LocationRequest r = lm.getLocationRequests(p).get(0);
            assertEquals(1, lm.getLocationRequests(p).size());
            // The smallest interval, 1000 ms, and the smallest distance, 10 m, across the three
            // requests are used.
            assertEquals(1000, r.getIntervalMillis());
            assertEquals(10, r.getMinUpdateDistanceMeters(), 0);
        }
        send(fix(G, 0, 0));
        send(fix(G, 2000, 20));
        send(fix(G, 6000, 35));
        send(fix(G, 7000, 100));
        // With 1000 ms and 100 m, every fix is at least 1000 ms after the previous one delivered,
        // so all four arrive.
        assertEquals("0 2000 6000 7000 ", a.toString());
        // With 5000 ms and 50 m, either limit suffices: 2000 (20 m, 2000 ms) is dropped, 6000
        // passes on time although only 35 m away, 7000 passes on 65 m after only 1000 ms.
        assertEquals("0 6000 7000 ", c.toString());
    }

    @Test
    public void updatesStopWhenLastRequestIsRemoved() {
        LocationService s = bind(true, false);
        StringBuilder out = new StringBuilder();
        LocationListener a = l -> out.append('a'), b = l -> out.append('b');
        s.requestLocationUpdates(1000, 10, a);
        // a is registered twice; the single removeUpdates(a) below drops both.
        s.requestLocationUpdates(500, 10, a);
        s.requestLocationUpdates(2000, 10, b);
        s.removeUpdates(a);
        send(fix(G, 0, 0));
        assertEquals("b", out.toString());
        s.removeUpdates(b);
        // Removing the last listener also removes the provider registration.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void listenerRemovingItselfInCallbackLeavesOthersTheEvent() {
        LocationService s = bind(true, false);
        StringBuilder out = new StringBuilder();
        s.requestLocationUpdates(1000, 10, new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                out.append("a" + l.getTime() + " ");
                // Removing itself during delivery must not keep the other listener from getting
                // the same fix.
                s.removeUpdates(this);
            }
        });
        s.requestLocationUpdates(5000, 100, new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                out.append("b" + l.getTime() + " ");
            }

            @Override
            public void onProviderDisabled(String p) {
                out.append("b-" + p + " ");
            }
        });
        send(fix(G, 0, 0));
        // Only b is left; 6000 ms and 500 m meet its 5000 ms and 100 m.
        send(fix(G, 6000, 500));
        s.requestLocationUpdates(1000, 10, new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
            }

            @Override
            public void onProviderDisabled(String p) {
                // This listener removes itself while the disable event is handed out, and b must
                // still receive it.
                s.removeUpdates(this);
            }
        });
        lm.setProviderEnabled(G, false);
        shadowOf(Looper.getMainLooper()).idle();
        // a saw only the first fix, b saw both fixes and the disabled gps provider.
        assertEquals("a0 b0 b6000 b-gps ", out.toString());
    }
}
