package com.jalnofen.noor;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/** Plays generated ambient sounds on a dedicated max-priority thread,
 *  mixing one PCM track. Adding/removing a sound just changes the gain
 *  the single mixer iterates — no per-sound thread, no CPU growth. */
public class Ambient {
    private final AmbientSynth synth = new AmbientSynth();
    private volatile boolean run;
    private volatile Thread th;
    private volatile float master = 1f;

    /** gain 0..1 for a sound; >0 starts the mixer, all 0 stops it. */
    public synchronized void set(String id, float gain) {
        synth.setGain(id, gain);
        // set() only ever starts the mixer; it stops once the thread has seen sustained silence.
        if (synth.anyActive()) start();
    }

    public void setMaster(float m) { master = Math.max(0f, Math.min(1f, m)); }

    public boolean active() { return run; }

    private synchronized void start() {
        if (run && th != null && th.isAlive()) return;
        run = true;
        th = new Thread(() -> {
            AudioTrack t = null;
            try {
                int sr = AmbientSynth.RATE;
                int minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // With a minBuf of 4000 bytes the buffer is 16384 bytes, which is 8192 samples or
                // about 0.37 s at 22050 Hz.
                int buf = Math.max(minBuf, 8192) * 2;
                t = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(buf).setTransferMode(AudioTrack.MODE_STREAM).build();
                t.play();
                // 2048 samples last about 93 ms at 22050 Hz.
                short[] chunk = new short[2048];
                int silent = 0;
                while (run && th == Thread.currentThread()) {
                    synth.render(chunk, chunk.length);
                    for (int i = 0; i < chunk.length; i++) chunk[i] = (short) (chunk[i] * master);
                    t.write(chunk, 0, chunk.length); // blocks at real-time rate
                    // The thread exits after 41 silent chunks in a row, which is 83968 samples or
                    // about 3.8 s, so brief all-zero gaps do not tear down the track. The last check
                    // and the stop hold the lock that set() takes, so a sound set meanwhile starts a new
                    // thread.
                    if (!synth.anyActive()) {
                        if (++silent > 40) synchronized (Ambient.this) { if (!synth.anyActive()) { run = false; break; } }
                    } else silent = 0;
                }
            } catch (Throwable ignored) {
            } finally {
                // Clearing run here lets the next set() with a gain above 0 start a new thread; a
                // thread that a newer one replaced leaves run to it.
                if (th == Thread.currentThread()) run = false;
                if (t != null) { try { t.stop(); t.release(); } catch (Throwable ignored) {} }
            }
        }, "ambient");
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    public void stopAll() {
        for (String id : AmbientSynth.IDS) synth.setGain(id, 0f);
    }

    public void hardStop() {
        stopAll();
        // The loop exits after the current write returns, and the finally block then releases the
        // track.
        run = false;
    }
}
