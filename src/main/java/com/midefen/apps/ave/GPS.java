/*
 * Binds GPSService with the current track passed as the "CurrentTrack" extra. Once connected, it
 * hands the service the listener given to the constructor. doUnbindService unbinds the service and
 * destroys it directly. MyGPSService stays null until the connection callback runs, so the status
 * checks fall back to LocationManager before that.
 */
package com.midefen.apps.ave;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;

public class GPS implements GPSService.GPSListener {

    private boolean mIsBound = false;
    GPSService MyGPSService = null;
    final Context context;
    private final GPSService.GPSListener listener;
    private final String track;
    private final ContextWrapper CW;

    GPS(GPSService.GPSListener l, Context context, String track) {
        this.context = context;
        listener = l;
        this.track = track;
        this.CW = new ContextWrapper(context);
    }

    /**
     * On connect, the service is taken from its LocalBinder, and the constructor's listener, not
     * this object, becomes its caller. A disconnect is reported as red through this class's own
     * updateColor.
     */
    private final ServiceConnection GPSServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            MyGPSService = ((GPSService.LocalBinder) binder).getService();
            MyGPSService.setCaller(listener);
        }

        public void onServiceDisconnected(ComponentName name) {
            updateColor(GPSService.GPSRed);
        }
    };

    @Override
    public void updateColor(Integer colint) {
    }

    void doBindService() {
        Intent gps = new Intent(context, GPSService.class);
        gps.putExtra("CurrentTrack", track);
        // mIsBound becomes true only when bindService accepts the request, so doUnbindService
        // never unbinds a failed bind.
        if (CW.bindService(gps, GPSServiceConnection, Context.BIND_AUTO_CREATE)) mIsBound = true;
        else updateColor(GPSService.GPSRed);
    }

    /**
     * Does nothing unless bound. After unbinding, it calls the service's onDestroy itself and
     * drops the reference, then reports no colour.
     */
    void doUnbindService() {
        if (mIsBound) {
            CW.unbindService(GPSServiceConnection);
            if (MyGPSService != null) {
                MyGPSService.onDestroy();
                MyGPSService = null;
            }
            mIsBound = false;
            updateColor(GPSService.GPSNone);
        }
    }

    boolean isGPSServiceOn() {
        // True only when the service is connected, its instance is created and its GPS listener
        // exists.
        return MyGPSService != null && MyGPSService.isInstanceCreated() && MyGPSService.locationListenerGPS != null;
    }

    boolean isGPSEnabled() {
        // Until the bound service is connected, the device's GPS state answers.
        return mIsBound && MyGPSService != null ? MyGPSService.isGPSDetected() : isDeviceGPSEnabled(context);
    }

    static boolean isDeviceGPSEnabled(Context cont) {
        LocationManager lm = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
        // Returns false when the system gives no LocationManager.
        return (lm != null) && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

}
