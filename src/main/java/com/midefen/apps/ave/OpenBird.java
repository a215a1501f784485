/*
 * Shows one species' page: names, family, lists, status and observation text, a tappable map
 * viewer, photo thumbnails and song playback through the MusicService shared with AveActivity.
 * onCreate reads the intent extras, writes the text, then runs prepareMusic, prepareMap,
 * prepareImages, setThumbs, loadtrack and setVolume in that order. The static allcleannames
 * (comma-separated alternative names) drives getdir, which finds this species' folder under each
 * songs, maps, thumbs and info root. While a song plays, a main-looper runnable moves the progress
 * bar every 500 ms until stop, onPause or onDestroy removes it. Options dialogs start Downloads
 * tasks or the web task, and the overridden prepare and info methods serve the Downloads callback
 * interfaces.
 */
package com.midefen.apps.ave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.MyAsyncTask;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.Share;
import com.midefen.apps.xvf.Thumbs;
import com.midefen.apps.xvf.TouchImageView;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenBird extends Activity
implements Downloads.OnSongsDownloaded, Downloads.OnMapsDownloaded, Downloads.OnThumbsDownloaded, Downloads.OnInfoDownloaded
{
	/**
	 * Registered in onCreate and unregistered in onDestroy; lets another component of this app
	 * stop playback on this page.
	 */
	private MyBroadcastReceiver myBroadcastReceiver;
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			String action = intent.getAction();

			// Only the "OpenBird-stop" action has an effect. The receiver is registered as not
			// exported, so broadcasts from other apps are not delivered to it.
			if (action != null && "OpenBird-stop".equals(action))
				stop();
		}
	}

	private Resources resources;
	PowerManager powerManager;
	Context context;
	/**
	 * Copied once when the class is initialized; being static final, it keeps that reference, so
	 * every use below checks it for null.
	 */
	static final MusicService MyMusicService = AveActivity.MyMusicService;

	/**
	 * -1 means no map shown yet; imgclick increments before indexing, so its first call shows
	 * maps[0].
	 */
	private int currentmap = -1;
	private File[] maps;
	/**
	 * Static so the static loadfiles and haysongs can fill and test them; loadfiles sets an empty
	 * array rather than leaving null when the folder is missing.
	 */
	public static File[] songfiles;
	public static int currentsong;
	private TextView birddata;
	String family = "";
	String cname = "";
	String ppname = "";
	String pname = "";
	String iname = "";
	String lsts = "";
	String currlist;
	String whenwhere;
	String gpsname;
	LinearLayout mediabuttons;
	ImageButton pl;
	TextView songinfo;
	TextView down;
	Toast songNameToast;
	ProgressBar timebar;
	/**
	 * Static because the static nested web task cannot reach instance fields; plwt is its default
	 * progress text.
	 */
	static int dur;
	static String plwt;
	/**
	 * Set by openwebdialog from the wiki codes map and read by web.doInBackground; onCreate and
	 * onDestroy clear both so one species' values don't reach another page.
	 */
	static String refwiki;
	static String ppnamewiki;
	boolean classisbird;
	/**
	 * Comma-separated folder names; the first entry becomes ppname, and onCreate appends cname and
	 * iname as fallbacks tried by getdir and prepareImages.
	 */
	static String allcleannames=""; 
	/**
	 * Passed to setResult: 0 by default, 2 after the species is added to a list, incremented when
	 * the family-members option closes the page.
	 */
	Integer result = 0;

	ArrayList<String> imgfiles = new ArrayList<>();
	final SearchOut SearchOut = new SearchOut();
	/**
	 * True after stop(); onActivityResult restarts the progress runnable only when this is false.
	 */
	static boolean isStopped;
	Boolean mypic = false;
	Boolean inbr = true;
	/**
	 * Time playback was stopped because the screen went off; 0 means playback should not resume in
	 * onResume.
	 */
	static long ScreenOffMS = 0;
	AudioManager mAudioManager;
	/**
	 * -1 means no saved volume; setVolume uses it to alternate between maximizing and restoring.
	 */
	int originalVolume = -1;

	static Handler mHandler = new Handler(Looper.getMainLooper());
	Button mpics;
	static Runnable mHandlerTask;

// MAPS display in bird page
// MAPS display in bird page
// MAPS display in bird page
	private TouchImageView map;

	/**
	 * Acts only while the map view reports CLICK mode, so taps during zoom or drag don't change
	 * maps. With three maps, successive taps show indexes 0, 1, 2, 0.
	 */
	public void imgclick() {	//cycles through the maps while fitted to screen
		if (map == null  ||  map.getMode() != TouchImageView.CLICK) return;
		currentmap++;
		if (currentmap == maps.length) 
			currentmap = 0;
		Bitmap myBitmap = BitmapFactory.decodeFile(maps[currentmap].getAbsolutePath());
		map.setImageBitmap(myBitmap);
		map.fitScreen();
	}
//

// THUMBS display in bird page
// THUMBS display in bird page
// THUMBS display in bird page

	private void loadpicswiki() {
		// Entries are appended after any own photos, newest name first; prepareImages counts them
		// as the growth of the list after this call.
		File dir = getdir(AveActivity.THUMBS_DIR);
		if (dir != null) {
			File[] list = dir.listFiles();
			if (list != null) {
				Arrays.sort(list, Collections.reverseOrder());
				for (File f : list)
					imgfiles.add(f.getPath());
			}
		}
	}
//

	private void loadpics(String bird) {	//reads the bird's index file, or greps the photo dir when there is none
		File birdphotofile = new File(Envirs.PHOTO_BIRDS_DIR, bird);
		if (!birdphotofile.isFile()	//seems we need to grep
				&& (imgfiles  ==  null || imgfiles.size() == 0)) {	//...and we don't have files/pics
			imgfiles = SearchOut.grep(context,
					"/"+bird+"[/_]",	//added '_' to deal with ssp: superciliaris_chiriquensis == superciliaris
					Envirs.PHOTO_DIR.getAbsolutePath());
			return;
		}
		BufferedReader br = null;

		boolean opened;
		// Captures the href target after "../" up to a space or quote, on lines that also mention
		// src, thumb, the bird name and jpg; href="../p/x/Abc.jpg" yields "p/x/Abc.jpg", a
		// relative path that setThumbs later prefixes with PHOTO_DIR.
		Pattern pat = Pattern.compile("href=[\"']*\\.\\./([^ \"']*).*src.*thumb.*"+bird+".*jpg");

		try {
			opened = true;
			FileInputStream fis = new FileInputStream(birdphotofile);
			br = new BufferedReader(new InputStreamReader(fis));
			String line;
			try {
				// The limit counts entries already in the list, so a second call for a lowercase
				// name cannot push it past MaxThumbsToDisplay.
				while ((line = br.readLine()) != null  && imgfiles.size()<Envirs.MaxThumbsToDisplay) {
					Matcher matcher = pat.matcher(line);
					if (matcher.find())
						imgfiles.add(matcher.group(1));
				}
			} catch (IOException altex) {
				altex.printStackTrace();
			}
		} catch (FileNotFoundException ex) {
			opened = false;
			ex.printStackTrace();
		}

		// The reader exists only when the stream opened, so closing is skipped after
		// FileNotFoundException.
		if (opened)
			try { br.close(); }
			catch (IOException |NullPointerException ex) {ex.printStackTrace();}
	}

	/**
	 * Request code 1: onActivityResult restarts the progress updates and reloads the image list
	 * when Thumbs returns 9.
	 */
	public void showpics() {	//MAIN thumbs functon
		if (imgfiles == null  ||  imgfiles.size() == 0) return;
		try {
			Intent intent = new Intent(OpenBird.this, Thumbs.class);
			intent.putExtra("showActionBar", false);
			intent.putExtra("files", imgfiles);
			intent.putExtra("createthumbs", false);
			startActivityForResult(intent, 1);
		}
		catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}
//

//TOUCH BUTTONS
//TOUCH BUTTONS
//TOUCH BUTTONS
	public void click(View view) {
		// Bound only to the play, previous and next buttons; play toggles, the other two move one
		// song with wraparound and then restart playback.
		int id = view.getId();

		if (id == R.id.play)
			synchronized (this) {
				if (MyMusicService == null) return;
				if (MyMusicService.isPlaying())
					stop();
				else
					play();
				return;
			}

		if (id == R.id.prev) {
			currentsong--;
			// With three songs, previous from index 0 gives -1, which wraps to 2; next from 2
			// wraps to 0.
			if (currentsong == -1)
				currentsong = songfiles.length-1;
		}
		else
		if (id == R.id.next) {
			currentsong++;
			if (currentsong == songfiles.length)
				currentsong = 0;
		}
		// The old song is stopped and the bar reset before the new file is loaded, so the bar
		// never shows the previous song's position.
		if (MyMusicService != null) stop();
		timebar.setProgress(0);
		loadtrack();
		play();
	}
//

	private void loadtrack() {
		// Stops playback first, then loads songfiles[currentsong] into the service and refreshes
		// the song info line; with no songs only the stop happens.
		if (MyMusicService == null) return;
		synchronized (this) {
			stop();
			if (haysongs()) {
				MyMusicService.loadsong(context, songfiles[currentsong].getAbsolutePath());
				songinfo();
			}
		}
	}

	void stop() {
		// Also hides the bar, restores the play icon and removes the pending progress runnable, so
		// no update runs after playback stops.
		isStopped = true;
		timebar.setVisibility(View.INVISIBLE);
		pl.setImageResource(android.R.drawable.ic_media_play);
		if (MyMusicService != null) MyMusicService.stop();
		mHandler.removeCallbacks(mHandlerTask);
	}

	/**
	 * Expects loadtrack to have loaded the current file, because the bar's maximum comes from the
	 * service's duration and progress from its current position in the same units.
	 */
	private void play() {
		if (MyMusicService != null) {
			Register.setSoundThroughSpeakers(mAudioManager);
			infoSongName(songfiles[currentsong].getAbsolutePath());
			isStopped = false;
			dur = MyMusicService.getDurationInt();
			timebar.setProgress(0);
			timebar.setMax(dur);
			timebar.setVisibility(View.VISIBLE);
			pl.setImageResource(R.drawable.ic_media_stop);
			MyMusicService.play();
			// Starts the self-reposting progress loop built in prepareMusic.
			runOnUiThread(mHandlerTask);
		} else {
			SearchOut.info(getBaseContext(), "Unable to play! Why MyMusicService is NULL???");
		}
	}

	/**
	 * Moves the current song to position 1 by renaming files, after a confirmation dialog, then
	 * loads and plays it.
	 */
	private void songTo1() {
		new AlertDialog.Builder(OpenBird.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getstring(R.string.Makefirst))
			.setMessage(getstring(R.string.Areyousure))
			.setPositiveButton(getstring(R.string.Yes), (dialog1, which) -> {
				// Splits a name into a non-digit prefix, the first run of two or more digits and
				// the rest: "01_abc.mp3" gives "", "01", "_abc.mp3".
				Pattern pat = Pattern.compile("(\\D*)(\\d\\d+)(.*)");
				// Seconds since the epoch, inserted into a new name when the target already
				// exists.
				int date = (int) (new Date().getTime()/1000);
				boolean nameok = true;
				File nfile;
				File songfilesdir = getdir(AveActivity.SONGS_DIR);

				//check if songfiles[] names are ok ("[-a-z]*01.mp3")
				for (int x=0; x<songfiles.length; x++) {
					Matcher mat = pat.matcher(songfiles[x].getName()); //2 digits
					if (!mat.matches())
						nameok = false;
				}

				// If any name lacks a two-digit number, every file is prefixed with its two-digit
				// 1-based position, as in "03_" plus the old name, so the renumbering below has
				// digits to replace.
				if (!nameok)
					for (int x = 1; x<=songfiles.length; x++) {
						String co = "00"+x;
						co = co.substring(co.length()-2);
						nfile = new File(songfilesdir, co+"_"+songfiles[x-1].getName());
						if (nfile.exists())
							nfile = new File(songfilesdir, co + date + "_" + songfiles[x-1].getName());
						songfiles[x-1].renameTo(nfile);
						songfiles[x-1] = nfile;
					}

				// The current song is parked under "aux" so its number is free before the earlier
				// songs move up.
				File aux = new File(AveActivity.SONGS_DIR, "aux");
				String nomecurrent = songfiles[currentsong].getName();
				songfiles[currentsong].renameTo(aux);

				// Walks downward so each file moves into a slot already freed. With names 01_a,
				// 02_b, 03_c and currentsong 2: c goes to aux, b becomes 03_b, a becomes 02_a,
				// then aux becomes 01_c.
				for (int x=currentsong+1; x>1; x--) {
					Matcher mat = pat.matcher(songfiles[x-2].getName());
					mat.find();
					String co = "00"+x;
					co = co.substring(co.length()-2);
					String nfilename = mat.group(1)+co+mat.group(3);
					nfile = new File(songfilesdir, nfilename);
					if (!nfilename.equals(songfiles[x-2].getName())) { //para song files que nao tenham 2 digitos
						if (nfile.exists())
							nfile = new File(songfilesdir, mat.group(1) + co + date + mat.group(3));
						songfiles[x - 2].renameTo(nfile);
					}
					songfiles[x-1] = nfile;	//compativel com nao tenham 2 digitos
				}
				Matcher mat = pat.matcher(nomecurrent);
				mat.find();
				nfile = new File(songfilesdir, mat.group(1)+"01"+mat.group(3));
				if (nfile.exists())
					nfile = new File(songfilesdir, mat.group(1) + "01" + date + mat.group(3));
				aux.renameTo(nfile);
				songfiles[0] = nfile;
				currentsong = 0;
				loadtrack();
				play();
			})
			.setNegativeButton(getstring(R.string.Cancel), null)
			.show();
	}

	/**
	 * Deletes the current file after confirmation, leaves a DELETED_ marker beside it, reloads the
	 * list and plays whatever now sits at the same index.
	 */
	private void songDelete() {
		new AlertDialog.Builder(OpenBird.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getstring(R.string.Deletesong))
			.setMessage(getstring(R.string.Areyousure))
			.setPositiveButton("YES", (dialog1, which) -> {
				try {
					if (songfiles[currentsong].delete()) {
						//para evitar que seja
						//baixada novamente:
						(new File(songfiles[currentsong].getParent(), "DELETED_" + songfiles[currentsong].getName())).createNewFile();
						stop();
						// loadfiles skips names starting with DELETED, so the marker never appears
						// as a song.
						prepareMusic();
						if (haysongs()) {
							// Deleting the last of three songs leaves two with currentsong 2,
							// equal to the length, so playback restarts from index 0.
							if (currentsong == songfiles.length)
								currentsong = 0;
							loadtrack();
							play();
						}
					}
				} catch (Exception ex) { ex.printStackTrace(); }
			})
			.setNegativeButton("CANCEL", null)
			.show();
	}

	private void songShare() {
		//get current package name parameter:
		ComponentName cn = getIntent().getComponent();
		if (cn != null)
			Share.sharefile(this, cn.getPackageName(), songfiles[currentsong].getAbsolutePath());
	}


	@Override
	public void songinfo() {
		if (MyMusicService == null) return;
		// Example: a 12-second second song of five shows "12s  2/5".
		String msg = MyMusicService.getDuration() + "s  " + (currentsong + 1) + "/" + songfiles.length;
		songinfo.setText(msg);
	}
	private void infoSongName(String song) {
		// Keeps only the file name, drops the extension and a lowercase prefix ending in "_":
		// "/x/abc-def_Red Bird.mp3" becomes "Red Bird".
		String msg = "Playing:\n"+song
			.replaceAll(".*/", "")
			.replaceAll(".mp3$|.m4a|.wav$", "")
			.replaceAll("^[-a-z]*_", "");
		// The previous toast is cancelled so fast song changes don't queue names.
		if (songNameToast != null)
			songNameToast.cancel();
		songNameToast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
		songNameToast.show();
	}

	private void songID3() {
		String path = songfiles[currentsong].getAbsolutePath();
		String id3info = MyMusicService.getInfo(path);
		if (id3info.equals("")) {
			Toast.makeText(this, R.string.noinfo, Toast.LENGTH_SHORT).show();
			return;
		}

		// Turns the metadata into lines: a "; GPS:" label is removed, ";" and " // " become line
		// breaks, and each "(" starts a new line; "Place ; Date" becomes "Place" and "Date".
		id3info = id3info
			.replaceAll("; *GPS: *", "")
			.replaceAll(" *; *","\n")
			.replaceAll(" *// +","\n")
			.replaceAll("\\(", "\n(");
		id3info = "Song "+path.replaceAll(".*/", "")
			.replaceAll(".mp3", "")
			.replaceAll("^[-a-z]*_", "")+" info:\n\n"+id3info;

		AlertDialog dial = new AlertDialog.Builder(OpenBird.this)
			.setIcon(android.R.drawable.ic_menu_info_details)
			.setTitle(cname)
			.setMessage(id3info+"\n")
			.show();
		((TextView) dial.findViewById(android.R.id.message)).setTextSize(16);
	}

	static boolean haysongs() {
		return songfiles != null  && songfiles.length > 0;
	}

	/**
	 * Alternates: the first call saves the music volume and sets it to maximum, the next restores
	 * the saved value. The saved value stays set afterwards; onDestroy resets it to -1.
	 */
	void setVolume() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (mAudioManager != null)
			if (originalVolume == -1) {
				originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			} else
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	}

	public static boolean loadfiles() {
		// Returns true when at least one song file is listed; the list is sorted by path, which
		// orders numbered names such as 01_, 02_.
		File songfilesdir = getdir(AveActivity.SONGS_DIR);
		if (songfilesdir == null || !songfilesdir.isDirectory()) {
			songfiles = new File[0]; // no songs, and none of the previous page's
			return false;
		}

		songfiles = songfilesdir.listFiles((dir, name) -> !name.startsWith("DELETED"));
		if (songfiles != null && songfiles.length > 1) Arrays.sort(songfiles);
		return haysongs();
	}

	@Override
	public void prepareMusic() {
		// The media buttons are shown only when loadfiles found songs.
		mediabuttons.setVisibility(loadfiles() ? View.VISIBLE : View.GONE);
		if (songfiles.length > 0)
			mHandlerTask = new Runnable() {
				@Override
				public void run() {
					if (MyMusicService != null && MyMusicService.isPlaying()) {
						int mCurrentPosition = MyMusicService.getCurrentPosition();
						timebar.setProgress(mCurrentPosition);
					}
					mHandler.postDelayed(this, 500);
				}
			};

		// A single song is loaded at once; with more songs onCreate's loadtrack loads the current
		// one.
		if (songfiles.length == 1) loadtrack();
	}

	@Override
	public void prepareMap() {
		// Newest names first after the reverse sort; nothing changes when the folder is missing or
		// empty.
		File mapsdir = getdir(AveActivity.MAPS_DIR);
		if (mapsdir == null || !mapsdir.isDirectory()) return;
		maps = mapsdir.listFiles();
		if (maps == null || maps.length <= 0) return;
		Arrays.sort(maps, Collections.reverseOrder());

		// Puts the view in CLICK mode so that imgclick does not return early.
		map.setClicked();
		currentmap = -1; // the first of the sorted maps is shown, also after new maps arrive
		imgclick();
	}

	@Override
	public void prepareImages () {
		imgfiles.clear();
		String msg = "";

		if (Envirs.PHOTO_DIR.isDirectory()
				&& (AveActivity.NOTMINECOLOR.equals("FFFFFF") || mypic)) {
			for (String alter: allcleannames.split(",")) {
				if (alter != null
						&& !alter.equals("")
						&& imgfiles.size() == 0) {
					loadpics(alter);
					//nothing found: try the lowercase name as well
					if (imgfiles.size() == 0
							&& Character.isUpperCase(alter.codePointAt(0)))
						loadpics(alter.toLowerCase(Locale.US));
				}
			}
		}
		int mp = imgfiles.size();
		if (mp == 1) msg = mp+" pic";
		if (mp >  1) msg = mp+" pics";
		loadpicswiki();
		int wp = imgfiles.size() - mp;
		// The else belongs to the inner if. Example: 2 own photos and 3 thumbnails give "2 pics"
		// then "3 thm" plus "s" on the next line; 1 thumbnail alone gives "1 thm".
		if (wp > 0) if (msg.length() > 0) msg += "\n"+wp+" thm"; else msg = wp+" thm";
		if (wp > 1) msg += "s";
		if (imgfiles.size() == 0) {
			mpics.setVisibility(View.GONE);
		} else {
			mpics.setVisibility(View.VISIBLE);
			mpics.setText(msg);
		}
	}

	/**
	 * Portrait only. Shows up to three entries taken from the end of imgfiles, which prepareImages
	 * fills with thumbnail-folder files last; the thumbnail row and separator are hidden when the
	 * list is empty.
	 */
	void setThumbs() {
		LinearLayout thumbs = findViewById(R.id.thumbs);
		if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if (imgfiles == null || imgfiles.size() == 0) {
				thumbs.setVisibility(View.GONE);
				findViewById(R.id.thumbssep).setVisibility(View.GONE);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.weight = 1;
				for (int i = 1; i <= Math.min(3, imgfiles.size()); i++) {
					String file = imgfiles.get(imgfiles.size() - i);
					if (!file.startsWith("/")) file = AveActivity.PHOTO_DIR + "/" + file;
					ImageView iv = new ImageView(this);
					iv.setImageBitmap(BitmapFactory.decodeFile(file));
					iv.setLayoutParams(params);
					thumbs.addView(iv);
				}
			}
		}
	}
//

// INFO display in bird page
// INFO display in bird page
// INFO display in bird page

	SpannableStringBuilder buildinfostring(String encoding) {
		// Reads info.txt from the species' info folder in the given encoding and returns styled
		// text: the first line green, short headings yellow, runs of blank lines folded into one.
		SpannableStringBuilder text = new SpannableStringBuilder();
		try {
			FileInputStream fis = new FileInputStream(new File(getdir(AveActivity.INFO_DIR), "info.txt"));
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
				String line;
				String preline = "";
				boolean lastLineWasEmpty = false;
				//1st line is always the ref file:
				if ((line = br.readLine()) != null) {
					text
						.append(line)
						.append("\n");
					text.setSpan(
						new ForegroundColorSpan(0xFF66FF99),
						0,
						text.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				while ((line = br.readLine()) != null) {
					if (line.length() == 0) {
						// A held line followed by a blank line is a heading and is colored yellow;
						// the span covers the line and its newline.
						if (preline.length() > 0) {
							text
								.append(preline)
								.append("\n");
							text.setSpan(
								new ForegroundColorSpan(0xFFE2E23C),
								text.length()-preline.length()-1,
								text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							preline = "";
						}
						if (!lastLineWasEmpty)
							text.append("\n");
						lastLineWasEmpty = true;
					} else {
						// The regex matches lines ending in a non-letter followed only by
						// whitespace, so a heading must come after a blank line, end in a letter
						// and be under 40 characters: "Diet" qualifies, "Diet:" does not.
						if (lastLineWasEmpty
								&& !line.matches(".*[^a-zA-Z][\\s\\t]*$")
								&& line.length() < 40)
							preline = line;
						else {
							// A held line followed by text was not a heading and is written plain
							// before the current line.
							if (preline.length() > 0)
								text.append(preline).append("\n");
							text.append(line).append("\n");
							preline = "";
						}
						lastLineWasEmpty = false;
					}
				}
				// A line still held at the end of the file is printed as plain text.
				if (preline.length() > 0) text.append(preline).append("\n");
				br.close();
			} finally { fis.close(); }
		} catch (IOException ignored) {
			// On any read failure the dialog shows this message with the folder path instead of
			// the file's text.
			text.append("ERROR opening info file in\n")
				.append(String.valueOf(getdir(AveActivity.INFO_DIR)));
		}
		return text;
	}

	void moreinfo() {
		SpannableStringBuilder text = buildinfostring(Envirs.MyEncoding);
		// U+FFFD marks bytes the decoder could not map, so the file is read again as Latin-1.
		if (text.toString().contains("\uFFFD")) //encoding failed?
			text = buildinfostring("Latin1");

		AlertDialog dial = new AlertDialog.Builder(OpenBird.this)
			.setIcon(android.R.drawable.ic_menu_info_details)
			.setTitle(cname)
			.setMessage(text)
			.show();
		((TextView) dial.findViewById(android.R.id.message)).setTextSize(16);
	}

	private String getstring(int res) {
		return resources.getString(res);
	}
//

	private void openwebdialog() {
		ArrayList<String> lst = new ArrayList<>();	//list of options
		String[] lp;

		// The asset codes are loaded at most once per process while the load succeeds; after a
		// failure the map stays null and the load is tried again next time.
		if (AveActivity.wikihashmap == null
				&& useLocalWikiCodes)
			AveActivity.wikihashmap = loadLocalWikiCodes();
		if (AveActivity.wikihashmap != null) {
			String value = AveActivity.wikihashmap.get(ppname);
			if (value != null && value.length() > 0) {
				// A value "ref;name" sets refwiki to "ref" and ppnamewiki to "name"; a value with
				// no second part uses the cleaned ppname.
				lp = value.split(";");
				refwiki = lp[0];
				ppnamewiki = (lp.length == 2 && lp[1] != null) ?
					(lp[1]) :
					(Downloads.cleanNameWiki(ppname));
			}
		}

		String ccname = cname.replaceAll(" ", "_");

		if (mypic) lst.add(getstring(R.string.Pics));
		if (inbr) lst.add(getstring(R.string.BirdWikiaves));
		lst.add(getstring(R.string.BirdXenocanto));
		lst.add(getstring(R.string.Getsongs));
		if (inbr) lst.add(getstring(R.string.Getthumbs));
		lst.add(getstring(R.string.Getmaps));
		if (inbr) lst.add(getstring(R.string.Getinfo));

		String[] options = lst.toArray(new String[0]);

		ListAdapter itemlist = new ArrayAdapter<>(getBaseContext(),
			com.midefen.apps.xvf.R.layout.optionsdialogitem,
			options);

		final Dialog dial = new Dialog(this);

		// Items are told apart by comparing their displayed text with the same resource strings
		// used to build the list.
		AdapterView.OnItemClickListener listener = (parent1, item, position, id) -> {
			String opt = (String) ((TextView) item).getText();
			dial.dismiss();
			String brd;

			if (opt.equals(getstring(R.string.Pics))) {
				new web(OpenBird.this, AveActivity.FLFO + "birdindexframes/" + ppname).execute();

			} else if (opt.equals(getstring(R.string.BirdWikiaves))) {
				new web(OpenBird.this, ccname, ppname).execute();

			} else if (opt.equals(getstring(R.string.BirdXenocanto))) {
				brd = cname.replaceAll(" ", "-");
				final String key = cname.replaceAll(" ", "+");
				String page = AveActivity.XENO + brd;
				HashMap<String, String> tr = Downloads.loadXenoEquivalence();
				// Equivalence keys use "+" for spaces; a match replaces the species page with an
				// explore query.
				if (tr.containsKey(key))
					page = AveActivity.XENO + "../explore?query=" + tr.get(key);
				new web(OpenBird.this, page, cname, iname).execute();

			} else if (opt.equals(getstring(R.string.Getsongs))) {
				new Downloads.DownloadSongs(
					OpenBird.this,
					ccname,
					ppname,
					iname).execute();

			} else if (opt.equals(getstring(R.string.Getthumbs))) {
				new Downloads.DownloadThumbs(
					OpenBird.this,
					ccname, ppname).execute();

			} else if (opt.equals(getstring(R.string.Getmaps))) {
				new Downloads.DownloadMaps(
					OpenBird.this, inbr,
					ccname,
					ppname).execute();

			} else if (opt.equals(getstring(R.string.Getinfo))) {
				new Downloads.DownloadInfo(OpenBird.this,
					ccname,
					ppname).execute();
			}

		};

		SearchOut.optionsDialog(dial, "Web...", android.R.drawable.ic_menu_mapmode, itemlist, listener, false);
	}

	@Override
	public void openOptionsMenu() {
		ArrayList<String> lst = new ArrayList<>();	//list of options

		// The wifionly preference, default true, is passed to Downloads.isConnected.
		if (classisbird
			&& Downloads.isConnected(this, AveActivity.ave_preferences.getBoolean("wifionly", true)))
			lst.add(getstring(R.string.Web));
		if (result == 0
			&& !currlist.equals("BR")
			&& !(", "+lsts+", ").contains(", "+currlist+",")) //species already added!
			lst.add(getstring(R.string.Addtolist)+" "+currlist);
		lst.add(getstring(R.string.Familymembers));
		lst.add(getstring(R.string.Speciesinfo));
		lst.add(getstring(R.string.OpenSpeciesSongDir));
		// Song actions are offered only while a song plays; Make first is omitted for the song
		// already first.
		if (MyMusicService != null  &&  MyMusicService.isPlaying()) {
			if (currentsong > 0) lst.add(getstring(R.string.Makefirst));
			lst.add(getstring(R.string.Songinfo));
			lst.add(getstring(R.string.Deletesong));
			lst.add(getstring(R.string.Sharesong));
		}

		String[] options = lst.toArray(new String[0]);

		ListAdapter itemlist = new ArrayAdapter<>(getBaseContext(),
			com.midefen.apps.xvf.R.layout.optionsdialogitem,
			options);

		final Dialog dial = new Dialog(this);

		AdapterView.OnItemClickListener listener = (parent1, item, position, id) -> {
			String opt = (String) ((TextView) item).getText();
			dial.dismiss();

			if (opt.equals(getstring(R.string.Web))) {
				openwebdialog();

			} else if (opt.startsWith(getstring(R.string.Addtolist))) {
				// Appends "firstname;list" to the user lists file; the result 2 tells the caller
				// the species was added.
				if (SearchOut.appendtofile(context, AveActivity.USERLISTS, true, pname.split(",")[0] + ";" + currlist, "ERROR adding species!\n\nCheck permissions.", gpsname + "\nadded to " + currlist + " list.")) {
					result = 2;
					setResult(result);
				}

			} else if (opt.equals(getstring(R.string.Familymembers))) {
				//family members
				result = result+1;
				// onDestroy runs here to restore the volume, release the receiver and pass result
				// to setResult before finish.
				onDestroy();
				finish();
			} else if (opt.equals(getstring(R.string.Speciesinfo))) {
				moreinfo();
			} else if (opt.equals(getstring(R.string.Makefirst))) {
				songTo1();
			} else if (opt.equals(getstring(R.string.Songinfo))) {
				songID3();
			} else if (opt.equals(getstring(R.string.Deletesong))) {
				songDelete();
			} else if (opt.equals(getstring(R.string.Sharesong))) {
				songShare();
			} else if (opt.equals(getstring(R.string.OpenSpeciesSongDir))) {
				Intent fc = new Intent(context, FileChooser.class);
				fc.putExtra("basedir", getdir(AveActivity.SONGS_DIR).getAbsolutePath());
				fc.putExtra("noselect", true);
				fc.putExtra("fullscreen", AveActivity.fs);
				startActivity(fc);
			}
		};

		SearchOut.optionsDialog(dial, cname, android.R.drawable.ic_dialog_info, itemlist, listener, false);
	}
//

	static final Boolean useLocalWikiCodes = true;
	/**
	 * Each "key;value" line is split at the first ";" only, so the value may keep further ";"
	 * parts for openwebdialog. A line without ";" makes the whole map null.
	 */
	public HashMap<String, String> loadLocalWikiCodes() {
		HashMap<String, String> wikihashmap = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					getAssets().open("wikicodes.txt"),
					Envirs.MyEncoding));
			String s;
			while ((s = br.readLine()) != null) {
				final String[] lp = s.split(";", 2);
				wikihashmap.put(lp[0], lp[1]);
			}
			br.close();
		} catch (IOException |ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			wikihashmap = null;
		}
		return wikihashmap;
	}


	public void MyOpenOptionsMenu() {
		openOptionsMenu();
	}

	/**
	 * Colors the last txt.length() characters, which are the text just appended.
	 */
	void coltext(String txt, String col) {	//appends (colored) text to the current TextView
		birddata.append(txt);
		SearchOut.coltext(birddata, txt.length(), col);
	}

	/**
	 * Returns the first existing folder under basedir named by an entry of allcleannames; when
	 * none exists, creates one for the first name. Returns null when that path exists as a plain
	 * file or creation fails.
	 */
	public static File getdir(File basedir) {
		File dir = null;
		File dirf = null;
		for (String e: allcleannames.split(",")) {
			dir = new File(basedir, e);
			if (dir.exists()  &&  dir.isDirectory()) {
				dirf = dir;
				break;
			}
		}
		if (dirf == null) {
			dir = new File(basedir, allcleannames.split(",")[0]);
			if (!dir.exists()) if (dir.mkdirs()) dirf = dir;
		}
		return dirf;
	}

	/**
	 * Request code 2: onActivityResult closes the page on result 1, reloads the track on 2, and
	 * otherwise only stops playback.
	 */
	public void reg() {
		Intent popup = new Intent(context, Register.class);
		popup.putExtra("whenwhere", whenwhere);
		popup.putExtra("birdname", gpsname);
		popup.putExtra("cname", cname);
		popup.putExtra("iname", iname);
		popup.putExtra("ppname1", ppname);
		popup.putExtra("IsPlaying", MyMusicService != null  &&  MyMusicService.isPlaying());

		startActivityForResult(popup, 2);
	}

	@Override
	synchronized public void onActivityResult(int requestcode, int resultcode, Intent data) {
		if (requestcode == 1) {
			if (!isStopped)
				runOnUiThread(mHandlerTask);
			if (resultcode == 9) prepareImages();
		}

		if (requestcode == 2) {
			if (resultcode == 1) {
				onDestroy();
				finish();
			} else {
				stop();
				if (resultcode == 2) loadtrack();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys change the music stream with the system volume UI; the menu key opens the
		// custom options dialog.
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		synchronized (this) {
			boolean screenon = true;
			// isInteractive exists from API 20; older devices use isScreenOn.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
				screenon = powerManager.isScreenOn();
			else
				screenon = powerManager.isInteractive();
			// Only a stop caused by the screen turning off records a time, letting onResume resume
			// that song; any other pause clears it.
			if (!screenon && MyMusicService != null  &&  MyMusicService.isPlaying()) {
				ScreenOffMS = System.currentTimeMillis();
				stop();
			} else {
				ScreenOffMS = 0;
			}
			mHandler.removeCallbacks(mHandlerTask);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (this) {
			if (MyMusicService != null) {
				// Resumes when the screen-off stop happened less than 90 s ago: stopped at T,
				// resumed at T+60000 ms plays again, at T+95000 ms it stays stopped. With
				// ScreenOffMS 0 the test fails.
				if ((!MyMusicService.isPlaying())
					  && System.currentTimeMillis() < ScreenOffMS +90000)
					play();
				if (MyMusicService.isPlaying()) runOnUiThread(mHandlerTask);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static wiki fields, stops playback, releases the receiver and removes every
		// pending message of the static handler. It may run twice, once manually before finish and
		// once by the system.
		refwiki = null;			//guaranteeing it's never reused
		ppnamewiki = null;		//guaranteeing it's never reused
		stop();
		// Only a saved volume is restored: a second onDestroy, after the manual one before
		// finish(), must not raise the volume again.
		if (originalVolume != -1) setVolume();
		setResult(result);
		try {
			// A second call finds the receiver already unregistered; the resulting exception is
			// ignored.
			context.unregisterReceiver(myBroadcastReceiver);
		} catch (Exception ignored) {}
		mHandler.removeCallbacksAndMessages(null);
		originalVolume = -1;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		resources = getResources();
		if (AveActivity.fs)
			setTheme(com.midefen.apps.xvf.R.style.MyTheme);
		setContentView(R.layout.birdview);
		refwiki = null;
		ppnamewiki = null;
		plwt = getstring(R.string.plwait);
		preventScreenLock.on(this, AveActivity.ALLOWROTATION);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		String status="";
		String ssp="";
		Bundle bun;
		if ((bun = getIntent().getExtras()) != null) {
			family = bun.getString("family");
			pname = bun.getString("pname");
			iname = bun.getString("iname");
			cname = bun.getString("cname");
			// The extra named "ppname" holds the comma-separated folder names; cname and iname,
			// without apostrophes, are appended as fallbacks.
			allcleannames = bun.getString("ppname");
			status = bun.getString("status");
			ssp = bun.getString("ssp");
			lsts = bun.getString("lsts");
			whenwhere = bun.getString("whenwhere");
			gpsname = bun.getString("gpsname");
			currlist = bun.getString("currlist");
			mypic = bun.getBoolean("mypic");
			classisbird = bun.getBoolean("classisbird");
			inbr = bun.getBoolean("inbr");

			//poder adicionar nomes alternativos aos topicos principais:
			allcleannames += ","+cname+","+iname.replaceAll("'","");
		}

		ppname = allcleannames.split(",")[0];

		birddata = findViewById(R.id.birddatatext);
		birddata.setTextColor(Color.WHITE);
		// The cast happens before the division, so a font size of 16 gives 16*3/4+2 = 14.
		birddata.setTextSize((float)AveActivity.fontsize*3/4+2);

		birddata.setOnLongClickListener(v -> {
			MyOpenOptionsMenu();
			return true;
		});

		findViewById(R.id.maps).setOnLongClickListener(v -> {
			MyOpenOptionsMenu();
			return true;
		});

		// Species with own photos keep the default text color; others use NOTMINECOLOR.
		if (mypic)
			birddata.append(pname.replace(",", ", ")+"\n"
			+"("+cname+")"+"\n"
			+iname);
		else 
			coltext(pname.replace(",", ", ")+"\n"+"("+cname+")"+"\n"+iname, AveActivity.NOTMINECOLOR);

		StringBuilder obstext = new StringBuilder();
		File obs = new File(getdir(AveActivity.INFO_DIR), "obs.txt");
		// The lines of obs.txt are joined with spaces into one paragraph.
		if (obs.exists() && obs.length() > 0) {
			try {
				FileInputStream fis = new FileInputStream(obs);
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(fis, Envirs.MyEncoding));
					String line;
					while ((line = br.readLine()) != null)
						obstext.append(line).append(" ");
					br.close();
				} finally { fis.close(); }
			} catch (IOException ioe) {
				obstext = new StringBuilder("ERROR opening obs.txt file!");
			}
		}

		coltext("\n\n   " + getstring(R.string.fam) + ": ", "70c656");
		birddata.append(family.replace("(", "\n("));
		coltext("\n   " + getstring(R.string.lists) + ": ", "70c656");
		birddata.append(lsts);
		coltext("\n   Status: ", "70c656");
		birddata.append(status);
		if (ssp != null  &&  !ssp.equals("")) {
			coltext("\n   SSP: ", "70c656");
			birddata.append(ssp);
		}
		if (obstext.length() > 0) {
			coltext("\n   Obs: ", "70c656");
			birddata.append(obstext.toString());
		}

		currentsong = 0;
		mediabuttons = findViewById(R.id.mediabuttons);
		pl = findViewById(R.id.play);
		songinfo = findViewById(R.id.songinfo);
		timebar = findViewById(R.id.timebar);
		mpics = findViewById(R.id.mypics);
		down = findViewById(R.id.down);
		map = findViewById(R.id.map);

		pl.setOnLongClickListener(v -> {
			songID3();
			return true;
		});

		mpics.setOnClickListener(v -> showpics());

		pl.setOnClickListener(this::click);

		map.setOnClickListener(v -> imgclick());

		findViewById(R.id.myrgs).setOnClickListener(v -> reg());

		findViewById(R.id.next).setOnClickListener(this::click);

		findViewById(R.id.prev).setOnClickListener(this::click);

		findViewById(R.id.myoom).setOnClickListener(v -> MyOpenOptionsMenu());

		// The order matters: songs are listed before loadtrack, and prepareImages fills imgfiles
		// before setThumbs reads it.
		prepareMusic();
		prepareMap();
		prepareImages();
		setThumbs();
		loadtrack();
		// The first call saves the current music volume and raises it to maximum.
		setVolume();

		myBroadcastReceiver = new MyBroadcastReceiver();
		ContextCompat.registerReceiver(context, myBroadcastReceiver, new IntentFilter("OpenBird-stop"),
			ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void updatedowninfo(String msg) {
		down.setText(msg);
		down.setVisibility(View.VISIBLE);
	}

	/**
	 * Resolves a page address off the UI thread and opens it in a browser. One argument is a URL;
	 * two are the name and ppname for the wiki; three are a URL, taxon name and English name for
	 * xeno-canto fallback.
	 */
	static class web extends MyAsyncTask {
		String[] webparams;
		String progress;
		String urlok = null;

		public web(Activity act, String... params) {
			super(act);
			webparams = params;
		}

		@Override
		public void onProgressUpdate() {
			activity.runOnUiThread(() -> {
				// Shows the last progress text, or the please-wait string when none is set.
				String ms = plwt;
				if (progress != null  &&  progress.length() > 0) ms = progress;
				Toast.makeText(activity, ms, Toast.LENGTH_LONG).show();
			});
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			if (urlok != null) {
				Intent webpage = new Intent(Intent.ACTION_VIEW);
				webpage.setData(Uri.parse(urlok));
				webpage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(webpage);
			} else {
				Toast.makeText(activity, "Page not found:\n\n"+webparams[0], Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void doInBackground() {
			// An argument not starting with "http" selects the wiki lookup.
			if (!webparams[0].startsWith("http")) {	//we got a second string in webparams (BirdWikiaves case)
				if (!useLocalWikiCodes)
					publishProgress();
				Downloads.getrefwiki(webparams[0], webparams[1]);
				// Without a ppnamewiki value at this point, urlok stays null and the
				// page-not-found toast is shown.
				urlok = (ppnamewiki != null) ? (AveActivity.WIKI+"wiki/"+ppnamewiki) : null;

			} else {	//we have url webparams[0]
				publishProgress();
				// A failing xeno-canto address is retried with the page named by the English-name
				// lookup, spaces turned into hyphens.
				if (Downloads.checkurl(webparams[0])) {
					urlok = webparams[0];
				} else
				if (webparams[0].contains(AveActivity.XENO)) {
					progress = "\nTaxon name\n\n" + webparams[1] + "\n\nnot found in xeno-canto.\n" + "Trying English name\n\n" + webparams[2] + "...\n";
					String cxname = Downloads.getcnamexeno(webparams[2]);
					if (cxname != null) urlok = AveActivity.XENO + cxname.replace(" ", "-");
				}
			}
		}
	}
}
