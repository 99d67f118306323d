/*
 * Drives the geoloc action through Robolectric's location manager shadow: a cached fix, a first
 * live update, and no provider enabled. Answers go to jembe.action.dispatch with onSuccess or
 * onError and JSON data; success builds the JSON expected for a fix made by fix.
 */
package fr.dornerix.jembe.android.geoloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import fr.dornerix.jembe.android.Page;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocTest {

    Page page = new Page();
    ShadowLocationManager locations = shadowOf(page.activity.getLocationManager());

    @After
    public void close() {
        page.close();
    }

    /**
     * Only provider and latitude vary; the other values appear unchanged in the expected answer.
     */
    static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setAltitude(35);
        location.setAccuracy(4);
        location.setBearing(90);
        location.setSpeed(1.5f);
        location.setTime(1700000000000L);
        return location;
    }

    static String success(String id, double latitude) {
        // The comparison is on exact text, so key order matters, and altitudeAccuracy is expected
        // as the string "-1".
        return Page.js("jembe.action.dispatch", id, "onSuccess", "json",
                "{\"coords\":{\"latitude\":" + latitude + ",\"longitude\":2.5,\"altitude\":35,"
                + "\"accuracy\":4,\"altitudeAccuracy\":\"-1\",\"heading\":90,\"speed\":1.5},"
                + "\"timestamp\":1700000000000}");
    }

    @Test
    public void cachedFixAnswersAtOnce() {
        // A cached gps fix lets each call answer without waiting for updates.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.5));
        String first = page.exec("geoloc", "{}");
        String second = page.exec("geoloc", "{}");
        // Both answers come in call order after one drain.
        assertEquals(Arrays.asList(success(first, 48.5), success(second, 48.5)), page.run());
    }

    @Test
    public void withoutCachedFixTheFirstUpdateAnswersOnce() {
        // Robolectric's passive provider gets the gps fix too, queued before the first removes it
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String id = page.exec("geoloc", "{}");
        // With network enabled the action registers one update listener on gps and one on network.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // The first fix answers once and removes every update listener.
        locations.simulateLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 43.25));
        assertEquals(Arrays.asList(success(id, 43.25)), page.run());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 44.25));
        // A later network fix, with the clock moved 120000 ms, sends nothing.
        assertEquals(Collections.emptyList(), page.run(120000));
    }

    @Test
    public void noProviderEnabledGivesAnError() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // With gps and passive off, the call answers at once with onError and leaves no update
        // listener.
        String id = page.exec("geoloc", "{}");
        assertEquals(Arrays.asList(Page.js("jembe.action.dispatch", id, "onError", "json",
                "{\"code\":\"-1\",\"message\":\"Geoloc is not enabled\"}")), page.run());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
