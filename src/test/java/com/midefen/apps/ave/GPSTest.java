/*
 * Tests the main screen's GPS button against Robolectric's location manager: a long press starts
 * tracking, accepted locations go as CSV rows to CurrentTrack, and another long press stops it.
 * startWithGps must come first; it writes a config taking every location, grants the location
 * permissions, enables the GPS provider and hands a GPSService binder to the bind. Progress is
 * read from the button's drawable, which is yellow while waiting, green after a location and plain
 * once stopped.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEADER = "time,longitude,latitude,altitude,speed,accuracy";

    /** The config asks for every fix, so fixes need not be minutes apart. */
    static AveActivity startWithGps(File dir) throws Exception {
        AveActivityTest.write(new File(dir, "ave_config.txt"), "GPSUpdateTime=0\nGPSMinDistance=0\n");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AveActivity main = Sample.start(dir).get();
        // The host creates GPSService for the bind GPS asks for, with the track it names.
        GPSService gps = Robolectric.buildService(GPSService.class).create().get();
        Intent bind = new Intent(main, GPSService.class).putExtra("CurrentTrack", main.CurrentTrack.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, GPSService.class), gps.onBind(bind));
        return main;
    }

    static int icon(AveActivity main) {
        // Reads which drawable resource the button's image was made from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(((ImageButton) main.findViewById(R.id.button_g)).getDrawable()).getCreatedFromResId();
    }

    static void fix(double lat, double lon, double alt, float speed, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The condition holds at once, so the call only runs whatever waitFor does before checking
        // it, after each simulated location.
        Sample.waitFor(() -> true);
    }

    @Test
    public void longPressTracksAcceptedFixesAndStops() throws Exception {
        AveActivity main = startWithGps(Sample.mainFolder(tmp.getRoot()));
        View button = main.findViewById(R.id.button_g);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performLongClick();
        Sample.waitFor(() -> icon(main) == R.drawable.ic_action_location_found_yellow);
        AvePreferences settings = UpdateAppTest.settings(main);
        fix(-22.95357, -43.19796, 35, 1.5f, 5);
        assertEquals(R.drawable.ic_action_location_found_green, icon(main));
        // The accepted location's altitude 35 and accuracy 5 show as Altitude: 35mts (±5).
        assertEquals("Altitude: 35mts (±5)", UpdateAppTest.summary(settings, "gotomap"));
        // Of these four, only the last is written, so the track holds the header and two rows.
        fix(-22.96, -43.2, 40, 80, 5); // too fast this low
        fix(-22.96, -43.2, 40, 1, 150); // too inaccurate
        fix(-22.95357, -43.19796, 40, 1, 30); // worse than the last point, and close to it
        fix(-22.9, -43.1, 50, 2.25f, 8);
        String[] lines = DownloadsTest.read(main.CurrentTrack).split("\n");
        assertEquals(3, lines.length);
        assertEquals(HEADER, lines[0]);
        // Columns follow HEADER, longitude before latitude: fix(-22.95357, -43.19796, 35, ...) is
        // stored as -43.19796,-22.95357,35, with 35.0 written as 35.
        assertTrue(lines[1], lines[1].matches("\\d\\d:\\d\\d:\\d\\d,-43.19796,-22.95357,35,1.5,5"));
        assertTrue(lines[2], lines[2].matches("\\d\\d:\\d\\d:\\d\\d,-43.1,-22.9,50,2.25,8"));
        button.performLongClick();
        Sample.waitFor(() -> icon(main) == R.drawable.ic_action_location_found);
    }

    @Test
    public void aSecondLongPressBeforeTheServiceAnswers() throws Exception {
        AveActivity main = startWithGps(Sample.mainFolder(tmp.getRoot()));
        main.findViewById(R.id.button_g).performLongClick();
        main.findViewById(R.id.button_g).performLongClick(); // the device's GPS answers meanwhile
        Sample.waitFor(() -> icon(main) == R.drawable.ic_action_location_found_yellow);
    }

    @Test
    public void oneTrackADayIsShared() throws Exception {
        AveActivityTest.prefs().edit().putBoolean("UseOneTrackPerDay", true).commit();
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivity main = startWithGps(dir);
        File track = main.CurrentTrack;
        // With UseOneTrackPerDay the track is named ave_ plus six digits.
        assertTrue(track.getName(), track.getName().matches("ave_\\d{6}\\.csv"));
        main.findViewById(R.id.button_g).performLongClick();
        Sample.waitFor(() -> icon(main) == R.drawable.ic_action_location_found_yellow);
        fix(-22.9, -43.1, 50, 2, 8);
        main.findViewById(R.id.button_g).performLongClick();
        // A second start on the same folder gets the same file, and its rows follow the first
        // session's without another header.
        AveActivity again = startWithGps(dir);
        assertEquals(track, again.CurrentTrack);
        again.findViewById(R.id.button_g).performLongClick();
        Sample.waitFor(() -> icon(again) == R.drawable.ic_action_location_found_yellow);
        fix(-22.8, -43.0, 60, 2, 8);
        String[] lines = DownloadsTest.read(track).split("\n");
        assertEquals(3, lines.length); // one header
        // -43.0 is written as -43.
        assertTrue(lines[2].contains(",-43,-22.8,60,"));
    }
}
