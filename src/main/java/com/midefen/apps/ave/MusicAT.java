package com.midefen.apps.ave;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

//ANDROID AUDIOTRACK PLAYER CONTROLS
public class MusicAT {
	File songfile;
	private volatile AudioTrack mplayer=null;
	int dur=0;//duration
	/**
	 * 1000 ms / (44100 samples * 2 bytes) = 0.011337869 ms per byte; for example 88200 bytes =
	 * 1000 ms.
	 */
	final float inMiliSecs=0.011337869f;//milliseconds per byte at 44100 Hz, 16 bit mono
	final int BufferSizeAT=AudioTrack.getMinBufferSize(Register.SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	Context context;
	int currentPosition=0;
	MusicService musicService;
	
	public MusicAT() {
		musicService=AveActivity.MyMusicService;
	}
	
	public int getDurationInt() {
		if (!Register.isFileWav()) dur=musicService.getDurationInt();
		return dur;
	}
	
	/**
	 * A wav seek restarts playback from the new position, since the player thread reads
	 * sequentially.
	 */
	public void setCurrentPosition(Integer pos) {
		if (!Register.isFileWav()) musicService.setCurrentPosition(pos);
		else {//wav file, re-create the song
			currentPosition=pos;
			stop();
			play();
		}
	}

	public boolean isPlaying() {
		boolean ispl=((null!=musicService) && musicService.isPlaying()) ;
		if (Register.isFileWav()) ispl = !(null == mplayer || mplayer.getState() == AudioTrack.STATE_UNINITIALIZED) && mplayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		return ispl;
	}
	
	//load the song file; wav files only get their duration, others go to the music service
	public void loadsong(Context c,String filename){
		songfile=new File(filename);
		if (Register.isFileWav()) {
			stop();
			// Estimated from the full file size, header included. play() recomputes it from the
			// data length.
			dur=(int)(songfile.length()*inMiliSecs);
		} else if (null != musicService) {
			context=c;
			musicService.loadsong(context,songfile.getAbsolutePath());
			dur = musicService.getDurationInt();//for mp3
		}
	}

	public AudioTrack buildAT() {
		// Below M the legacy constructor is used with a 16x buffer; from M on the Builder is used
		// with 4x.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			 return new AudioTrack(AudioManager.STREAM_MUSIC, Register.SampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					(BufferSizeAT * 16),
					AudioTrack.MODE_STREAM);
		else {
				return new AudioTrack.Builder()
					.setAudioFormat(new AudioFormat.Builder()
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(Register.SampleRate)
					.build())
					.setBufferSizeInBytes(BufferSizeAT*4)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
		}
	}
	
	public void play() {
		if (!Register.isFileWav()) {
			loadsong(context,songfile.getAbsolutePath());
			musicService.play();
		} else new Thread() {
			@Override
			public void run(){
				try (FileInputStream is = new FileInputStream(songfile)) {
					// This thread writes only to its own track, and stops once another replaces it.
					AudioTrack at = mplayer = buildAT();
					at.play();
					byte [] music=new byte[BufferSizeAT*2];
					short [] musics=new short[BufferSizeAT];
					int i,counter=0,songSize=Register.getWAVSongDataLength(is);//get distance from start to beginning in byte count, excluding header.
					dur=(int)(songSize*inMiliSecs);
					// The right edge of the selection as a fraction of the bar width, applied to
					// the data byte count.
					int limit=(int)(Register.playProgressSelectionRight*songSize/Register.playProgressWidth);
					// Converts ms to bytes; for example 500 ms gives 44100 bytes, made even so the
					// read starts on a 16-bit sample.
					counter=(int)((float)currentPosition / inMiliSecs);
					if (( counter & 1)!=0) counter++;//keep sample alignment
					is.skip(counter);
					// Ends when stop() releases mplayer or a seek replaces it, when the selection end is
					// reached, or at end of file.
					while(at == mplayer && isPlaying() && counter<limit && (i = is.read(music))!=-1) {
						while ((i & 1)!=0) i+=is.read(music,i,1);
						counter+=i;
						int j;
						// Little-endian 16-bit sample times gain, clamped to the short range so
						// loud gain saturates instead of wrapping.
						for(j=0;j<i/2;j++) musics[j]=(short)Math.max(Math.min(Register.gain *((0xFF&music[ j*2]) |(music[j*2+1]<<8)),Short.MAX_VALUE),Short.MIN_VALUE);
						if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							at.write(musics,0,j);
						}
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					mainstop();
				}
			}
		}.start();
	}
	
	public void mainstop() {
		stop();
	}
	
	public void stop(){
		if (null!=mplayer){
			if (isPlaying()){
				mplayer.pause();//stop ok
				mplayer.flush();
				mplayer.stop();
			}
			mplayer.release();
			mplayer=null;
		}
		musicService.stop();
	}
}
