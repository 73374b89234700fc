package com.jalnofen.noor;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The device's microphone here: at stop, the output file holds silence for the time it recorded, 16,000 bytes a second. */
@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {
  long started;

  @Implementation @Override protected void start() {
    super.start();
    started = SystemClock.elapsedRealtime();
  }

  @Implementation @Override protected void stop() {
    super.stop();
    try {
      Files.write(Paths.get(getOutputPath()), new byte[(int) (SystemClock.elapsedRealtime() - started) * 16]);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
