/*
 * Covers the map fragment end to end. A simulated GPS fix is adjusted and shown as the taxi
 * marker, with the camera centred on it, and the main notification reports the queue state. The
 * zone markers then change their icons with the queue and the zoom, and the info windows show each
 * zone's figures. The second test hands a zone straight to the fragment to check a zone that has
 * no queue length.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.selbera.milanointaxi.taxi.api.MapZone;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    private static Marker marker(GoogleMap map, double latitude)
    {
        // Matches on exact latitude, which works because the test uses the same values as the
        // data. It returns null when nothing matches, and the idleUntil checks rely on that.
        for (Marker marker : map.getMarkers())
            if (marker.getPosition().latitude == latitude) return marker;
        return null;
    }

    /** The info window of a marker, as the map asks for it on a tap. */
    private static View infoWindow(GoogleMap map, Marker marker) throws Exception
    {
        // The map keeps its InfoWindowAdapter in a private field, read here by reflection to build
        // the window as a tap would.
        Field field = GoogleMap.class.getDeclaredField("mInfoWindowAdapter");
        field.setAccessible(true);
        return ((GoogleMap.InfoWindowAdapter)field.get(map)).getInfoWindow(marker);
    }

    @Test
    public void aFixIsAdjustedSentAndShownWithTheZonesOnTheMap() throws Exception
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();
        GoogleMap map = AppDriver.map(main);
        NotificationManager notifications = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fix near one of the remapping anchors (Rome) lands near the Duomo of Milan.
        ApplicationMilanoInTaxi.setAdjustingLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The 0.001 offset from the anchor carries over: 41.820920 + 0.001 becomes 45.464702 +
        // 0.001. The fix is shifted by the offset between the two places, not snapped to the
        // target.
        fix.setLatitude(41.820920 + 0.001);
        fix.setLongitude(12.452405);
        shadowOf((LocationManager)main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The location update reaches the app's listener only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        LatLng adjusted = new LatLng(45.464702 + 0.001, 9.188525);
        assertEquals(adjusted.latitude, ApplicationMilanoInTaxi.getLocation().latitude, 1e-9);
        // The taxi marker sits at the adjusted latitude, and the camera follows it.
        Marker taxi = marker(map, ApplicationMilanoInTaxi.getLocation().latitude);
        assertEquals(R.drawable.marker_taxi, taxi.getIcon().getResourceId());
        assertEquals(adjusted.latitude, map.getCameraPosition().target.latitude, 1e-9);

        // TaskLocation put the taxi in the Duomo queue; its state is in the main notification,
        // which opens the app again through ActivityBringToFront.
        StubServerRule.idleUntil(() -> shadowOf(notifications).getNotification(NotificationMilanoInTaxi.NOTIFICATION_MAIN) != null);
        Notification notification = shadowOf(notifications).getNotification(NotificationMilanoInTaxi.NOTIFICATION_MAIN);
        assertEquals("Libero", shadowOf(notification).getContentText().toString());
        assertEquals("MI 101 - turno Turno A", shadowOf(notification).getContentTitle().toString());
        Intent bring = shadowOf(notification.contentIntent).getSavedIntent();
        // ActivityBringToFront starts ActivityMain and then finishes itself.
        ActivityBringToFront front = Robolectric.buildActivity(ActivityBringToFront.class, bring).setup().get();
        assertEquals(ActivityMain.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertTrue(front.isFinishing());

        // The next map refresh shows the Duomo queue; at zoom 15 (>= DriverMapCountMinZoom 13)
        // each zone has its count icon, below it a range icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StubServerRule.idleUntil(() -> marker(map, 45.4642) != null
                && marker(map, 45.4642).getIcon().getResourceId() == R.drawable.marker_zone_1);
        // The other zone's queue is empty, so it keeps the 0 icon.
        assertEquals(R.drawable.marker_zone_0, marker(map, 45.4683).getIcon().getResourceId());
        // At zoom 12, below 13, the icons switch to ranges: queue 1 gives z1_4 and an empty queue
        // gives z0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(adjusted).zoom(12).build()));
        assertEquals(R.drawable.marker_zone_z1_4, marker(map, 45.4642).getIcon().getResourceId());
        assertEquals(R.drawable.marker_zone_z0, marker(map, 45.4683).getIcon().getResourceId());

        // The Duomo window shows a last queue length of 1 and an average of 0 rides per hour.
        View window = infoWindow(map, marker(map, 45.4642));
        assertEquals("Duomo", ((TextView)window.findViewById(R.id.activity_main_marker_zone_name)).getText().toString());
        assertEquals("1", ((TextView)window.findViewById(R.id.activity_main_marker_zone_queue_length_last)).getText().toString());
        assertEquals("0", ((TextView)window.findViewById(R.id.activity_main_marker_zone_rides_per_hour_avg)).getText().toString());
    }

    @Test
    public void aZoneWithNoLastQueueLengthStillHasItsMarker() throws Exception
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();
        GoogleMap map = AppDriver.map(main);
        // The JSON has no queue length field at all.
        MapZone zone = ApplicationMilanoInTaxi.getGson().fromJson(
                "{\"Id\":9,\"Name\":\"Fiera\",\"Latitude\":45.4780,\"Longitude\":9.1540}", MapZone.class);
        ActivityMainMap fragment = (ActivityMainMap)main.getSupportFragmentManager().findFragmentById(R.id.activity_main_map);
        // Hands the single zone straight to the marker update, with no server round trip.
        fragment.onZoneMarkerChange(new MapZone[]{zone}, 0);
        assertEquals(R.drawable.marker_zone_0, marker(map, 45.4780).getIcon().getResourceId());
        View window = infoWindow(map, marker(map, 45.4780));
        assertEquals("Fiera", ((TextView)window.findViewById(R.id.activity_main_marker_zone_name)).getText().toString());
        // A missing last queue length still gives a marker with the 0 icon, and the window shows
        // empty text.
        assertEquals("", ((TextView)window.findViewById(R.id.activity_main_marker_zone_queue_length_last)).getText().toString());
    }
}
