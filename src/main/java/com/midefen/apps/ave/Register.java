/*
 * Runs a dialog-style screen that adds a bird sighting as a CSV row and can also record, save,
 * play back and delete a sound clip for that bird. RecordSong starts two threads. The capture
 * thread reads the microphone, applies the dB gain, feeds live amplitude bars to the Waveform view
 * and pushes bytes into a queue. The writing thread drains that queue into a temporary PCM file
 * and, once interrupted, converts it to WAV (with an INFO metadata chunk) or to AAC in MP4.
 * Playback uses MusicAT plus an animator that moves a playhead between two draggable selection
 * handles and loops that span. Static fields such as song, db, gain and the selection bounds are
 * shared by these paths and threads.
 */
package com.midefen.apps.ave;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressWarnings({"deprecation"})
public class Register extends Activity {
    // Helper used for the toast-style info message on a rejected file and for appending the CSV
    // row to the register file.
    final SearchOut SearchOut = new SearchOut();
    static final int SampleRate = 44100; // 44100 is currently the only rate that is guaranteed to work on all devices, but other rates such as 22050, 16000, and 11025 may work on some devices.
    static final int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    // Minimum recorder buffer for mono 16-bit input at SampleRate. The capture thread uses this
    // byte count as a count of shorts per read, and the AudioRecord is built with twice this size.
    static int BufferSize = AudioRecord.getMinBufferSize(SampleRate,AudioFormat.CHANNEL_IN_MONO,AudioEncoding); // bytes
    // Name of the current recording. It is either a bare name inside REC_DIR or, when it contains
    // a slash, a full path; null means no recording is selected.
    static String song;
    // Either "wav" or "m4a", chosen in onCreate from the "wav" preference. It is used as the saved
    // file's extension and in status texts.
    static String songFormat = "wav";
    AudioManager mAudioManager;
    MusicAT mms = new MusicAT();
    int originalVolume = -1;
    SeekBar dbBar;
    CheckBox autodb;
    TextView textdb;
    private TextView ext_mic;
    // Digital gain in dB chosen on dbBar. It is static, so it carries over to later instances, and
    // it is appended to new recording names.
    static int db = 0;
    int MaxGain = 10;
    String birdname,cname,iname,ppname1,whenwhere,sex = "";
    final String age = "";
    // Linear gain derived from db as 10^(db/10): db 0 gives 1, db 3 gives about 2, db 10 gives 10.
    // It scales captured samples and redrawn waveform bars.
    static float gain;
    Thread recordingThread = null;
    Thread writingThread = null;
    Context context;
    ImageButton delbutton, playbutton, mic;
    Drawable micWHITE;
    TextView textsound;
    int dbColor, RED = Color.RED;
    LinearLayout numlay;
    CheckBox denoise;
    // Selection handle positions in view pixels, kept so that left is at most right. Together with
    // playProgressWidth they map pixels to playback milliseconds through dur.
    static float playProgressSelectionLeft = 0, playProgressSelectionRight = 0;
    static int playProgressWidth = 0;
    private boolean playProgressLastTouchedAtLeft = true;
    // Duration of the loaded song in milliseconds, as reported by MusicAT when playback starts.
    static int dur;
    private View playprogress, playprogressleft, playprogressright;
    ValueAnimator animation;
    Chronometer mChronometer;
    SharedPreferences ave_preferences;
    Boolean IsPlaying = false;
    public Register() {}
    Resources r;
    // CSV header row. It is written only when the register file is missing or empty, just before
    // the first record.
    final String fields = "time,longitude,latitude,altitude,taxon,english,species,sex,number,age,activity,records,remarks,certainty\n";

    private AudioRecord recorder;
    private Waveform waveform;
    // Amplitude bars for the waveform, each from 0 to about 1. The capture thread fills them live,
    // fixNumberInwaveformLastList resamples them to bitmap width, and the builder thread
    // recomputes them from a WAV file. A null value makes WAVToWaveform rebuild them from disk.
    private List<Float> waveformLastList;
    // Background thread that computes waveformLastList from a WAV file. While it is alive,
    // WAVToWaveform and the gain slider do not redraw from the cached list.
    private Thread waveformBuildLastList;


    // Radio-button handler that stores the clicked choice (sex or age class) in the single sex
    // field used by the CSV row. It also shows the number field only while the band option is
    // checked.
    public void RadioButtonClicked(View v) {
        numlay.setVisibility(((RadioButton)findViewById(R.id.band)).isChecked() ? View.VISIBLE : View.INVISIBLE);
        int id = v.getId();
        if (id == R.id.male)          sex = "male";
        else if (id == R.id.female)   sex = "female";
        else if (id == R.id.couple)   sex = "couple";
        else if (id == R.id.band)     sex = "band";
        else if (id == R.id.adult)    sex = "adult";
        else if (id == R.id.immature) sex = "immature";
    }


    public static boolean isRecordFormatWav() {
        return songFormat.equals("wav");
    }


    public static boolean isFileWav() {
        // A plain suffix test on the song name; a name ending in "wav" without a dot also matches.
        return song != null && song.endsWith("wav");
    }



    // Repositions the selection handles and optionally sets the visibility of all three progress
    // views. With on set, it rewinds playback to 0, widens the selection to the full waveform (the
    // right handle sits 3 px short of the edge), parks the playhead 10 px past the right edge and
    // redraws. Any p other than VISIBLE or INVISIBLE, such as -1, leaves visibility unchanged.
    void playProgressSelectionReset(int p, boolean on) {
        playProgressWidth = waveform.getWidth();
        if (on) {
            mms.currentPosition = 0;
            playProgressSelectionLeft = 0;
            playProgressSelectionRight = playProgressWidth - 3;
            playprogress.setTranslationX(playProgressWidth + 10);
            waveform.invalidate();
        }
        playprogressright.setTranslationX(playProgressSelectionRight);
        playprogressleft.setTranslationX(playProgressSelectionLeft);
        if (p == View.VISIBLE || p == View.INVISIBLE) {
            playprogress.setVisibility(p);
            playprogressleft.setVisibility(p);
            playprogressright.setVisibility(p);
        }
    }



    // Starts the playhead animation across the current selection. Its duration scales the song
    // length by the selected fraction: dur 10000 ms, width 500 and a selection from 100 to 350
    // give 10000*250/500 = 5000 ms. A zero-width selection or an unknown width yields 0 or less,
    // and nothing is animated.
    void startProgressAnimation() {
        playProgressSelectionReset(View.VISIBLE, false);
        int dur1 = (int)(dur * (playProgressSelectionRight - playProgressSelectionLeft) / playProgressWidth);
        if (dur1 <= 0)
            return;
        // The end value given here is replaced by the setFloatValues call below, so the playhead
        // runs from the left handle to the right one.
        animation  = ObjectAnimator.ofFloat(playprogress, "translationX", playProgressWidth);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFloatValues(playProgressSelectionLeft, playProgressSelectionRight);
        animation.setDuration(dur1);
        animation.addListener(new AnimatorListenerAdapter() {
            // When the pass ends while playback is still running, the player seeks back to the
            // left handle and the animator restarts, so the selected span loops. The touch handler
            // uses animation.end() to land here with new bounds. Once playback has stopped, the
            // selection is reset and hidden instead.
            @Override public void onAnimationEnd(Animator animation) {
                if (mms == null || !mms.isPlaying())
                    playProgressSelectionReset(View.INVISIBLE, true);
                else {
                    int dur1 = (int) (dur * (playProgressSelectionRight - playProgressSelectionLeft) / playProgressWidth);
                    mms.setCurrentPosition((int) (dur * playProgressSelectionLeft / playProgressWidth));
                    animation.setDuration(dur1);
                    animation.start();
                }
            }
        });
        animation.start();
    }


    // Android Lint ImageView Accessibility warnings: use context.setContentDescription(); not implemented:
    public void setImageButtonEnabled(boolean enabled, ImageButton item, int img){
        // Disabled buttons get a greyed copy of the icon, so the enabled state can be seen.
        item.setEnabled(enabled);
        Drawable originalIcon = ResourcesCompat.getDrawable(context.getResources(), img, null);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable){
        if(drawable == null)
            return null;

        // mutate() gives this drawable its own state, so the filter does not tint other users of
        // the same resource. The filter multiplies every channel by 0 (black) and then adds 50, so
        // all opaque pixels become a flat dark grey while alpha keeps the icon's shape.
        Drawable res = drawable.mutate();
        res.setColorFilter(new LightingColorFilter(Color.BLACK, Color.rgb(50, 50, 50))); //90 lowest. R*0.2125 + G*0.7154 + B*0.0721
        return res;
    }



    // Selects the newest recording for the current bird, loads it into the player and shows its
    // length on the chronometer. It then refreshes the buttons and waveform.
    void loadLastSavedSong() {
        if (AveActivity.REC_DIR.exists()) {
            // Recording names start with birdname and an underscore, followed by a timestamp.
            // Sorting the names and taking the last one picks the highest-sorting timestamp.
            String [] filesInMySongs = AveActivity.REC_DIR.list((dir, name) -> name.startsWith(birdname+"_"));
            if (filesInMySongs != null && filesInMySongs.length > 0) {
                Arrays.sort(filesInMySongs);
                song = filesInMySongs[filesInMySongs.length-1];
                mms.loadsong(this, AveActivity.REC_DIR + "/" + song);
                mChronometer.setBase(SystemClock.elapsedRealtime() - mms.getDurationInt());
                mChronometer.setVisibility(View.VISIBLE);
            }
        }
        // Clearing the cached bars makes activatebtns rebuild the waveform from the chosen file
        // rather than reuse bars from an earlier recording.
        waveformLastList = null;
        activatebtns();
    }

    // Syncs the screen with whether song names an existing file. If it does, it enables delete and
    // play, shows the song name and draws the waveform (only for WAV files or when bars are
    // cached). Otherwise it greys out both buttons, shows the "ready" text and zeroes and hides
    // the chronometer.
    public void activatebtns() {
        File f = null;
        if (mms != null && song != null)
            f = getFileFromSong(song);
        if (f != null && f.exists() && !f.isDirectory()) {
            textsound.setText(r.getString(R.string.lastsong,song));
            waveform.reset();
            if (isFileWav() || waveformLastList != null) {
                textsound.setText(r.getString(R.string.loadingwaveform));
                WAVToWaveform();
            }
            setImageButtonEnabled(true,delbutton,android.R.drawable.ic_menu_delete);
            setImageButtonEnabled(true,playbutton,android.R.drawable.ic_media_play);
        } else {
            setImageButtonEnabled(false,delbutton,android.R.drawable.ic_menu_delete);
            setImageButtonEnabled(false,playbutton,android.R.drawable.ic_media_play);
            textsound.setText(r.getString(R.string.soundready,songFormat.toUpperCase()));
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setVisibility(View.INVISIBLE);
            waveform.reset();
        }
    }

    // Resolves a song name to a file. Full paths (those containing a slash) are used as they are,
    // and bare names are looked up in REC_DIR. The slash test reads the song field, not the
    // argument.
    public File getFileFromSong(String f) {
        File song_file;
        if (song.contains("/"))   // user opened another song file
            song_file = new File(f);
        else
            song_file = new File(AveActivity.REC_DIR, f);
        return song_file;
    }

    // Stops the player, rewinds it and cancels the playhead animation. The animation's end
    // listener is not meant to restart a loop after this.
    public void stopSong() {
        mms.stop();
        mms.currentPosition = 0;
        if (animation != null)
            animation.cancel();
    }

    // Toggles playback of song. Before toggling, it shows the gain controls for WAV files, or when
    // stopping, and enables the denoise box only when stopping. When starting, it reloads the
    // file, routes output to the speaker if a wired headset is present, reports result 2 to the
    // caller, shows the duration on the chronometer and starts the playhead over the current
    // selection. With no player or no song, it only refreshes the buttons.
    public void PlayLastSong() {
        if (mms == null || song == null) {
            activatebtns();
            mChronometer.setVisibility(View.INVISIBLE);
            return;
        }
        synchronized (this) {
            makeVisibleVolumeControls(isFileWav() || mms.isPlaying());
            denoise.setEnabled(mms.isPlaying());
            if (mms.isPlaying()) {
                stopSong();
                playbutton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                ext_mic.setVisibility(setSoundThroughSpeakers(mAudioManager) ? View.VISIBLE : View.INVISIBLE);
                File f = getFileFromSong(song);
                mms.loadsong(this, f.getAbsolutePath());
                mms.play();
                setResult(2);
                playbutton.setImageResource(R.drawable.ic_media_stop);
                // The chronometer is not started here. Placing its base one duration in the past
                // makes it show the song length as a fixed value.
                mChronometer.setBase(SystemClock.elapsedRealtime() - mms.getDurationInt());
                mChronometer.setVisibility(View.VISIBLE);
                // dur must be set before startProgressAnimation, which converts the selection into
                // a duration from it.
                dur = mms.getDurationInt();
                startProgressAnimation();
            }
        }
    }

    // Stops any playback first by toggling PlayLastSong, then asks for confirmation before
    // deleting. After a delete, song is cleared and the newest remaining recording for this bird
    // becomes current.
    public void DeleteLastSong() {
        if (mms != null && mms.isPlaying()) {
            playProgressSelectionReset(View.INVISIBLE, true);
            PlayLastSong();
        }
        File f = getFileFromSong(song);
        if (!f.exists() || f.isDirectory()) return;
        new AlertDialog.Builder(this, com.midefen.apps.xvf.R.style.MyAlertDialogTheme)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(r.getString(R.string.Deletesong))
                .setMessage("     REALLY delete\n\n" + song + "?")
                .setPositiveButton("YES", (dialog, which) -> {
                    f.delete();
                    song = null;
                    loadLastSavedSong();
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    // Opens FileChooser in the recordings folder. Request code 1 is what onActivityResult matches
    // to pick up the chosen file.
    public void OpenMySongs() {
        Intent fc = new Intent(this, FileChooser.class);
        fc.putExtra("basedir", AveActivity.REC_DIR.getAbsolutePath());
        fc.putExtra("noselect", false);
        fc.putExtra("withfiles", true);
        fc.putExtra("forcemenu", true);
        startActivityForResult(fc, 1);
    }

    void makeVisibleVolumeControls(boolean vis) {
        int t = vis ? View.VISIBLE : View.INVISIBLE;
        textdb.setVisibility(t);
        dbBar.setVisibility(t);
        autodb.setVisibility(t);
    }


    // Remembers the music stream volume on the first call. Each later call first restores that
    // remembered level, and with max set, it then raises the stream to its maximum. For example,
    // with an original level of 7 out of 15, setVolume(true) after the first call restores 7 and
    // then sets 15. onDestroy resets originalVolume to -1 afterwards.
    void setVolume(Boolean max) {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);//try to use speakers
        if (mAudioManager != null) {
            if (originalVolume==-1)
                originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            else
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            if (max)
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }


    // On API 23 and above, returns true if the audio mode is already in-communication. Otherwise,
    // if a wired headset input is found, it switches to communication mode with the speakerphone
    // on (and, on API 31 and above, selects that device) and returns true. Callers use the result
    // to show the external-microphone indicator.
    static Boolean setSoundThroughSpeakers(AudioManager audioManager) {
        final int HEADSET = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                return true;
            for (AudioDeviceInfo dev: audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (dev.getType() == HEADSET) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        audioManager.setCommunicationDevice(dev);
                    return true;
                }
            }
        }
        return false;
    }


    void setTextdb() {
        textdb.setText("+" + db + "");
        textdb.setTextColor(dbColor);
    }


    // Runs on the UI thread when the capture thread sees too many clipped samples. With auto gain
    // on, each warning lowers db by one step through dbBar, whose listener recomputes gain.
    void tooLoudWarning() {
        textsound.setText(r.getString(R.string.tooloud));
        textdb.setTextColor(RED);
        if (autodb.isChecked() && db>0)
            dbBar.setProgress(--db);
    }


    // Colours the mic icon by loudness and appends one bar to the live waveform. The hue is max(0,
    // (3 - 4a) * 40): a = 0 gives 120 (green), a = 0.5 gives 40 (orange) and a = 0.75 or more
    // gives 0 (red). If the view is not yet bound, it is only looked up and this bar is skipped.
    void micColor(float amplFactor) {
        float h = Math.max(0,(3-4*amplFactor)*40);
        int res = Color.HSVToColor(new float[] {h, 1, 1}); // 40 as a multiple for enough resolution
        micColor(res);
        if (waveform != null) {
            waveform.drawNewBar(amplFactor);
            waveform.invalidate();
        } else
            waveform = findViewById(R.id.waveform);
    }


    void micColor(int res) {
        // A black multiply term zeroes the white icon's colour, and the add term paints it in res.
        micWHITE.setColorFilter(new LightingColorFilter( Color.BLACK, res));
    }

    // Resamples the bars recorded live to exactly the bitmap width by picking the nearest earlier
    // index. For example, 300 bars at width 100 give ratio 3 and keep bars 0, 3, 6 and so on. With
    // fewer bars than pixels, some bars repeat.
    void fixNumberInwaveformLastList(List<Float> wave) {
        if (wave.isEmpty()) return; // stopped before the first samples: no bars
        float ratio = (float)wave.size() / waveform.getWidthBitmap();
        waveformLastList = new ArrayList<>();
        for (int i=0; i < waveform.getWidthBitmap(); ++i)
            waveformLastList.add(wave.get((int)(i*ratio)));
    }

    // Toggles recording. Stopping clears isRecording so the capture loop exits; that loop then
    // interrupts the writer, which saves and converts the file. Starting stops any external player
    // (by broadcast) and the local player, clears song, builds the AudioRecord and launches the
    // capture and writing threads, which share one byte queue.
    public void RecordSong() {
        // Denoise can be toggled only when recording is not about to start; it sets the audio
        // source for the next recording.
        denoise.setEnabled(AveActivity.isRecording);
        if (AveActivity.isRecording)
            try {
                AveActivity.isRecording = false;
                // stop() is called before join so that a blocking read in the capture thread can
                // return and its loop can see the cleared flag.
                recorder.stop();
                // The capture thread ends its last read before the recorder is released.
                Thread capture = recordingThread;
                if (capture != null) capture.join();
                recorder.release();
                recorder = null;
                mChronometer.stop();
                textsound.setText(r.getString(R.string.processing));
                micColor(Color.WHITE);
                // The live bars are resampled to bitmap width so that WAVToWaveform can redraw
                // them later without reading the file.
                fixNumberInwaveformLastList(waveformLastList);
            } catch (IllegalStateException | InterruptedException e) {
                textsound.setText(r.getString(R.string.errstop));
                e.printStackTrace();
            }
        else {
            if (IsPlaying){
                IsPlaying = false;
                sendBroadcast(new Intent("OpenBird-stop").setPackage("com.midefen.apps.ave"));
            }
            if (mms != null && mms.isPlaying())
                PlayLastSong();
            song = null;
            activatebtns();
            // VOICE_RECOGNITION when denoising is requested, plain MIC otherwise
            recorder = new AudioRecord(denoise.isChecked() ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
                    SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioEncoding, BufferSize*2);

            try {
                // Unbounded queue of single bytes from the capture thread to the writing thread.
                // put never blocks, so capture is not slowed by disk writes.
                LinkedBlockingDeque<Byte> dataQueue = new LinkedBlockingDeque<>();
                // The flag must be true before either thread starts, because both loops test it.
                AveActivity.isRecording = true;
                micColor(Color.GREEN);
                recorder.startRecording();
                recordingThread = new Thread(() -> captureAudioData(dataQueue), "AudioRecorder Capture Thread");
                writingThread = new Thread (() -> writeAudioDataToPCMFile(dataQueue), "AudioRecorder Writing Thread");
                recordingThread.setPriority(Thread.MAX_PRIORITY);
                writingThread.setPriority(Thread.MAX_PRIORITY);
                recordingThread.start();
                writingThread.start();
                textsound.setText(r.getString(R.string.grav,songFormat.toUpperCase()));
                mChronometer.setVisibility(View.VISIBLE);
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();

            } catch (Exception e) {
                textsound.setText(r.getString(R.string.errstart));
                e.printStackTrace();
                AveActivity.isRecording = false;
                // Frees the microphone if starting failed after the AudioRecord was created.
                recorder.release();
            }
        }
    }


    // connected to the Record button, captureAudioData updates waveform real time
    private void captureAudioData(LinkedBlockingDeque<Byte> dataQueue) {
        // sData holds BufferSize shorts. tooloudlim means clipping is reported when more than 2%
        // of a full buffer clips.
        short[] sData = new short[BufferSize];
        final int tooloudlim = BufferSize / 50;
        waveformLastList = new ArrayList<>();
        while (AveActivity.isRecording) {
            // readSize counts shorts read; a negative value is an error code and leaves the
            // processing loop below empty.
            final int readSize = recorder.read(sData, 0, BufferSize);
            if (readSize > 0)
                runOnUiThread(() -> {
                    if (AveActivity.isRecording) {
                        textsound.setText(r.getString(R.string.grav, songFormat.toUpperCase()));
                        setTextdb();
                    }
                });
            int longer = 0;
            long aux = 0;
            int len = 0;
            for (; len < readSize; ++len) {
                // The gain is applied in int arithmetic. Values beyond the 16-bit range are
                // clamped to ±32767 and counted as clipped; for example, 20000 at gain 2 becomes
                // 32767.
                int datum = (int)(sData[len] * gain);
                if (Math.abs(datum) <= Short.MAX_VALUE)
                    sData[len] = (short) datum;
                else {
                    sData[len] = (short) (Short.MAX_VALUE * Integer.signum(datum));
                    ++longer;
                }
                // aux gathers the sum of squares for this buffer's RMS.
                aux += sData[len] * sData[len];
            }
            if (longer > tooloudlim)
                runOnUiThread(Register.this::tooLoudWarning);
            if (len > 0) {
                // RMS amplitude normalised to full scale, so a full-scale square wave gives 1 and
                // silence gives 0. It is stored for redrawing and shown live.
                final float ampl = (float) (Math.sqrt((float) (aux / len)) / Short.MAX_VALUE);
                waveformLastList.add(ampl);
                runOnUiThread(() -> {
                    if (AveActivity.isRecording)
                        micColor(ampl);
                });
            }
            try {
                // Bytes are queued in little-endian order, matching the PCM layout used by the WAV
                // and AAC writers.
                for (byte b: short2byte(Arrays.copyOf(sData, len)))
                    dataQueue.put(b);
            } catch (InterruptedException e) {
                runOnUiThread(() -> textsound.setText(r.getString(R.string.captureinterrupted)));
                e.printStackTrace();
            }
        }
        // Interrupting the writer is its signal that capture has ended, so it can close, name and
        // convert the file.
        writingThread.interrupt();
        recordingThread = null;
        writingThread = null;
    }

    ///////////////// M4A-ENCODE
    private void writeAudioDataToPCMFile(LinkedBlockingDeque<Byte> dataQueue) {
        // Raw PCM goes to a randomly named temporary file in REC_DIR. The converters delete it
        // once the final file is written.
        String auxfile = AveActivity.REC_DIR + "/" + new Random().nextInt() + ".pcm";
        FileOutputStream os;

        try {
            os = new FileOutputStream(auxfile);
        } catch (FileNotFoundException e) {
            runOnUiThread(() -> textsound.setText(r.getString(R.string.errstart)));
            e.printStackTrace();
            return;
        }
        try {
            // Loops until the thread is interrupted. take() blocks while the queue is empty.
            while (true)
                os.write(dataQueue.take());
        } catch (IOException e) {
            runOnUiThread(() -> textsound.setText(r.getString(R.string.errstart)));
            e.printStackTrace();
            try { os.close(); } catch (IOException ignored) {}

        } catch (InterruptedException e) {
            //isRecording==false, let’s close file and convert
            try {
                os.close();
                CharSequence time = DateFormat.format("yyMMdd_kkmmss",new Date(System.currentTimeMillis()));
                // The new name is birdname, an underscore, the yyMMdd_kkmmss timestamp, and the
                // gain in dB when it is non-zero, plus the extension. With db 3 the name ends in
                // "3.wav".
                song = birdname + "_" + time + (denoise.isChecked()?"":"") + (db == 0 ? "" : db+"") + "." + songFormat;
                runOnUiThread(() -> textsound.setText(r.getString(R.string.saving, songFormat)));
                // WAV is written when it is the chosen format, and also below API 21 regardless of
                // the preference.
                if (isRecordFormatWav() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    PCMtoWAV(new File(auxfile), new File(AveActivity.REC_DIR, song));
                else
                    PCMtoM4A(new File(auxfile), new File(AveActivity.REC_DIR, song));
            } catch (IOException e1) {
                runOnUiThread(() -> textsound.setText(r.getString(R.string.errsaving, songFormat)));
                e1.printStackTrace();
            }
            // The UI refresh is skipped if a new recording has already started in the meantime.
            runOnUiThread(() -> {
                if (!AveActivity.isRecording) {
                    activatebtns();
                    micColor(Color.WHITE);
                }
            });
        }
    }


    // Encodes raw 16-bit mono PCM into an AAC track inside an MP4 container
    private void PCMtoM4A(File pcmFile, File outputFile) throws IOException {
        // Feeds the PCM file through an AAC encoder and writes its output into an MP4 muxer. Each
        // pass of the outer loop fills every free input buffer, then drains every ready output
        // buffer. The loop ends when an output buffer carries only the end-of-stream flag. The
        // temporary PCM file is deleted at the end.
        FileInputStream fis = new FileInputStream(pcmFile);
        // Set up the track and determine the length of the test.
        if (outputFile.exists()) outputFile.delete();
        String mime = "audio/mp4a-latm";  // "video/avc" for full MP4 a/v file

        MediaMuxer mux = new MediaMuxer( outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat outputFormat = buildMF(mime);

        MediaCodec codec = MediaCodec.createEncoderByType(mime);
        codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

        // Start encoding.
        byte[] tempBuffer = new byte[48000];
        int total = 0;
        boolean hasMoreData = true;
        double presentationTimeUs = 0;
        int audioTrackIdx = 0;
        int inputBufIndex, len, outputBufIndex = 0;
        while (true) {
            inputBufIndex = 0;
            // -1 is MediaCodec.INFO_TRY_AGAIN_LATER, returned when no input buffer frees up within
            // 5 ms; the loop then turns to draining output.
            while (inputBufIndex != -1 && hasMoreData) {
                inputBufIndex = codec.dequeueInputBuffer(5000);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
                    if (dstBuf != null) {
                        // Reads at most one codec buffer's worth; KEY_MAX_INPUT_SIZE keeps that
                        // within tempBuffer's 48000 bytes.
                        len = fis.read(tempBuffer, 0, dstBuf.limit());
                        if (len == -1) {
                            hasMoreData = false;
                            codec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            total += len;
                            dstBuf.put(tempBuffer, 0, len);
                            codec.queueInputBuffer(inputBufIndex, 0, len, (long) presentationTimeUs, 0);
                            // The next buffer's timestamp is bytes read so far / 2 bytes per
                            // sample / SampleRate, in microseconds. For example, 88200 bytes gives
                            // 44100 samples, which is 1,000,000 µs.
                            presentationTimeUs = (double) total / 2 * 1000000 / SampleRate; //2 : sample/sizeof(int8_t), 1 : channels
                        }
                    }
                }
            }
            outputBufIndex = 0;
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, 5000);
                if (outputBufIndex >= 0) {
                    ByteBuffer encodedData = codec.getOutputBuffer(outputBufIndex);
                    if (encodedData != null) {
                        ((Buffer) encodedData).position(outBuffInfo.offset);
                        ((Buffer) encodedData).limit(outBuffInfo.offset + outBuffInfo.size);
                        // Codec-config buffers are not written as samples, since the muxer gets
                        // that data from the track format added below.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || outBuffInfo.size == 0)
                            mux.writeSampleData(audioTrackIdx, encodedData, outBuffInfo);
                    }
                    codec.releaseOutputBuffer(outputBufIndex, false);
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can start only once the encoder reports its real output format, so
                    // the track is added and the muxer started here, before the first sample is
                    // written.
                    MediaFormat outFormat = codec.getOutputFormat();
                    audioTrackIdx = mux.addTrack(outFormat);
                    mux.start();
                }
            }
            if (outBuffInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) break;      // Read to the end of the input file
        }
        fis.close();
        codec.stop();
        codec.release();
        mux.stop();
        mux.release();
        pcmFile.delete();
    }

    // Builds the AAC-LC mono encoder format at SampleRate and 96 kbit/s. Its maximum input size
    // matches the 48000-byte read buffer in PCMtoM4A.
    private MediaFormat buildMF(String mime){
        // Set some properties.  Failing to specify some of these can cause the MediaCodec configure() call to throw an unhelpful exception.
        MediaFormat outputFormat = MediaFormat.createAudioFormat(mime, SampleRate, 1);
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputFormat.setString(MediaFormat.KEY_MIME, mime);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SampleRate);
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 48000);
        return outputFormat;
    }
    /////////////////////////////

    private void PCMtoWAV(File pcm, File wave) throws IOException {
        byte[] data = new byte[BufferSize*2];
        // The file is the 44-byte header, then the raw PCM, then a LIST/INFO chunk. Only the
        // header's sizes count the PCM; the trailing chunk is not included.
        try (FileOutputStream os = new FileOutputStream(wave); FileInputStream is = new FileInputStream(pcm)) {
            os.write(buildWAVHeader(pcm.length()));
            int n;
            while ((n = is.read(data)) != -1)
                os.write(data, 0, n);
            os.write(buildWAVMeta());
            is.close();
            os.close();
            pcm.delete();
        }
    }

    // Standard 44-byte RIFF/WAVE header, little-endian, for 16-bit mono PCM. The RIFF size is the
    // data length plus 36; the byte rate is 44100 * 2 = 88200 and the block align is 2.
    private byte[] buildWAVHeader(long totalAudioLen) { // sizes in bytes
        long totalDataLen = totalAudioLen + 36;
        byte[] header = new byte[44];
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt((int) totalDataLen)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(SampleRate).putInt(SampleRate * 2).putShort((short) 2).putShort((short) 16) // byte rate, block align, bits
                .put("data".getBytes()).putInt((int) totalAudioLen);
        return header;
    }


    // Builds a LIST chunk of INFO text fields: artist, date, location, software, technician and
    // comment. Odd-length strings get a space so each entry stays word-aligned; empty strings are
    // skipped.
    private byte[] buildWAVMeta() {
        String icmt = "", iarl="";
        // The location is taken from the comma-separated ww string. Index 2 is labelled latitude,
        // index 1 longitude and index 3 altitude; strings of 18 characters or fewer are ignored.
        if (AveActivity.ww!=null && AveActivity.ww.length()>18) {
            String[] ww = AveActivity.ww.split(",");
            icmt = "GPS: (" + ww[2] + "," + ww[1] + ","+ww[3] + ")";
            iarl = "Latitude = " + ww[2] + ", Longitude = " + ww[1] + ", Altitude (m) = " + ww[3];
        }
        String iart = (birdname.equals("") ? "" : birdname + " - " + iname + " (" + cname + ")");
        Date dt = new Date(System.currentTimeMillis());
        String
                icrd = ((String)DateFormat.format("yyyy-MM-dd",dt)).trim()
                ,idit = ((String)DateFormat.format("",dt)).trim()
                ,isft = "AVE Field Guide - https://fieldguide.example/ave"
                ,itch = DateFormat.format("yyyy", new Date(System.currentTimeMillis()))+" Example Author";
        if (db > 0) icmt+="; Digital gain in DB: +" + db;
        if (denoise.isChecked()) icmt+="";
        String[] TITLES = {"LIST", "IART", "ICRD", "IDIT","IARL", "ISFT", "ITCH", "ICMT"};
        String[] CHUNKS = {"INFO", iart  ,icrd  ,idit  ,iarl  , isft  ,itch  , icmt};
        int tot=0;
        // First pass: each non-empty entry needs an 8-byte id and size header plus its padded
        // text. "INFO" (4 characters) is counted like the others.
        for (int i = 0; i < CHUNKS.length; i++) {
            if ((CHUNKS[i].length() & 1) != 0) CHUNKS[i] += " ";
            if (CHUNKS[i].length() != 0) tot += CHUNKS[i].length() + 8;
        }
        byte[] result = new byte[tot + 8];
        int j = 0, l = 0;
        // Second pass writes the entries back to back. The first entry writes "LIST", a size of 4
        // and "INFO", so that entry serves as the LIST header.
        for (int i = 0; i < CHUNKS.length; i++) {
            l = CHUNKS[i].length();
            if (l != 0) {
                System.arraycopy(TITLES[i].getBytes(), 0, result, j, 4);
                System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(l).array(), 0, result, j+4, 4);
                System.arraycopy(CHUNKS[i].getBytes(), 0, result, j+8, l);
                j += 8 + l;
            }
        }
        l = j;
        // The size field of the LIST header, first written as 4, is overwritten with j, the number
        // of bytes written by the loop.
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(l).array(), 0, result, 4, 4); // chunk size
        return result;

    }


    // Reads the 44-byte header and returns the RIFF size minus 36. For files from buildWAVHeader,
    // that equals the PCM data length. The stream is left positioned after the header.
    static int getWAVSongDataLength(FileInputStream is) throws IOException {
        byte[] header = new byte[44];
        is.read(header, 0, 44);
        int chunkSize = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return chunkSize - 36;
    }


    // Draws the waveform for song. If bars are cached and no builder is running, it draws each bar
    // scaled by the current gain (capped at 1) and pads the rest of the bitmap with empty bars.
    // Otherwise it starts a thread that computes bars from the WAV file and then calls this method
    // again on the UI thread to draw them.
    void WAVToWaveform() { // converts this.song variable to waveform bitmap
        if (waveformLastList != null && (waveformBuildLastList == null || !waveformBuildLastList.isAlive())) {
            waveform.reset();
            for (float sample : waveformLastList)
                waveform.drawNewBar(Math.min(gain * sample, 1));
            for (int i=waveformLastList.size(); i<waveform.getWidthBitmap(); ++i) // pad the rest of the bitmap with empty bars
                waveform.drawNewBar(0);
            waveform.invalidate();
            textsound.setText(r.getString(R.string.lastsong, song));
            playProgressSelectionReset(-1, true);
        } else {
            waveformBuildLastList = new Thread() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            File wavFile = new File(AveActivity.REC_DIR, song);
                            FileInputStream is = new FileInputStream(wavFile);
                            int length = getWAVSongDataLength(is);
                            // The bytes per bar are a multiple of 16, chosen so that about one bar
                            // fits each bitmap pixel. For example, 882000 bytes at width 500 gives
                            // ceil(110.25) * 16 = 1776 bytes, which is 496 bars.
                            int size = (int)(Math.ceil(length / (waveform.getWidthBitmap() * 16f)) * 16);
                            byte[] buffer = new byte[size];
                            // sqrt(sum of squares) * sqrt(2 / size) equals the RMS over size/2
                            // samples. Dividing by 32767 gives the same 0 to 1 scale as the live
                            // bars.
                            double factor = Math.sqrt(2./size) / Short.MAX_VALUE;
                            waveformLastList = new ArrayList<>();
                            while (is.available()>0 && waveformLastList.size()*size < length) {
                                int n = is.read(buffer, 0, size);
                                // Keeps reading until a full block is read. A trailing partial
                                // block is dropped, so every bar covers the same number of
                                // samples.
                                while (n < size && is.available()>0 && waveformLastList.size()*size < length)
                                    n += is.read(buffer, n, (size - n));
                                if (n < size) break;
                                double aux = 0;
                                for (int i =0; i<size/2; ++i) {
                                    // Rebuilds the signed little-endian sample: the low byte is
                                    // treated as unsigned, and the high byte keeps its sign.
                                    int s = buffer[i*2] & 0xff | buffer[i*2+1]<<8;// matches original sdata
                                    aux += s*s;
                                }
                                waveformLastList.add((float)(Math.sqrt(aux) * factor));
                            }
                            is.close();
                            runOnUiThread(Register.this::WAVToWaveform);
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                textsound.setText(r.getString(R.string.errwaveform));
                                waveform.reset();
                            });
                            e.printStackTrace();
                        }
                    }
                }
            };
            waveformBuildLastList.start();
        }
    }


    // Splits each short into two little-endian bytes: first the low 8 bits, then the high 8 bits
    // after an arithmetic shift. For example, -2 (0xFFFE) becomes FE FF.
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0xff);
            bytes[i * 2 + 1] = (byte) (sData[i] >> 8);
        }
        return bytes;
    }


    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1 && data!=null && data.getData()!=null) {
            // Keeps only the part after the last slash and decodes %20 to spaces. Without a slash,
            // getFileFromSong then looks the file up in REC_DIR.
            song = data.getData().toString().replaceAll(".*/","").replaceAll("%20", " ");
            // Only names ending in .wav, .m4a or .mp3 (case-insensitive) are accepted; any other
            // file clears the selection.
            if (!song.matches("(?i).*\\.(wav|m4a|mp3)")) {
                SearchOut.info(this,"File type\nnot recognized\nas a song.");
                song = null;
            }
            waveformLastList = null;
            waveform.reset();
            playProgressSelectionReset(-1, true);
            stopSong();
            activatebtns();
            // If the file was found, the song plays straight away at maximum stream volume.
            if (playbutton.isEnabled()) {
                setVolume(true);
                PlayLastSong();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys always act on the music stream and show the system slider, so they
        // control playback volume even when nothing is playing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        r = getResources();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setTitle("Add register");
        setFinishOnTouchOutside(false);
        preventScreenLock.on(this,AveActivity.ALLOWROTATION);
        Bundle extras = getIntent().getExtras();
        // The caller passes the bird names, the time and place text and whether external playback
        // is running. Without extras the screen is closed.
        if (extras != null) {
            birdname = extras.getString("birdname");
            cname = extras.getString("cname");
            iname = extras.getString("iname");
            ppname1 = extras.getString("ppname1");
            whenwhere = extras.getString("whenwhere");
            IsPlaying = extras.getBoolean("IsPlaying");
        } else finish();
        ave_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The format defaults to WAV; m4a is used only when the "wav" preference is explicitly
        // false.
        songFormat = (!ave_preferences.getBoolean("wav", true) ? "m4a" : "wav");
        MaxGain = Integer.parseInt(ave_preferences.getString("maxgain", "10"));
        autodb = findViewById(R.id.autodb);
        textdb = findViewById(R.id.textdb);
        dbBar = findViewById(R.id.dbbar);
        denoise = findViewById(R.id.denoise);
        ext_mic = findViewById(R.id.ext_mic);
        waveform = findViewById(R.id.waveform);
        waveform.reset();
        // db is static, so gain and the slider start from the previous instance's value until auto
        // gain overrides them.
        gain = (float)Math.pow(10., (double)db/10);
        makeVisibleVolumeControls(true);
        dbBar.setMax(MaxGain);
        dbBar.setProgress(autodb.isChecked() ? MaxGain : db);
        // The hue runs from 120 (green) at 0 dB to 0 (red) at MaxGain dB; with MaxGain 10 and db 5
        // the hue is 60.
        dbColor = Color.HSVToColor(new float[] {120.f-db*120.f/MaxGain, 1, 1});
        setTextdb();
        mChronometer = findViewById(R.id.chronometer);
        playprogress = findViewById(R.id.playprogress);
        playprogressleft = findViewById(R.id.playprogressleft);
        playprogressright = findViewById(R.id.playprogressright);
        Button cancel = findViewById(R.id.cancelr),
                add = findViewById(R.id.addr);
        mic = findViewById(R.id.button_mic);
        micWHITE = ResourcesCompat.getDrawable(r, R.drawable.voicerecorder_white, null);
        mic.setImageDrawable(micWHITE);
        numlay = findViewById(R.id.numlay);
        textsound = findViewById(R.id.textsound);
        delbutton = findViewById(R.id.dellastsong);
        playbutton = findViewById(R.id.playlastsong);
        if (!AveActivity.RECPerms)
            findViewById(R.id.gravadorcontainer).setVisibility(View.GONE);
        else
            activatebtns();
        if (birdname.equals(""))
            findViewById(R.id.recordscontainer).setVisibility(View.GONE);

        loadLastSavedSong();
        findViewById(R.id.male).setOnClickListener(this::RadioButtonClicked);
        findViewById(R.id.female).setOnClickListener(this::RadioButtonClicked);
        findViewById(R.id.couple).setOnClickListener(this::RadioButtonClicked);
        findViewById(R.id.band).setOnClickListener(this::RadioButtonClicked);
        findViewById(R.id.adult).setOnClickListener(this::RadioButtonClicked);
        findViewById(R.id.immature).setOnClickListener(this::RadioButtonClicked);

        findViewById(R.id.oms).setOnClickListener(v -> OpenMySongs());
        mic.setOnClickListener(v -> RecordSong());
        playbutton.setOnClickListener(v -> PlayLastSong());
        // Dragging on the waveform moves whichever selection handle is nearer; releasing applies
        // the selection to playback. While recording the touch is ignored. Without a player it
        // opens the song chooser instead.
        waveform.setOnTouchListener((v, event) -> {
            if (AveActivity.isRecording)
                return false;
            int PlaySelectionMinWidth = playProgressWidth / 20;
            if (mms != null) {
                float x = Math.min(Math.max(0, event.getX()), playProgressWidth - 3);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    playProgressSelectionReset(View.VISIBLE, false);
                    // At touch-down the handle is chosen by comparing x with the midpoint: 2x <
                    // left + right means the left handle moves.
                    playProgressLastTouchedAtLeft = 2*x < playProgressSelectionLeft + playProgressSelectionRight;
                }
                if (playProgressLastTouchedAtLeft)
                    playProgressSelectionLeft = x;
                else
                    playProgressSelectionRight = x;
                // Swapping keeps left no greater than right when a handle is dragged past the
                // other one.
                if (playProgressSelectionLeft > playProgressSelectionRight) {
                    x = playProgressSelectionLeft;
                    playProgressSelectionLeft = playProgressSelectionRight;
                    playProgressSelectionRight = x;
                }
                playprogressright.setTranslationX(playProgressSelectionRight);
                playprogressleft.setTranslationX(playProgressSelectionLeft);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The selection is kept at least one twentieth of the width. With width 600
                    // (minimum 30), left 100 and right 110 become 100 and 140. With right at 590,
                    // where 620 would pass the edge, left moves back by 30 instead.
                    if (playProgressSelectionLeft > playProgressSelectionRight - PlaySelectionMinWidth) {
                        if (playProgressSelectionRight + PlaySelectionMinWidth < playProgressWidth) // extend right touch
                            playProgressSelectionRight += PlaySelectionMinWidth; // minimum selection length
                        else
                            playProgressSelectionLeft -= PlaySelectionMinWidth; // if on boundary, extend to left instead
                        playprogressright.setTranslationX(playProgressSelectionRight);
                        playprogressleft.setTranslationX(playProgressSelectionLeft);
                    }
                    if (mms.isPlaying()) {
                        waveform.invalidate();
                        // Ending the animator triggers its end listener, which seeks to the new
                        // left handle and restarts over the new span.
                        animation.setFloatValues(playProgressSelectionLeft, playProgressSelectionRight);
                        animation.end();
                    } else {
                        PlayLastSong(); // already sets using selection
                        // Seeks to the left handle's time: dur 10000 ms, left 150 and width 600
                        // give 2500 ms.
                        mms.currentPosition = (int) (dur * playProgressSelectionLeft / playProgressWidth);
                        waveform.invalidate();
                    }
                }
            } else {
                OpenMySongs();
            }
            return true;
        });
        delbutton.setOnClickListener(v -> DeleteLastSong());

        // Closing goes through the same teardown as destruction, which stops any recording and
        // restores the volume.
        cancel.setOnClickListener(v -> onDestroy());
        add.setOnClickListener(v -> {
            // Builds sex, number and an empty field, then the checked activities joined by spaces;
            // substring(1) drops the leading space.
            String record = sex + "," + ((EditText) findViewById(R.id.number)).getText() + ","+",";
            String what="";
            if (((CheckBox)findViewById(R.id.eating)).isChecked())
                what += " " + r.getString(R.string.Eating);
            if (((CheckBox)findViewById(R.id.mating)).isChecked())
                what += " " + r.getString(R.string.Mating);
            if (((CheckBox)findViewById(R.id.flying)).isChecked())
                what += " " + r.getString(R.string.Flying);
            if (((CheckBox)findViewById(R.id.landed)).isChecked())
                what += " " + r.getString(R.string.Landed);
            String reg = "";
            if (((CheckBox)findViewById(R.id.photo)).isChecked())
                reg += " " + r.getString(R.string.photo);
            if (((CheckBox)findViewById(R.id.sound)).isChecked())
                reg += " " + r.getString(R.string.sound);
            if (what.length()>0)
                record += what.substring(1);
            // Final row order: whenwhere, cname, iname, ppname1, the fields above, the record
            // kinds (photo or sound), then the remarks in double quotes.
            record = whenwhere + "," + cname + "," + iname + "," + ppname1 + "," + record + "," + reg + ",\"" + ((EditText)findViewById(R.id.remarks)).getText() + "\"";
            // The header is added only when the register file does not exist yet or is empty, so
            // it appears once at the top.
            if (!AveActivity.CurrentReg.isFile() || AveActivity.CurrentReg.length() == 0)
                record = fields + record;
            SearchOut.appendtofile(context, AveActivity.CurrentReg, true, record, r.getString(R.string.regfail),birdname + ":\n" + r.getString(R.string.regsucc));
            // Result 1 tells the caller that a record was added.
            setResult(1);
            onDestroy();
        });

        dbBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the slider by hand turns auto gain off, so the manual value is kept.
                autodb.setChecked(false);
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                db = progress;
                gain = (float)Math.pow(10., (double)db/10);
                dbColor = Color.HSVToColor(new float[]{120.f - db * 120.f / MaxGain, 1, 1});
                setTextdb();
                // The waveform is redrawn with the new gain only when not recording and after a
                // builder thread has finished, so the cached bars are complete.
                if (!AveActivity.isRecording && waveformBuildLastList != null && !waveformBuildLastList.isAlive()) // not recording
                    WAVToWaveform();
            }
        });
        autodb.setOnCheckedChangeListener((buttonView,isChecked) -> {
            if (isChecked) {
                // Auto gain starts at the maximum. tooLoudWarning then lowers it one dB at a time
                // while recording.
                db = MaxGain;
                dbBar.setProgress(MaxGain);
            }
        });
        // Applied after the listener is attached, so a stored true value also sets db and the
        // slider to MaxGain.
        autodb.setChecked(ave_preferences.getBoolean("autodbpref", true));

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        setVolume(false);
        ext_mic.setVisibility(setSoundThroughSpeakers(mAudioManager) ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            mAudioManager.clearCommunicationDevice();
        playProgressSelectionReset(View.INVISIBLE, true);
        // Stopping through RecordSong lets the writing thread save and convert the recording
        // rather than lose it.
        if (AveActivity.isRecording)
            RecordSong();
        sendBroadcast(new Intent("OpenBird-stop").setPackage("com.midefen.apps.ave"));
        OpenBird.ScreenOffMS = 0;
        setVolume(false);
        if (animation != null)
            animation.cancel();
        originalVolume = -1;
        song = null;
        waveform.reset();
        finish();
    }
}
