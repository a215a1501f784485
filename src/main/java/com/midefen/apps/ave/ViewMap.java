/*
 * Hosts a WebView that loads the bundled map.html page and connects it to Java in both directions.
 * onCreate reads a track path from the intent's data URI or a track or goto extra. Once the page
 * has loaded, it calls exactly one page function: show the track, go to the goto target, or
 * restore the saved center and zoom. Only in that last case does it show the open-track and GPS
 * buttons. The page calls back through MyJavaScriptInterface to store center and zoom in
 * preferences and to write marks or edited tracks to files.
 */
package com.midefen.apps.ave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.SearchOut;

import org.json.JSONObject;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class ViewMap extends Activity implements GPSService.GPSListener {
	/**
	 * Path of a track to display; hasTrack counts it as set only when it is longer than 10
	 * characters.
	 */
	String TrackFile = "";
	WebSettings ws;
	WebView myWebView;
	/**
	 * Target handed to the page's gpsgoto, used only when there is no track and it is longer than
	 * 10 characters.
	 */
	String GOTO = "";
	ImageButton buttong;
	/**
	 * Alpha for the overlay buttons on setImageAlpha's 0 to 255 scale, so 190 is about three
	 * quarters opaque.
	 */
	final Integer icontransparency = 190;
	GPS MyGPS = null;
	final SearchOut SearchOut = new SearchOut();
	SharedPreferences ave_preferences;
	File ornidir;
	boolean online;
	boolean showmyposition = true;

	@SuppressWarnings("deprecation")
	void wsDeprecated() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "AndroidFunction");
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			ws.setGeolocationDatabasePath(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
		}
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccessFromFileURLs(true);
		ws.setAllowUniversalAccessFromFileURLs(true);
	} // wsDeprecated

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ave_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (AveActivity.fs) setTheme(com.midefen.apps.xvf.R.style.MyTheme);
		// Only the text "false", in any letter case, turns this off; a null setting fails
		// equalsIgnoreCase and leaves it true.
		this.showmyposition = !"false".equalsIgnoreCase(AveActivity.SHOWMYPOSITION);
		ornidir = new File(ave_preferences.getString("ORNITO_DIR", Envirs.SD_DIR + "files"));
		setContentView(R.layout.viewmap);
		// When offline, the cache mode below is cache-only, so the page loads nothing from the
		// network.
		online = Downloads.isConnected(this, ave_preferences.getBoolean("wifionly", true));
		String TracksDir = ave_preferences.getString("TracksDir", "");
		Uri uri = getIntent().getData();
		// A URI with a scheme, such as a file opened from another app, wins; the extras are read
		// only when there is none.
		if (uri != null && uri.getScheme() != null) {
			this.TrackFile = SearchOut.getRealPathFromURI(getApplicationContext(), uri);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				this.TrackFile = extras.getString("track", "");
				this.GOTO = extras.getString("goto", "");
			}
		}
		myWebView = findViewById(R.id.webviewmap);
		if (myWebView != null) {
			ws = myWebView.getSettings();
			wsDeprecated();
			ws.setUserAgentString(ws.getUserAgentString() + " AveWebview");
			ws.setAllowFileAccess(true);
			ws.setAllowContentAccess(true);
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setCacheMode(online ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_CACHE_ONLY);
			// The page's functions exist only after it has loaded, so every javascript: call waits
			// for onPageFinished.
			myWebView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// onDestroy nulls myWebView, so a page load that finishes afterwards does
					// nothing.
					if (myWebView == null) return;
					if (showmyposition || !hasTrack()) {
						ws.setGeolocationEnabled(true);
						ws.setJavaScriptCanOpenWindowsAutomatically(true);
						myWebView.loadUrl("javascript:toggleGeoLocation()");
						myWebView.setWebChromeClient(new WebChromeClient() {
							public void onGeolocationPermissionsShowPrompt(String origin,
																		   GeolocationPermissions.Callback callback) {
								// Grants geolocation to any origin that asks; the false retain
								// flag means the grant is not remembered between prompts.
								callback.invoke(origin, true, false);
							}
						});
					}
					// Order of precedence: track first, then goto target, then the saved or
					// fallback map center.
					if (hasTrack()) {
						myWebView.loadUrl("javascript:loadtrackfile(" + JSONObject.quote(TrackFile) + ")");
					} else if (GOTO != null && GOTO.length() > 10) {
						myWebView.loadUrl("javascript:gpsgoto(" + JSONObject.quote(GOTO) + ")");
					} else { // init map
						// Builds three comma-separated numbers that become three JS arguments; for
						// example lat 10.5, lng 20.25 and zoom 14 give
						// setMapCenterZoom(10.5,20.25,14).
						String centerzoom =
								ave_preferences.getFloat("mapCenterLat", -22.95357f) + "," +
										ave_preferences.getFloat("mapCenterLng", -43.19796f) + "," +
										ave_preferences.getInt("mapZoom", 14);
						myWebView.loadUrl("javascript:setMapCenterZoom(" + centerzoom + ")");
						ImageButton opentrack = findViewById(R.id.opentrack);
						opentrack.setImageAlpha(icontransparency);
						opentrack.setVisibility(View.VISIBLE);
						opentrack.setOnClickListener(v -> {
							Intent fc = new Intent(getBaseContext(), FileChooser.class);
							fc.setAction(Intent.ACTION_GET_CONTENT);
							fc.putExtra("fullscreen", AveActivity.fs);
							fc.putExtra("basedir", TracksDir);
							fc.putExtra("noselect", true);
							// onActivityResult ignores this request code and looks only for a
							// "dir" extra in the result.
							startActivityForResult(fc, 3);
						});
						// GPS
						String CurrentTrackPath = (TracksDir + "/ave_" +
								DateFormat.format("yyMMdd_kkmmss", System.currentTimeMillis()) + ".csv");
						MyGPS = new GPS(ViewMap.this, getBaseContext(), CurrentTrackPath);
						if (MyGPS.isGPSEnabled()) {
							buttong = findViewById(R.id.button_gm);
							buttong.setImageAlpha(icontransparency);
							buttong.setVisibility(View.VISIBLE);
							// A long press toggles between binding and unbinding the GPS service;
							// if GPS was switched off meanwhile, the button turns red instead.
							buttong.setOnLongClickListener((but) -> {
								if (MyGPS.isGPSEnabled()) {
									if (!MyGPS.isGPSServiceOn()) {
										MyGPS.doBindService();
									} else {
										MyGPS.doUnbindService();
									}
								} else {
									updateColor(GPSService.GPSRed);
								}
								return true;
							});
						}
					}
				}
			});
			myWebView.loadUrl("file:///android_asset/map.html");
		}
	} // onCreate

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myWebView.loadUrl("javascript:getAllPlaces()"); // call js function
		}
		// Returning false leaves the key unconsumed, so Back still gets its default handling after
		// the page is asked for its places.
		return false;
	} // onKeyDown

	@Override
	public void onDestroy() {
		super.onDestroy();
		myWebView.loadUrl("javascript:getMapCenterZoom()");
		// Uses the same condition as onPageFinished, so geolocation is toggled back only where it
		// was toggled on.
		if (showmyposition || !hasTrack()) {
			if (ws != null) ws.setGeolocationEnabled(false); // stop
			if (myWebView != null) myWebView.loadUrl("javascript:toggleGeoLocation()");
		}
		if (MyGPS != null) MyGPS.doUnbindService();
		MyGPS = null;
		myWebView = null;
		finish();
	} // onDestroy

	@SuppressLint({"UseCheckJSInterfaceAnnotationV19", "MissingSuperCall"})
	public class MyJavaScriptInterface {
		@JavascriptInterface
		public void saveMapData(final String dataS) {
			// A displayed track must not overwrite the remembered map center and zoom.
			if (hasTrack()) return;
			if (dataS == null || dataS.isEmpty()) return;
			String[] res = dataS.split(",");
			// Expects "lat,lng,zoom" such as "10.5,20.25,14"; a zoom like "14.5" fails the
			// digits-only test and nothing is stored.
			if (!isFloat(res[0]) || !isFloat(res[1]) || !res[2].matches("^\\d+$")) return;
			SharedPreferences.Editor editor = ave_preferences.edit();
			editor.putFloat("mapCenterLat", Float.parseFloat(res[0]));
			editor.putFloat("mapCenterLng", Float.parseFloat(res[1]));
			editor.putInt("mapZoom", Integer.parseInt(res[2]));
			editor.apply();
		}

		@JavascriptInterface
		public void saveNewData(final String dataS, final String f, final String append,
								final String saveas, final String quit) {
			// The page calls in on its JavaBridge thread; toasts and dialogs need the UI thread.
			if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(() -> saveNewData(dataS, f, append, saveas, quit)); return; }
			// A null name means there is nothing to save, so the activity simply closes.
			if (f == null) finish();
			else {
				final boolean trackModif = f.endsWith("-NEW.csv");
				String save = append.equals("true") ? getResources().getString(R.string.addto) : getResources().getString(R.string.savas);
				// An empty name becomes a dated marks CSV under ornidir/MyTracks, a name starting
				// with "marks" goes into that folder, and any other name is used as given.
				String auxf = f.equals("") ? ornidir + "/MyTracks/marks_" + AveActivity.currdate() + ".csv" : f;
				if (f.startsWith("marks")) auxf = ornidir + "/MyTracks/" + f;
				final File file = new File(auxf);
				// Drops everything up to the last slash, so "dir//x.csv" becomes "x.csv" for the
				// messages.
				final String filename = auxf.replaceAll(".*/+", "");
				// A new file is written without asking; an existing one first needs confirmation,
				// with a title chosen by whether the name ends in "-NEW.csv".
				if (!file.exists()) {
					SearchOut.appendtofile(ViewMap.this, file, append.equals("true"), dataS,
							getResources().getString(R.string.errmk),
							getResources().getString(R.string.svmks, saveas, save, filename));
					if (quit.equals("true")) finish();
				} else {
					// Only the confirmed path strips one leading newline from the data before it
					// is written.
					final String auxm = dataS.replaceAll("^\n", "");
					AlertDialog done = new AlertDialog.Builder(ViewMap.this).setTitle(getResources().getString(trackModif ? R.string.trch : R.string.mkch))
							.setMessage(getResources().getString(R.string.savmod, filename))
							.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
								SearchOut.info(ViewMap.this, getResources().getString(R.string.modnotsav));
								if (quit.equals("true")) finish();
							})
							.setPositiveButton(android.R.string.ok, (dialog, which) -> {
								SearchOut.appendtofile(ViewMap.this, file, append.equals("true"), auxm,
										getResources().getString(R.string.errmk),
										getResources().getString(R.string.svmks, saveas, save, filename));
								if (quit.equals("true")) finish();
							}).create();
					done.show();
				}
			}
		} //saveNewData
	} // MyJavaScriptInterface

	public boolean hasTrack() {
		return (TrackFile != null && TrackFile.length() > 10);
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result with a "dir" extra is loaded into the page as a track file, whatever the
		// request code.
		if (data != null && data.hasExtra("dir"))
			myWebView.loadUrl("javascript:loadtrackfile(" + JSONObject.quote(data.getStringExtra("dir")) + ")");
	} // onActivityResult

	public boolean isFloat(String str) {
		try {
			// Accepts whatever Float.parseFloat accepts, including "NaN", "1e3" and values with
			// surrounding spaces.
			Float.parseFloat(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void updateColor(Integer colint) {
		// colint is a drawable resource id; the app theme is passed only on API 21 and up.
		buttong.setImageDrawable(ResourcesCompat.getDrawable(getResources(), colint,
				android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getApplicationContext().getTheme() : null));
	} // updateColor
}
