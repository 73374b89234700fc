/*
 * Stands in for AudioTrack under Robolectric. Each short write is copied into a shared list that
 * tests can read, and the last playback speed set is kept in a shared static. Both statics are
 * shared by every shadowed track, and nothing here resets them.
 */
package com.jalnofen.noor;

import android.media.AudioTrack;
import android.media.PlaybackParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's speaker here: Robolectric drops 16-bit writes; this keeps every sample a track is given and plays it in real time. */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
  static final List<short[]> written = Collections.synchronizedList(new ArrayList<>());
  static volatile float speed;
  @RealObject AudioTrack track;

  @Implementation @Override public void setPlaybackParams(PlaybackParams p) {
    super.setPlaybackParams(p);
    speed = p.getSpeed();
  }

  @Implementation protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
    // Only the off..off+size slice is copied, so the caller can reuse its buffer without changing
    // what was recorded.
    short[] copy = new short[size];
    System.arraycopy(data, off, copy, 0, size);
    written.add(copy);
    try {
      // size counts shorts across all channels. For example, 8820 shorts at 44100 Hz stereo give
      // 8820*1000/88200 = 100 ms; integer division rounds down.
      Thread.sleep(size * 1000L / ((long) track.getSampleRate() * track.getChannelCount()));
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the write still reports every sample as accepted.
      Thread.currentThread().interrupt();
    }
    return size;
  }
}
