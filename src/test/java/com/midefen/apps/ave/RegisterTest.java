/*
 * Robolectric tests of the recording screen Register, with the microphone replaced by TONE through
 * ShadowAudioRecord. record starts a capture, waits at least 500 ms until the temporary .pcm file
 * has bytes, stops, and waits until the status line and Register.song show the saved file. t is
 * static and counts samples across all tests, so a test compares against a value it read first.
 * tearDown resets the static recording flag and the audio and codec shadows, because they would
 * otherwise carry over into the next test. The tests check the WAV header and INFO chunk, the GPS
 * comment, M4A output, stopping at once, deleting and opening songs, and the line a record adds to
 * CurrentReg.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Samples the microphone has given so far. */
    static volatile int t;

    /** The microphone: a 440 Hz tone, delivered at the pace of a real capture. */
    static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // The phase comes from the running count t, so the tone stays continuous from one read
            // to the next; amplitude 8000 stays within the short range.
            for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 44100.));
            try {
                // Sleeps as long as the samples would take at 44100 Hz, e.g. 4410 samples take 100
                // ms. This keeps capture at real speed, so a stop can arrive while a read is still
                // running.
                Thread.sleep(size * 1000L / 44100);
            } catch (InterruptedException ignored) {
            }
            // Every read returns as many samples as were asked for.
            return size;
        }
    };

    @After
    public void tearDown() {
        AveActivity.isRecording = false;
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    Register open() throws Exception {
        // Permission is granted before the main screen starts, so the record button opens
        // Register.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        main.findViewById(R.id.button_r).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Register.class, intent).setup().get();
    }

    static String status(Register reg) {
        return ((TextView) reg.findViewById(R.id.textsound)).getText().toString();
    }

    /** Records for about half a second and waits until the recording is saved. */
    static File record(Register reg) throws InterruptedException {
        ShadowAudioRecord.setSource(TONE);
        reg.findViewById(R.id.button_mic).performClick();
        assertTrue(AveActivity.isRecording);
        long end = System.currentTimeMillis() + 500;
        // Both conditions are needed: at least half a second has passed and the capture has
        // written bytes.
        Sample.waitFor(() -> System.currentTimeMillis() > end && captured() > 0);
        reg.findViewById(R.id.button_mic).performClick();
        Sample.waitFor(() -> status(reg).startsWith("Last:") && Register.song != null);
        return new File(AveActivity.REC_DIR, Register.song);
    }

    /** Bytes captured so far into the recording's temporary .pcm file in MySongs. */
    static long captured() {
        File[] pcm = AveActivity.REC_DIR.listFiles((d, name) -> name.endsWith(".pcm"));
        // Returns 0 when the folder is missing or holds no .pcm file; only the first match is
        // counted.
        return pcm == null || pcm.length == 0 ? 0 : pcm[0].length();
    }

    static int le(byte[] b, int at) {
        // WAV header fields are 4-byte little-endian integers.
        return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void recordingIsSavedAsWavWithHeaderAndInfo() throws Exception {
        Register reg = open();
        File wav = record(reg);
        assertTrue(wav.getName(), wav.getName().matches("ave_\\d{6}_\\d{6}\\d*\\.wav"));
        byte[] b = Files.readAllBytes(wav.toPath());
        String ascii = new String(b, StandardCharsets.ISO_8859_1);
        assertEquals("RIFF", ascii.substring(0, 4));
        assertEquals("WAVEfmt ", ascii.substring(8, 16));
        assertEquals(16, le(b, 16));
        // Two 16-bit fields read as one int: format 1 in the low half, channel count 1 in the high
        // half.
        assertEquals(1 | 1 << 16, le(b, 20)); // PCM, mono
        assertEquals(44100, le(b, 24));
        // Byte rate = 44100 samples × 1 channel × 2 bytes = 88200.
        assertEquals(88200, le(b, 28));
        assertEquals(2 | 16 << 16, le(b, 32)); // block align 2, 16 bits
        assertEquals("data", ascii.substring(36, 40));
        int data = le(b, 40);
        assertTrue(data > 0);
        // The RIFF size counts only the 44-byte header and the data (data + 44 − 8); the LIST
        // chunk that follows is not included.
        assertEquals(data + 36, le(b, 4));
        // The LIST chunk starts right after the data, at 44 + data.
        int list = 44 + data;
        assertEquals("LIST", ascii.substring(list, list + 4));
        // The LIST size runs to the end of the file.
        assertEquals(b.length - list - 8, le(b, list + 4));
        assertEquals("INFO", ascii.substring(list + 8, list + 12));
        // Every INFO sub-chunk: id, little-endian size, text.
        int at = list + 12;
        String iart = null;
        // Walks the chunks until the bytes run out or a zero byte is met.
        while (at + 8 <= b.length && b[at] != 0) {
            int size = le(b, at + 4);
            // trim drops any padding stored after the text.
            if (ascii.startsWith("IART", at)) iart = ascii.substring(at + 8, at + 8 + size).trim();
            at += 8 + size;
        }
        assertEquals("ave -  ()", iart);
        // The waveform is drawn from the file, and it plays back through MusicAT.
        assertEquals("Last: " + wav.getName(), status(reg));
        reg.findViewById(R.id.playlastsong).performClick();
        // Playback starts asynchronously, so the test polls.
        Sample.waitFor(() -> reg.mms.isPlaying());
        reg.findViewById(R.id.playlastsong).performClick();
        assertFalse(reg.mms.isPlaying());
    }

    @Test
    public void gpsFixGoesIntoTheComment() throws Exception {
        Register reg = open();
        // The comment lists the numbers in a different order from this string: -22.95357 first,
        // then -43.19796, then 35.
        AveActivity.ww = "10:11:12,-43.19796,-22.95357,35";
        byte[] b = Files.readAllBytes(record(reg).toPath());
        String ascii = new String(b, StandardCharsets.ISO_8859_1);
        int at = ascii.indexOf("ICMT");
        assertTrue(ascii.startsWith("GPS: (-22.95357,-43.19796,35)", at + 8));
        // The ICMT chunk, its 8-byte header plus its text, ends 8 bytes before the end of the
        // file.
        assertEquals(b.length, at + 8 + le(b, at + 4) + 8);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutWavTheRecordingIsCompressedToM4a() throws Exception {
        // With "wav" off, Register records M4A.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("wav", false).commit();
        // The fake encoder gives two bytes for each non-empty input buffer and nothing for an
        // empty one, so the file's contents say nothing about the sound.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(48000, 48000,
                (in, out) -> out.put(in.limit() > 0 ? new byte[]{1, 2} : new byte[0])));
        Register reg = open();
        assertEquals("Ready to record M4A", status(reg));
        ShadowAudioRecord.setSource(TONE);
        reg.findViewById(R.id.button_mic).performClick();
        Sample.waitFor(() -> captured() > 0);
        reg.findViewById(R.id.button_mic).performClick();
        Sample.waitFor(() -> Register.song != null && new File(AveActivity.REC_DIR, Register.song).isFile());
        assertTrue(Register.song.matches("ave_\\d{6}_\\d{6}\\d*\\.m4a"));
        Sample.waitFor(() -> status(reg).startsWith("Last:"));
        // The waveform is the one recorded, loud all along, not one read from the compressed file.
        Waveform wave = reg.findViewById(R.id.waveform);
        Bitmap shot = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(shot));
        // Every tenth column at mid-height has to be drawn, which shows the trace spans the whole
        // recording.
        for (int x = 0; x < shot.getWidth(); x += 10) assertTrue("x=" + x, Color.alpha(shot.getPixel(x, shot.getHeight() / 2)) > 0);
    }

    @Test
    public void stoppingAtOnceStillSaves() throws Exception {
        Register reg = open();
        ShadowAudioRecord.setSource(TONE);
        // t is shared across tests, so only the samples read after this point count.
        int before = t;
        reg.findViewById(R.id.button_mic).performClick();
        // Stops as soon as the first samples have been delivered.
        Sample.waitFor(() -> t > before);
        reg.findViewById(R.id.button_mic).performClick(); // while the first samples are read
        Sample.waitFor(() -> status(reg).startsWith("Last:") && Register.song != null);
        byte[] b = Files.readAllBytes(new File(AveActivity.REC_DIR, Register.song).toPath());
        // 16-bit mono means 2 bytes per sample, so the data size equals twice the number of
        // samples read since the start.
        assertEquals(2 * (t - before), le(b, 40)); // every sample read, the last ones too
    }

    @Test
    public void deleteAndOpenAnotherSong() throws Exception {
        Register reg = open();
        File wav = record(reg);
        File other = new File(AveActivity.REC_DIR, "other.wav");
        Files.copy(wav.toPath(), other.toPath());
        reg.findViewById(R.id.dellastsong).performClick();
        // Confirms the delete question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sample.waitFor(() -> !wav.exists());

        reg.findViewById(R.id.oms).performClick();
        Intent chooser = shadowOf(reg).getNextStartedActivity();
        assertEquals(AveActivity.REC_DIR.getAbsolutePath(), chooser.getStringExtra("basedir"));
        // A .txt is refused with a toast; the file does not need to exist.
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(AveActivity.REC_DIR, "notes.txt"))));
        assertEquals("File type\nnot recognized\nas a song.", ShadowToast.getTextOfLatestToast());
        // A .wav is accepted, becomes the current song and starts playing.
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals("other.wav", Register.song);
        Sample.waitFor(() -> reg.mms.isPlaying());
    }

    @Test
    public void addWritesHeaderThenRecord() throws Exception {
        Register reg = open();
        reg.findViewById(R.id.male).performClick();
        ((EditText) reg.findViewById(R.id.number)).setText("3");
        reg.findViewById(R.id.eating).performClick();
        reg.findViewById(R.id.photo).performClick();
        ((EditText) reg.findViewById(R.id.remarks)).setText("near the lake");
        reg.findViewById(R.id.addr).performClick();
        // Reads the file AveActivity.CurrentReg after the add button has written to it.
        String[] lines = new String(Files.readAllBytes(AveActivity.CurrentReg.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals("time,longitude,latitude,altitude,taxon,english,species,sex,number,age,activity,records,remarks,certainty", lines[0]);
        // Time first, then six empty fields, then male, 3, an empty age, eating, " photo" with a
        // leading space, and the remarks in quotes.
        assertTrue(lines[1], lines[1].matches("\\d\\d:\\d\\d:\\d\\d,,,,,,,male,3,,eating, photo,\"near the lake\""));
        // The screen closes after the record is added.
        assertTrue(reg.isFinishing());
    }
}
