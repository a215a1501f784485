/*
 * Records GPS fixes into a CSV track file from a bound Android service that runs in the
 * foreground. onBind reads tuning values from preferences, takes the track path from the intent
 * and prepares the number formats. setCaller then stores the listener and calls loadGPS, which
 * writes the header if needed and registers a location listener. Each fix that passes the filters
 * is appended through SearchOut and reported as a status icon to the caller and the notification.
 * Because loadGPS needs context, df and CurrentTrack, the calls must run in the order onCreate,
 * onBind, then setCaller.
 */
package com.midefen.apps.ave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

public class GPSService extends Service {
	
	
    /**
     * onBind returns this binder, and its getService hands the service object to the bound client.
     */
    public final IBinder localBinder = new LocalBinder();
    /**
     * Set in onCreate and cleared in onDestroy; isInstanceCreated reports whether it is set.
     */
    GPSService instance = null;
    static String NOTIFICATION_CHANNEL_ID = "com.midefen.apps.ave";

    LocationManager lm;
    public LocationListener locationListenerGPS;

    /**
     * These drawable ids serve both as the status value sent to the caller and as the
     * notification's small icon.
     */
    final static int GPSYellow = R.drawable.ic_action_location_found_yellow;
    final static int GPSGreen = R.drawable.ic_action_location_found_green;
    final static int GPSNone = R.drawable.ic_action_location_found;
    final static int GPSRed = R.drawable.ic_action_location_found_red;
	
	/**
	 * 2*60*1000 = 120000 ms is the minimum time between updates passed to requestLocationUpdates;
	 * onBind may override it from preferences.
	 */
	int GPSUpdateTime = 2*60*1000; // period in milliseconds
	int GPSMinDistance = 10; // Global(m)	
    /**
     * In onLocationChanged, fixes whose accuracy radius in metres is larger than this are dropped.
     */
    int GPSMaxAccuracy = 100; // Global(m)
    
    File CurrentTrack = null;

    private GPSListener caller;
    
    final String TrackFileHeader = "time,longitude,latitude,altitude,speed,accuracy";
    
    DecimalFormat df;		// Formats the position details to 6 decimal places.
    DecimalFormat df2;		// Formats the speed details to 2 decimal places.

    String whenwhere = null;
    /**
     * changeColor returns early when asked for the value already stored here.
     */
    Integer lastColor = 0;
    /**
     * Counts written points for the notification text; it only grows on Android O and later.
     */
    int GPSCounter = 0;

    Context context;
    /**
     * Holds the last fix that passed the filters, used to judge the accuracy of the next one.
     */
    Location prevlocation;
    
    
    final com.midefen.apps.xvf.SearchOut SearchOut = new com.midefen.apps.xvf.SearchOut();
    
    
    private PowerManager.WakeLock wakeLock;
    NotificationCompat.Builder notbuilder;
    NotificationManager manager;
    VibrationEffect vibef;
    Vibrator vibrator;
    /**
     * Stays 0 until the first successful write, so the five-minute comparison in onLocationChanged
     * starts out false.
     */
    private long LastWrittenGPS;
        
    class LocalBinder extends Binder {
        GPSService getService() {
            return GPSService.this;
        }
    }
    
	public interface GPSListener {
		public void updateColor(Integer colint);
	}

	/**
	 * Must come after onBind, because loadGPS reads context, CurrentTrack and df, which onBind
	 * sets.
	 */
	public void setCaller(GPSListener caller) {
		this.caller = caller;
		loadGPS();
	}

	 public void changeColor(Integer colint) {
		 if(colint.equals(lastColor)) return;	// avoid double-call to procedure...
		 if(caller!=null) {
			 caller.updateColor(colint);
			 lastColor = colint;
			// manager and notbuilder exist only from Android O. GPSNone is never pushed to the
			// notification, so its icon keeps the last other state.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(!colint.equals(GPSNone))
					manager.notify(1, notbuilder.setSmallIcon(colint).build());
			}
		 } else {
			 // lastColor is left unchanged here, so the same color is not filtered out on a later
			 // call.
			 System.out.println("########### caller is null!!");
		 }
	 }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
    	context = getApplicationContext();
		SharedPreferences ave_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored integer preferences replace the defaults; a missing key keeps the current field
        // value.
        GPSUpdateTime =    ave_preferences.getInt("GPSUpdateTime", GPSUpdateTime);
    	GPSMinDistance =   ave_preferences.getInt("GPSMinDistance", GPSMinDistance);
        GPSMaxAccuracy =   ave_preferences.getInt("GPSMaxAccuracy", GPSMaxAccuracy);
        System.out.println("### GPS Options (ave_config.txt):\n###      GPSUpdateTime = "+GPSUpdateTime+", GPSMinDistance = "+GPSMinDistance+", GPSMaxAccuracy = "+GPSMaxAccuracy);

		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			final String cT = bundle.getString("CurrentTrack");
			if(cT!=null) CurrentTrack = new File(cT);
		}
    	// Without a track path the service shows a message, tears itself down and returns no
    	// binder, so the client gets no service.
    	if(CurrentTrack == null) {
    		SearchOut.info(getBaseContext(), "No Track?");
    		onDestroy();
    		return null;
    	}
        
		// fix the number of decimals
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// Fixing '.' as the separator keeps commas free for CSV columns in any locale; df turns
		// 12.3456789 into "12.345679".
		dfs.setDecimalSeparator('.');
		df = new DecimalFormat("###.######", dfs);	// used for position format
		df2 = new DecimalFormat("###.##", dfs);	// used for speed format
		return localBinder;
    }
    
    public boolean isInstanceCreated() { // Used for "If GPSService is running, then..." actions
        return instance != null;
    }
    
    public boolean isGPSDetected() {
    	// Gets the LocationManager lazily; context must already be set by onBind.
    	if(lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm!=null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            return false;
    	}
    }
    
    /**
     * A null time means now. Only the time of day is kept, with no date.
     */
    public static CharSequence getTime(Long time) {
		if(time==null) time = System.currentTimeMillis();
		return DateFormat.format("kk:mm:ss", new Date(time));
	}

    /**
     * Follows the header's column order. For example, lonlatalt "2.123456,41.5,300", speed 3.456
     * and accuracy 8 give "hh:mm:ss,2.123456,41.5,300,3.46,8".
     */
    public String getPointString(Long time, String lonlatalt, Float speed, Integer accuracy) {
		CharSequence dt = getTime(time);
		return (dt + "," + lonlatalt + "," + df2.format(speed) + "," + accuracy);
    }
    
	/**
	 * The icon turns green on success and red on failure; LastWrittenGPS moves forward only when
	 * the append succeeds.
	 */
	public void writeGPS(String point) {
		boolean allgood = SearchOut.appendtofile(context, CurrentTrack, true, point, "", "");
		changeColor(allgood?GPSGreen:GPSRed);
		if(allgood) LastWrittenGPS = System.currentTimeMillis();
	}
	
	/**
	 * A successful header write leaves the icon yellow until the first point is written.
	 */
	void writeFileHeader() {
		boolean allgood = SearchOut.appendtofile(context, CurrentTrack, true, TrackFileHeader, "", "");
		if(!allgood) changeColor(GPSRed);
	}
	
    public void loadGPS() {
        changeColor(GPSYellow);
    	
        // The header is written only for a missing or empty file, so resuming an existing track
        // does not repeat it.
        if(!CurrentTrack.exists() || CurrentTrack.length()==0) writeFileHeader();
        
    	if(lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListenerGPS = new LocationListener() {
            public void onLocationChanged(Location location){
				float speed = location.getSpeed();
				long time = location.getTime();
                int accuracy = (int)location.getAccuracy();
				String lon = df.format(location.getLongitude());
				String lat = df.format(location.getLatitude());
				int alt = (int)location.getAltitude();
                String lonlatalt = lon + "," + lat + "," + alt;
                // whenwhere is updated before filtering, but it is published to AveActivity only
                // for accepted fixes.
                whenwhere = getTime(time) + "," + lonlatalt;
                
				// Skip implausible speeds at low altitude and fixes that are too inaccurate
                if (speed > 60 && alt < 2000) return;
                if (accuracy > GPSMaxAccuracy) return;

                // Within 5 minutes of the last written point, skip fixes worse than the previous one
                if (prevlocation != null && System.currentTimeMillis() < LastWrittenGPS+5*60*1000) {
                	float distance = location.distanceTo(prevlocation);
                	if (accuracy > prevlocation.getAccuracy() + distance) return;
                }

                writeGPS(getPointString(time, lonlatalt, speed, accuracy));
 
                // vibrator, vibef and manager are only initialized on Android O and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                
                    GPSCounter++;
                    notbuilder.setContentText(GPSCounter+" marks, last: "+getTime(time)+", Alt(m): "+alt);
                    manager.notify(1, notbuilder.build());

                    // Buzzes twice for each written point, only while AveActivity is not
                    // recording.
                    if(!AveActivity.isRecording)
                    	vibrator.vibrate(vibef);
                }
                
				// Updated even when writeGPS failed, because only the filters decide which fixes
				// reach this line.
				prevlocation = location;
				// Publishes the latest accepted values through AveActivity's static fields.
				AveActivity.GPSAltitude_last = alt; 
				AveActivity.GPSAccuracy_last = accuracy;
				AveActivity.ww = whenwhere;
				
	    		AvePreferences.setPref(null, "Altitude: "+alt+"mts (±"+accuracy+")", "prefg");
            }
            public void onProviderDisabled(String provider){
                changeColor(GPSRed);
            }
            public void onProviderEnabled(String provider){
                changeColor(GPSYellow);	// paint must be YELLOW until something is written!
            }
            // Any status other than the two unavailable ones maps to green; both unavailable
            // states also clear whenwhere.
            public void onStatusChanged(String provider, int status, Bundle extras){
                int clr = GPSGreen;
                if     (status==LocationProvider.OUT_OF_SERVICE) {
                	clr = GPSNone;
                	whenwhere = null;
                }
                else if(status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    whenwhere = null;
                }
            	changeColor(clr);
            }
        };
		// Without AveActivity.GPSPerms no updates are requested, and the icon stays yellow.
		if(AveActivity.GPSPerms) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSUpdateTime, GPSMinDistance, locationListenerGPS);
    }

    public void unloadGPS() {
    	// The listener reference is cleared even when the permission flag stops removeUpdates from
    	// being called.
    	if(lm != null) if(locationListenerGPS != null) {
    		if(AveActivity.GPSPerms) lm.removeUpdates(locationListenerGPS);
    		locationListenerGPS = null;
    	}
        changeColor(GPSNone);
        whenwhere = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        	stopForeground(STOP_FOREGROUND_REMOVE);
    }
    
    @Override
    public void onCreate() {
    	// Prevents the CPU from going to sleep mode.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm!=null) {
        	// The timeout of 12*60*60*1000 = 43200000 ms releases the lock after 12 hours even if
        	// onDestroy never runs.
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ave:wakeLockTag");
        	wakeLock.acquire(12*60*60*1000L);
        }
    	
    	instance = this;
    	
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		String channelName = "AVE GPS Tracking";
    		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
    		chan.setLightColor(Color.BLUE);
    		chan.setSound(null,null);
    		chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    	    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	    // Wait 0 ms, vibrate 150 ms, pause 150 ms, vibrate 150 ms; -1 means no repeat.
    	    vibef = VibrationEffect.createWaveform(new long[]{0, 150, 150, 150},-1);
    	    
    		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		// Building the notification needs a NotificationManager, so the service stops here if
    		// none is available.
    		if (manager == null) throw new AssertionError();
    		manager.createNotificationChannel(chan);

    	    Intent notificationIntent = new Intent(this, AveActivity.class);
    	    PendingIntent pendingIntent =
    	            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    	    
    	    notbuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
    	    .setSilent(true)
    	    .setOngoing(true)
    	    .setSmallIcon(GPSYellow)
    	    .setContentTitle(channelName).setContentText("Initializing...")
    	    .setContentIntent(pendingIntent)
    	    .setCategory(NotificationCompat.CATEGORY_SERVICE)
    	    ;
    	    
    	    // From TIRAMISU on, the location foreground-service type is passed explicitly.
    	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    	    	startForeground(1, notbuilder.build());
    	    } else {
    	    	startForeground(1, notbuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    	    }
    	}
    }

    @Override
    public void onDestroy() {
        // onBind also calls this directly when no track is given; unloadGPS tolerates a null lm
        // and listener.
        super.onDestroy();
        unloadGPS();
        instance = null;

        // Release the lock to allow the device to go to sleep.
        if (wakeLock!=null && wakeLock.isHeld())
        	wakeLock.release();
    }

}
