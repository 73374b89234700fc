/*
 * Decodes the first audio track of a local path or an http(s) URL on a dedicated "softplay"
 * thread, turns each decoded buffer into stereo float, applies volume and the optional Reverb,
 * then writes 16-bit stereo to a streaming AudioTrack. Control methods called from other threads
 * only set volatile fields or the atomic seek request, which loop() polls once per iteration.
 * loop() alone owns the extractor, codec and track and frees them in its finally block. The track
 * and Reverb are created on the first decoded output, which is when onPrepared fires. After end of
 * stream, onEnd fires once and, with reverb on, silence is pushed through the reverb for about
 * three seconds before teardown.
 */
package com.jalnofen.noor;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/*
 Software decode player: MediaExtractor + MediaCodec feeding a stereo 16-bit
 AudioTrack on a background thread. Mono input is duplicated to stereo and
 reverb runs live on the decoded PCM.
*/
public class SoftPlayer {

    /**
     * Every callback is invoked on the softplay thread, not on the thread that built the player.
     */
    public interface Cb {
        void onPrepared();        // first decoded output available — seek/duration usable
        void onEnd();
        void onError();
    }

    private final String path;
    private final Cb callback;
    private Thread thread;
    private volatile boolean run;
    private volatile boolean paused = true;
    /**
     * A value of -1 means no pending seek. Only the latest seekTo before the loop polls is kept,
     * because the loop takes it with getAndSet(-1).
     */
    private final AtomicInteger seekReq = new AtomicInteger(-1);
    private volatile long lastPtsUs;
    private volatile long durationUs;
    private volatile boolean ready;
    private volatile float volume = 1f;
    private volatile float speed = 1f;
    /**
     * Only the loop thread reads and writes this, so it needs no volatile.
     */
    private float appliedSpeed = 1f;

    /**
     * Written by the loop thread and read by setReverb on the caller's thread.
     */
    private volatile Reverb reverb;
    private volatile boolean revOn;
    private volatile float revLvl = 0.6f;

    /** set by detach(): onEnd/onError are no longer delivered */
    private volatile boolean muted;
    /** loop() already signalled end-of-stream but is still draining the reverb tail */
    private volatile boolean tailing;
    /** onEnd is announced at most once */
    private volatile boolean endNotified;

    public SoftPlayer(String path, Cb callback) {
        this.path = path;
        this.callback = callback;
    }

    /**
     * Unlike isPlaying, this ignores whether decoding has produced output yet.
     */
    public boolean wantPlaying() { return !paused; }
    public boolean isTailing() { return tailing; }
    /**
     * This suppresses onEnd and onError only; onPrepared is still delivered.
     */
    public void detach() { muted = true; }

    /**
     * Must be called once before the control methods have any effect. startMs becomes the initial
     * extractor seek.
     */
    public void prepareAndStart(int startMs, boolean startPaused) {
        run = true;
        paused = startPaused;
        thread = new Thread(() -> loop(startMs), "softplay");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /** on/off + level; the Reverb instance is created by loop() once decoded output arrives */
    public void setReverb(boolean on, float level) {
        // Stored even before the Reverb exists, so loop() can apply these values when it creates
        // the instance.
        revOn = on;
        revLvl = level;
        Reverb r = reverb;
        if (r != null) r.setLevel(level, on);
    }

    /**
     * Volume scales each sample before the reverb, so the reverb input changes with it.
     */
    public void setVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); }
    public void setSpeed(float s) { speed = s; }
    public boolean isPlaying() { return ready && !paused; }
    public void start() { paused = false; }
    public void pause() { paused = true; }
    /**
     * lastPtsUs is set at once, so getCurrentPosition reports the target before the decoder
     * reaches it.
     */
    public void seekTo(int ms) { seekReq.set(ms); lastPtsUs = ms * 1000L; }
    /**
     * For example, lastPtsUs 5,000,000 gives 5000 - 120 = 4880 ms; anything below 120 ms reports
     * 0.
     */
    public int getCurrentPosition() {
        long writtenMs = lastPtsUs / 1000L;
        // the AudioTrack buffer holds audio ahead of the last written timestamp;
        // report a position slightly behind it
        return (int) Math.max(0L, writtenMs - 120L);
    }
    /**
     * Returns 0 when the container reported no duration.
     */
    public int getDuration() { return (int) (durationUs / 1000L); }

    /**
     * Does not wait for the thread. loop() sees run=false or the interrupt and releases resources
     * in its finally block, and no onError is sent because run was already false.
     */
    public void release() {
        run = false;
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    private void loop(int startMs) {
        MediaExtractor ex = new MediaExtractor();
        int track = -1; MediaFormat fmt = null;
        MediaCodec codec = null; AudioTrack at = null; short[] pcm = null;
        boolean pcmFloat = false;
        int srcRate, chans;
        final int tailChunkFrames = 2048;
        boolean failed = true;

        try {
            // The prefix also matches https. The header value comes from MainActivity.UA.
            if (path.startsWith("http")) {
                // browser User-Agent for remote sources
                HashMap<String, String> h = new HashMap<>();
                h.put("User-Agent", MainActivity.UA);
                ex.setDataSource(path, h);
            } else {
                ex.setDataSource(path);
            }
            // Only the first track whose MIME type starts with audio/ is used; any other tracks
            // are ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) throw new RuntimeException("no audio");
            ex.selectTrack(track);
            if (fmt.containsKey(MediaFormat.KEY_DURATION)) durationUs = fmt.getLong(MediaFormat.KEY_DURATION);

            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();
            // Seeks to the nearest sync sample before startMs, so decoding can begin slightly
            // earlier than requested.
            if (startMs > 0) { ex.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC); lastPtsUs = startMs * 1000L; }

            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // These are defaults until the decoder reports its real output format.
            srcRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            chans = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            boolean sawIn = false, sawOut = false;
            // set when the loop ends because the reverb tail has fully drained
            boolean drained = false;

            // tail = drained reverb energy remaining after end-of-stream (decays to zero)
            int tailFramesLeft = -1;

            audio:
            while (run) {
                // Handling the seek before the pause check lets a seek made while paused flush
                // stale data right away.
                int reqSeek = seekReq.getAndSet(-1);
                if (reqSeek >= 0) {
                    ex.seekTo(reqSeek * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    // Pausing and flushing drops audio already queued for the old position. play
                    // resumes only if the user is not paused.
                    if (at != null) { at.pause(); at.flush(); if (!paused) at.play(); }
                    // Clearing both flags restarts decoding even after end of stream. endNotified
                    // is not reset, so onEnd is still announced at most once.
                    sawIn = false; sawOut = false;
                    tailFramesLeft = -1; tailing = false; // real seek cancels any pending tail drain
                }
                // While paused the loop polls every 30 ms instead of blocking, so seek and release
                // requests are still seen.
                if (paused) {
                    if (at != null && at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) at.pause();
                    Thread.sleep(30);
                    continue;
                }
                if (at != null && at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) at.play();

                if (!sawIn) {
                    // Input and output are each tried in every iteration with a 5 ms timeout,
                    // which keeps the codec fed while output drains.
                    int ii = codec.dequeueInputBuffer(5000);
                    if (ii >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(ii);
                        int sz = ex.readSampleData(ib, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued.
                        if (sz < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); sawIn = true; }
                        else { codec.queueInputBuffer(ii, 0, sz, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                if (!sawOut) {
                    int oi = codec.dequeueOutputBuffer(bi, 5000);
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat of = codec.getOutputFormat();
                        srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        chans = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // The pcm-encoding key is only checked from API 24 (N).
                        pcmFloat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && of.containsKey(MediaFormat.KEY_PCM_ENCODING) && of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
                    } else if (oi >= 0) {
                        // The first real output buffer creates the track and the Reverb at the
                        // decoder's reported rate, and applies the last values given to setReverb.
                        if (at == null) {
                            at = newTrack(srcRate);
                            reverb = new Reverb(srcRate);
                            reverb.setLevel(revLvl, revOn);
                            at.play();
                            ready = true;
                            callback.onPrepared();
                        }
                        ByteBuffer ob = codec.getOutputBuffer(oi);
                        int sampleBytes = pcmFloat ? 4 : 2;
                        // For example, 4096 bytes of 16-bit stereo is 4096 / 2 / 2 = 1024 frames.
                        // Channels beyond the first two are read and skipped.
                        int n = bi.size / sampleBytes / Math.max(1, chans); // interleaved sample frames
                        if (n > 0) {
                            // Decoder output is in native byte order. Limiting to the valid range
                            // keeps the views from reading past bi.size.
                            ob.position(bi.offset); ob.limit(bi.offset + bi.size); ob.order(ByteOrder.nativeOrder());
                            ShortBuffer sb = null; FloatBuffer fb = null;
                            if (pcmFloat) fb = ob.asFloatBuffer();
                            else sb = ob.asShortBuffer();
                            float[] buf = new float[n * 2];
                            for (int i = 0; i < n; i++) {
                                float l, r;
                                if (pcmFloat) {
                                    if (chans == 1) { l = fb.get(); r = l; }
                                    else { l = fb.get(); r = fb.get(); for (int c = 2; c < chans; c++) fb.get(); }
                                } else {
                                    if (chans == 1) { l = sb.get() / 32768f; r = l; }
                                    else { l = sb.get() / 32768f; r = sb.get() / 32768f; for (int c = 2; c < chans; c++) sb.get(); }
                                }
                                buf[i * 2] = l * volume;     // mono duplicated -> real stereo
                                buf[i * 2 + 1] = r * volume;
                            }
                            // live reverb on the decoded PCM
                            Reverb rv = reverb;
                            if (rv != null) rv.process(buf, n);
                            // The short array is reused while the frame count stays the same.
                            if (pcm == null || pcm.length != n * 2) pcm = new short[n * 2];
                            for (int i = 0; i < buf.length; i++) {
                                float s = Math.max(-1f, Math.min(1f, buf[i]));
                                pcm[i] = (short) (s * 32767f);
                            }
                            // appliedSpeed is recorded before the call, so each new speed is tried
                            // once even if setPlaybackParams throws.
                            if (speed != appliedSpeed) {
                                appliedSpeed = speed;
                                try { at.setPlaybackParams(new PlaybackParams().setSpeed(speed)); } catch (Throwable ignored) {}
                            }
                            // This short[] write blocks until the data is queued, which paces the
                            // loop to real-time playback.
                            at.write(pcm, 0, pcm.length);
                            lastPtsUs = bi.presentationTimeUs;
                        }
                        boolean endOfStream = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        codec.releaseOutputBuffer(oi, false);
                        if (endOfStream) {
                            sawOut = true;
                            // feed silence through the reverb so the tail decays instead
                            // of being cut; onEnd fires now, the tail plays afterwards
                            tailFramesLeft = revOn ? srcRate * 3 : 0;
                            tailing = tailFramesLeft > 0;
                            if (!endNotified) {
                                endNotified = true;
                                if (!muted) callback.onEnd(); // now — not after the tail
                            }
                        }
                    }
                } else if (tailFramesLeft > 0) {
                    int chunk = Math.min(tailChunkFrames, tailFramesLeft);
                    // Zero input means only the energy still held in the reverb's delay lines is
                    // heard.
                    float[] tail = new float[chunk * 2]; // zeros: only the reverb tail is heard
                    Reverb rv = reverb;
                    if (rv != null) rv.process(tail, chunk);
                    short[] tailPcm = new short[tail.length];
                    for (int i = 0; i < tailPcm.length; i++) {
                        float s = Math.max(-1f, Math.min(1f, tail[i]));
                        tailPcm[i] = (short) (s * 32767f);
                    }
                    at.write(tailPcm, 0, tailPcm.length);
                    tailFramesLeft -= chunk;
                } else {
                    // This is reached only after end of stream with no tail left, either because
                    // it has played out or because reverb was off.
                    drained = true;
                    break audio;
                }
            }
            // let the final room tail actually be heard before we tear down AudioTrack
            if (drained && at != null) {
                // The finally block pauses and flushes the track, which discards unplayed data, so
                // this wait lets the last written audio sound.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }
            failed = false;
        } catch (Throwable t) {
            // reported through onError in finally
        } finally {
            // run is captured before being cleared, so that a failure caused by release() is not
            // reported as an error.
            boolean wasRun = run;
            try { if (at != null) { at.pause(); at.flush(); at.release(); } } catch (Throwable ignored) {}
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Throwable ignored) {}
            try { ex.release(); } catch (Throwable ignored) {}
            run = false; tailing = false;
            if (failed && wasRun && !muted) callback.onError();
        }
    }

    private AudioTrack newTrack(int rate) {
        int minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // At 44100 Hz this is 11025 * 4 = 44100 bytes, which is 11025 stereo 16-bit frames, or 250
        // ms.
        int bufBytes = Math.max(minBuf, rate / 4 * 4); // ~250 ms
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(bufBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }
}
