/*
 * Opens the microphone as 44.1 kHz mono 16-bit PCM and keeps it recording. start creates the
 * AudioRecord and a reader thread; run reads buffers until active turns false or a read fails;
 * stop clears active and releases the recorder. active is volatile so the reader thread sees
 * stop's change.
 */
package com.jaltaro.usbjoygold;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture, toggled by hotkey 237: start opens the microphone and reads it on a thread
 * until stop.
 */
public class Microphone implements Runnable {
    private static final int RATE = 44100;

    public volatile boolean active;
    private AudioRecord recorder;
    private int bufferSize;

    /** Leaves active false when the microphone cannot be opened (no permission, in use). */
    public void start() {
        try {
            bufferSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            active = true;
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
            active = false;
        }
    }

    public void stop() {
        // Cleared first so the reader thread leaves its loop after its current read; calling stop
        // before a successful start throws inside the try, and the exception is only printed.
        active = false;
        try {
            recorder.stop();
            recorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        AudioRecord rec = recorder;
        // bufferSize is in bytes and each sample is a 2-byte short, so the array holds half as
        // many elements; the thread keeps its own recorder reference rather than reading the field
        // again.
        short[] buffer = new short[bufferSize / 2];
        // A negative return is an AudioRecord error code and ends the loop even while active is
        // true.
        while (active && rec.read(buffer, 0, buffer.length) >= 0) {
        }
    }
}
