/*
 * Wraps an Android MediaPlayer in a bound service. Clients get the service through LocalBinder,
 * call loadsong to free any earlier player and create a looping one, then call play and stop. The
 * isPlaying flag records the last play or stop call rather than querying the player. getInfo reads
 * an MP3 comment, taking the ID3v2 tag first and falling back to ID3v1.
 */
package com.midefen.apps.ave;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

//ANDROID MEDIAPLAYER PLAYER CONTROLS

public class MusicService extends Service {
	private MediaPlayer mplayer;
	public final IBinder localBinder = new LocalBinder();
	private boolean isPlaying = false;
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}
	
	public String getDuration() {
		if (mplayer==null) return "ERR";
		// Integer division turns milliseconds into whole seconds, e.g. 95500 gives "95".
		return String.valueOf(mplayer.getDuration()/1000);
	}
	
	public int getDurationInt() {
		// With no player loaded this returns the fixed value 666, not a measured duration.
		if (mplayer==null) return 666;
		return mplayer.getDuration();
	}
	
	public int getCurrentPosition() {
		if (mplayer==null) return 0;
		return mplayer.getCurrentPosition();
	}
	
	public void setCurrentPosition(Integer pos) {
		if (mplayer==null) return;
		mplayer.seekTo(pos);
	}
	
	public String getInfo(String f) {
		String comm=null;
		try {
			Mp3File mp3file = new Mp3File(f);
			if (mp3file.hasId3v2Tag()) comm = mp3file.getId3v2Tag().getComment();
			if (comm == null &&mp3file.hasId3v1Tag()) comm = mp3file.getId3v1Tag().getComment();
			if (comm!=null&&comm.length()>0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					comm =new String(comm.getBytes(StandardCharsets.UTF_8));
				else
					comm =new String(comm.getBytes("UTF-8"));
			} else comm="";
		} catch (UnsupportedTagException | InvalidDataException | IOException e) {e.printStackTrace(); }
		// A missing comment becomes "" above, and an exception leaves comm null, which is also
		// mapped to "".
		return (comm!=null)?comm:"";
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	//release the previous player and create a looping one for the song file
	public void loadsong(Context c,String filename){
		try {
			synchronized (this) {
				// Frees the previous player before its reference is overwritten; if create returns
				// null, setLooping throws and the catch leaves mplayer null.
				onDestroy();
				mplayer = MediaPlayer.create(c, Uri.parse(filename));
				mplayer.setLooping(true);
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}
	
	public void play(){
		if (null!=mplayer) {
			mplayer.start();
			isPlaying =true;
		}
	}
	
	public void stop(){
		if ((null!=mplayer)&&isPlaying) {
			mplayer.pause();//stop ok
			// Pause plus seek to 0 keeps the player prepared, so play restarts from the beginning
			// without reloading.
			mplayer.seekTo(0);
		}
		isPlaying = false;
	}
	
	@Override
	public void onDestroy() {
		if (null!=mplayer){
			if (isPlaying) mplayer.stop();
			mplayer.reset();
			mplayer.release();
			mplayer=null;
		}
		isPlaying = false;
	}
}
