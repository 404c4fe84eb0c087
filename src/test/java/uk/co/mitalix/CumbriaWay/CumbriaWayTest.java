/*
 * Robolectric tests that start CumbriaWay through a launcher intent, push simulated fixes and
 * provider changes through the shadow LocationManager, and dispatch synthetic touch sequences.
 * Each test then checks the drawable in the image switcher, the latest toast, the registered
 * location listeners or the started intent. The helpers share the controller and activity fields
 * that launch sets, so every test calls launch before touching the screen, reading shown() or
 * calling activity methods.
 */
package uk.co.mitalix.CumbriaWay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Drives CumbriaWay as the launcher, the touch screen and the location providers would. */
@RunWith(RobolectricTestRunner.class)
public class CumbriaWayTest {
    private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests that need a last known position set it on this manager's shadow before launch, so the
     * activity's startup code can already read it.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<CumbriaWay> controller;
    private CumbriaWay activity;

    /**
     * Builds a fix for the given provider, stamped with the current wall-clock time.
     */
    private static Location at(String provider, double lat, double lon) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /**
     * GPS is enabled or disabled before setup(), because setup() drives the activity through
     * creation and resume, where it picks a provider. The network provider keeps its default
     * state.
     */
    private void launch(boolean gpsOn) {
        shadowOf(lm).setProviderEnabled(GPS, gpsOn);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CumbriaWay.class);
        controller = Robolectric.buildActivity(CumbriaWay.class, launcher).setup();
        activity = controller.get();
    }

    /** Resource id of the image that the app put into the switcher last. */
    private int shown() {
        ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.ImageSwitcher01);
        // Asks the shadow of the second child's drawable which resource it was built from; the
        // assertions rely on the app's latest image being in that child.
        return shadowOf(((ImageView) switcher.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    private void touch(long down, long time, int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /**
     * Down and up at the same point, 50 ms apart, with no movement, well under the long-press
     * timeout, so it reads as a single tap.
     */
    private void tap() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 150, 200);
        touch(t, t + 50, MotionEvent.ACTION_UP, 150, 200);
    }

    /**
     * Three events spanning 20 ms with a midpoint move, so the gesture has a measurable speed;
     * fling(-200, 0) runs from (300,300) through (200,300) to (100,300).
     */
    private void fling(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 300, 300);
        touch(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2);
        touch(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
    }

    /**
     * Drains queued main-looper tasks so posted location and provider callbacks run before the
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An empty list means the activity has no updates registered for that provider.
     */
    private List<LocationListener> listeners(String provider) {
        return shadowOf(lm).getLocationUpdateListeners(provider);
    }

    @Test
    public void launchShowsKeyAndPreselectsSheetOfLastGpsPosition() {
        shadowOf(lm).setLastKnownLocation(GPS, at(GPS, 54.6188, -3.1114452));
        launch(true);
        assertEquals(R.drawable.key, shown());
        assertEquals("Lat:  54.6188Lon:  -3.1114452 is last location, trying to get current location.",
                ShadowToast.getTextOfLatestToast());
        // The last known GPS position maps to sheet index 22.
        assertEquals(22, (int) activity.currentMap);
        assertEquals(1, listeners(GPS).size());
    }

    @Test
    public void launchWithoutLastPositionSaysSo() {
        launch(true);
        assertEquals("Location not yet available", ShadowToast.getTextOfLatestToast());
        // With no known position the index stays at 0.
        assertEquals(0, (int) activity.currentMap);
    }

    @Test
    public void gpsOffFallsBackToNetwork() {
        // The GPS position would pick a different sheet, so the expected index 22 shows that the
        // network position was used while GPS is off.
        shadowOf(lm).setLastKnownLocation(GPS, at(GPS, 54.8813, -2.9397042));
        shadowOf(lm).setLastKnownLocation(NETWORK, at(NETWORK, 54.6188, -3.1114452));
        launch(false);
        assertTrue(ShadowToast.showedToast("Please turn on GPS"));
        assertEquals(22, (int) activity.currentMap);
        assertEquals(1, listeners(NETWORK).size());
        assertEquals(0, listeners(GPS).size());
    }

    @Test
    public void tapTogglesKeyAndSelectedSheet() {
        launch(true);
        // The first tap shows sheet index 0, which is drawable map01.
        tap();
        assertEquals(R.drawable.map01, shown());
        tap();
        assertEquals(R.drawable.key, shown());
    }

    @Test
    public void swipesPageThroughSheetsWithWrapping() {
        launch(true);
        fling(-200, 0);
        assertEquals("no paging while the key is shown", R.drawable.key, shown());
        tap();
        // From index 0, a leftward fling wraps to the last sheet, map36, and rightward flings step
        // forward from there: map36, then map01, then map02.
        fling(-200, 0);
        assertEquals(R.drawable.map36, shown());
        fling(200, 0);
        assertEquals(R.drawable.map01, shown());
        fling(200, 0);
        assertEquals(R.drawable.map02, shown());
        // A vertical travel of 300 against a horizontal travel of 200 is not taken as a page
        // swipe.
        fling(200, 300);
        assertEquals("too much vertical travel", R.drawable.map02, shown());
    }

    @Test
    public void longPressOpensWebMapWithSheetAndLatestFix() {
        launch(false);
        // With GPS off only the network listener exists, so the fix is simulated for that
        // provider.
        shadowOf(lm).simulateLocation(at(NETWORK, 54.62, -3.11));
        idle();
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 150, 200);
        // Moves the clock past the long-press timeout while the finger is still down, so the long
        // press fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 200);
        // Lat and Lon in the expected link differ from the fix, which appears as mLat and mLon.
        String url = "http://www.trailmaps.example/CumbriaWay/CWMap.html?Lat=54.6188&Lon=-3.1114452&mLat=54.62&mLon=-3.11";
        assertEquals(url, ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void locationFixSelectsNearestSheetOnce() {
        launch(true);
        tap();
        shadowOf(lm).simulateLocation(at(GPS, 54.88, -2.94));
        idle();
        assertEquals("Lat:  54.88Lon:  -2.94\nTap Screen to jump to this location", ShadowToast.getTextOfLatestToast());
        // No listener remains after the first fix, which is why the sheet is selected only once.
        assertEquals(0, listeners(GPS).size());
        // After the fix, this tap lands on sheet index 35 rather than going back to the key.
        tap();
        assertEquals(R.drawable.map36, shown());
    }

    @Test
    public void providerAndStatusNewsAreToasted() {
        launch(true);
        // The listener is kept so that onStatusChanged can be called on it directly.
        LocationListener listener = listeners(GPS).get(0);
        shadowOf(lm).setProviderEnabled(GPS, false);
        idle();
        assertEquals("Provider: gps disabled", ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(GPS, true);
        idle();
        assertEquals("Provider: gps enabled", ShadowToast.getTextOfLatestToast());
        // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE give the same text; AVAILABLE gives the
        // provider name followed by a space.
        listener.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals("gps temporarily unavailable", ShadowToast.getTextOfLatestToast());
        listener.onStatusChanged(GPS, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertEquals("gps temporarily unavailable", ShadowToast.getTextOfLatestToast());
        listener.onStatusChanged(GPS, LocationProvider.AVAILABLE, null);
        assertEquals("gps ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingOrClosingRemovesLocationUpdates() {
        launch(true);
        // Pausing removes updates even before a first fix, resuming registers them again, and a
        // full teardown leaves none.
        controller.pause();
        assertEquals("paused before a first fix", 0, listeners(GPS).size());
        controller.resume();
        assertEquals(1, listeners(GPS).size());
        controller.pause().stop().destroy();
        assertEquals(0, listeners(GPS).size());
    }

    @Test
    public void sheetIndexWrapsAtBothEnds() {
        launch(true);
        // Over indices 0 to 35, values beyond either end snap to the far end rather than wrapping
        // modulo 36: 40 gives 0, not 4, and -3 gives 35.
        assertEquals(11, (int) activity.IncRef(10));
        assertEquals(0, (int) activity.IncRef(40));
        assertEquals(10, (int) activity.DecRef(11));
        assertEquals(35, (int) activity.DecRef(-3));
    }

    @Test
    public void nearestMapClampsAtEndsAndWeighsLongitude() {
        launch(true);
        // A point south of every sheet clamps to index 0, and one far to the north clamps to 35.
        assertEquals(0, (int) activity.NearestMap(54.0f, 0f, activity.GeoRefLat, activity.GeoRefLon));
        assertEquals(35, (int) activity.NearestMap(60f, -3.5f, activity.GeoRefLat, activity.GeoRefLon));
        // Latitude alone would pick sheet 14; the longitude offset makes sheet 13 nearer.
        assertEquals(12, (int) activity.NearestMap(54.444f, -3.06f, activity.GeoRefLat, activity.GeoRefLon));
    }
}
