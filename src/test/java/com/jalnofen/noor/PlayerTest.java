/*
 * Drives audio playback through the bridge and checks both what the player objects did and what
 * the page was told. Before each test, decoders() swaps in fake decoders: local files report 10 s
 * of media, a "slow" stream reports it but takes 60 s to prepare, and PCM decoding waits on the
 * gate latch. saved() downloads into the app's library and can register a PCM track for the copy.
 * The tests cover streaming with a download fallback, the soft player used for reverb, moving a
 * paused session between the two players, the offline library with cache trimming, the media
 * notification, and ambient sounds.
 */
package com.jalnofen.noor;

import static com.jalnofen.noor.Launcher.src;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppCase {
  /**
   * Every MediaPlayer created during the test, in creation order; last() takes the newest.
   */
  final List<MediaPlayer> players = new ArrayList<>();
  /**
   * Holds the fake decoder back until counted down, so effects and rate can be set before any PCM
   * reaches the speaker.
   */
  final CountDownLatch gate = new CountDownLatch(1);

  /** The device's decoders: MediaPlayer plays files (a "slow" stream never gets ready), MediaCodec passes PCM through once the gate opens. */
  @Before public void decoders() {
    ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
    // MediaInfo takes a duration and a preparation delay in ms. Local paths give 10000 ms, ready
    // at once; an http source ending in slow.mp3 gives 10000 ms but needs 60000 ms to prepare. Any
    // other http source gets no info, so it cannot be played as a stream.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> !src(ds).startsWith("http") ? new ShadowMediaPlayer.MediaInfo(10000, 0)
        : src(ds).endsWith("slow.mp3") ? new ShadowMediaPlayer.MediaInfo(10000, 60000) : null);
    Launcher.pcmDecoder(gate);
  }

  /** Saves url to the app's library through the bridge; with a track, the extractor reads its copy as PCM. */
  File saved(String url, boolean track) throws Exception {
    // Counted before the save so the wait is for a new 'done', not one left from an earlier save.
    int done = count("'done'");
    b.saveOffline(url);
    until(() -> count("'done'") > done);
    // The saved name ends with the URL's last segment with its dot replaced: a.mp3 gives
    // a_mp3.mp3.
    String tail = url.substring(url.lastIndexOf('/') + 1).replace('.', '_') + ".mp3";
    File f = null;
    // If several files match, the last one listed wins; f stays null if none match.
    for (File c : new File(app.getFilesDir(), "audio").listFiles()) if (c.getName().endsWith(tail)) f = c;
    if (track) Launcher.track(f);
    return f;
  }

  /** 1 s of 8 kHz mono at half scale. */
  static byte[] halfScale() {
    byte[] pcm = new byte[16000];
    // 16000 bytes hold 8000 little-endian 16-bit samples. Setting only the odd (high) bytes to
    // 0x40 gives each sample the value 0x4000 = 16384, half of 32768.
    for (int i = 1; i < pcm.length; i += 2) pcm[i] = 0x40;
    return pcm;
  }

  MediaPlayer last() { return players.get(players.size() - 1); }

  /**
   * The first play of a.mp3 fails as a stream, so the app downloads it into cache/aud and plays
   * that copy. Playing it again reuses the copy, so hits stays at one. The slow stream is still
   * not ready after 12 s, and the app downloads it instead. none.mp3 does not exist on the server
   * and ends in the page's error state.
   */
  @Test public void aFailingStreamIsDownloadedAndPlayedThenTheLocalCopyComesFirst() throws Exception {
    String base = serve(Map.of("/a.mp3", new byte[20000], "/slow.mp3", new byte[20000]));
    b.nativePlay(base + "/a.mp3", 1f);
    until(() -> page("'playing',0,10000"));
    assertTrue(page("'loading'"));
    assertEquals(List.of("/a.mp3"), hits);
    MediaPlayer mp = last();
    assertTrue(src(shadowOf(mp).getDataSource()).startsWith(new File(app.getCacheDir(), "aud").getPath()));
    b.nativeToggle();
    assertFalse(mp.isPlaying());
    assertTrue(page("'paused',0,0"));
    b.nativeToggle();
    b.nativeSeek(0.5f);
    Launcher.pump(a, false);
    // Seeking to 0.5 of the 10000 ms track lands at 5000 ms.
    assertEquals(5000, mp.getCurrentPosition());
    later(5100);
    assertTrue(page("'ended'"));

    b.nativePlay(base + "/a.mp3", 1f);
    until(() -> count("'playing',0,10000") == 2);
    assertEquals(1, hits.size());
    b.nativeStop();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(last()).getState());

    b.nativePlay(base + "/slow.mp3", 1f);
    later(12000);
    until(() -> count("'playing',0,10000") == 3);
    assertTrue(hits.contains("/slow.mp3"));
    b.nativePlay(base + "/none.mp3", 1f);
    until(() -> page("'error',-2,0"));
  }

  @Test public void withReverbSoftPlayerWritesVolumeReverbAndRateAndAnErrorFallsBackToMediaPlayer() throws Exception {
    String base = serve(Map.of("/a.mp3", halfScale(), "/b.mp3", new byte[20000]));
    saved(base + "/a.mp3", true);
    File plain = saved(base + "/b.mp3", false);
    assertTrue(b.reverbSupported());
    assertTrue(b.fxSet("{\"vol\":0.5,\"rev\":true,\"revLvl\":0.6}"));
    b.nativePlay(base + "/a.mp3", 1f);
    b.nativeRate(1.25f);
    gate.countDown();
    // 'playing',0,1000 reports the one-second PCM track; the wait also covers the soft player's
    // thread finishing.
    until(() -> page("'playing',0,1000") && !alive("softplay"));
    List<Short> out = new ArrayList<>();
    for (short[] s : new ArrayList<>(SpeakerShadow.written)) for (short v : s) out.add(v);
    assertEquals(6717, (int) out.get(0));   // half scale x volume 0.5 x the reverb's dry 0.82
    assertTrue("the reverb's tail after the input ends", out.subList(16000, out.size()).stream().anyMatch(v -> v != 0));
    assertEquals(1.25f, SpeakerShadow.speed, 0f);
    // The reverb path created no MediaPlayer at all.
    assertTrue(players.isEmpty());

    // b.mp3 was saved without a PCM track, so the soft player cannot decode it, and playback falls
    // back to MediaPlayer on the saved copy.
    b.nativePlay(base + "/b.mp3", 1f);
    until(() -> page("'playing',0,10000"));
    assertEquals(plain.getPath(), src(shadowOf(last()).getDataSource()));
  }

  /** The position the page is told once the speaker has had 3 more writes (the player's since a seek). */
  int told() {
    SpeakerShadow.written.clear();
    until(() -> SpeakerShadow.written.size() >= 3);
    later(500);
    String last = "";
    synchronized (PageShadow.scripts) { for (String s : PageShadow.scripts) if (s.contains("'time',")) last = s; }
    return Integer.parseInt(last.replaceAll(".*'time',(\\d+),.*", "$1"));
  }

  @Config(shadows = Launcher.Extractor.class)
  @Test public void turningReverbOnMovesAPausedMediaPlayerSessionOntoSoftPlayerAtItsPosition() throws Exception {
    byte[] track = new byte[160000];   // 10 s: silent, then half scale from 5 s on
    // Copies one half-scale second into each 16000-byte second from byte 80000 (5 s) to the end,
    // which makes five copies.
    for (int i = 80000; i < track.length; i += 16000) System.arraycopy(halfScale(), 0, track, i, 16000);
    String base = serve(Map.of("/a.mp3", track));
    saved(base + "/a.mp3", false);
    b.nativePlay(base + "/a.mp3", 1f);
    until(() -> page("'playing',0,10000"));
    MediaPlayer mp = last();
    // The sequence is seek to 5 s, pause, open the decoder gate, then turn reverb on. The app
    // hands the paused session to the soft player and ends the MediaPlayer.
    b.nativeSeek(0.5f);
    b.nativeToggle();
    gate.countDown();
    b.fxSet("{\"vol\":0.5,\"rev\":true,\"revLvl\":0.6}");
    until(() -> !SpeakerShadow.written.isEmpty());
    later(500);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    b.nativeToggle();
    assertTrue(MediaCtl.playing);
    // The session keeps the 5000 ms seek position, within 150 ms.
    assertEquals(5000, MediaCtl.pos, 150);
    // About 400 ms of playback after resuming at 5 s, within 500 ms.
    assertEquals(5400, told(), 500);
    assertTrue("the recitation from 5 s on", SpeakerShadow.written.get(0)[0] != 0);
    b.nativeSeek(0.25f);
    // Seeking to 0.25 of 10 s gives 2500 ms, plus about 400 ms of playback.
    assertEquals(2900, told(), 500);
    b.nativeStop();
  }

  @Test public void offlineLibraryKeepsCopiesAndPrefetchTrimsTheCache() throws Exception {
    String base = serve(Map.of("/a.mp3", new byte[20000], "/b.mp3", new byte[20000], "/c.mp3", new byte[20000]));
    assertTrue(b.isOnline());
    assertFalse(b.hasSaved(base + "/a.mp3"));
    saved(base + "/a.mp3", false);
    assertTrue(b.hasSaved(base + "/a.mp3"));
    File cache = new File(app.getCacheDir(), "aud");
    b.prefetch(base + "/b.mp3");
    until(() -> cache.list() != null && cache.list().length == 1 && cache.listFiles()[0].length() == 20000);
    saved(base + "/b.mp3", false);
    // b.mp3 was fetched only once: saving it after the prefetch made no new request.
    assertEquals(List.of("/a.mp3", "/b.mp3"), hits);
    b.saveOffline(base + "/none.mp3");
    until(() -> page("__dlState('fail')"));

    for (int i = 0; i < 3; i++) {
      // Three files of 150 MiB each (150 << 20 bytes) with modification times of 1e6, 2e6 and 3e6
      // ms, so old0 is the oldest.
      try (RandomAccessFile f = new RandomAccessFile(new File(cache, "old" + i), "rw")) { f.setLength(150L << 20); }
      new File(cache, "old" + i).setLastModified(1000000L * (i + 1));
    }
    b.prefetch(base + "/c.mp3");
    // The prefetch trims the cache: the two oldest files go and the newest stays.
    until(() -> hits.contains("/c.mp3") && !new File(cache, "old0").exists());
    assertFalse(new File(cache, "old1").exists());
    assertTrue(new File(cache, "old2").exists());

    // With no active network, the bridge reports offline.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(b.isOnline());
  }

  @Test public void mediaNotificationButtonsReachThePlayerAndThePage() throws Exception {
    String base = serve(Map.of("/a.mp3", new byte[20000]));
    saved(base + "/a.mp3", false);
    b.nativePlay(base + "/a.mp3", 1f);
    until(() -> page("'playing',0,10000"));
    b.mediaMeta("الفاتحة", "تبيان");
    until(() -> Launcher.services.containsKey(AdhanService.class));
    Notification n = shadowOf(Launcher.services.get(AdhanService.class).get()).getLastForegroundNotification();
    assertEquals("الفاتحة", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    // Actions are picked by index: 1 pauses and 2 asks the page for the next item.
    n.actions[1].actionIntent.send();
    until(() -> page("'paused',0,0"));
    assertFalse(last().isPlaying());
    n.actions[2].actionIntent.send();
    until(() -> page("__nativeCtl('next')"));

    // Playback started through the new activity's bridge must still be reachable from the shared
    // media session.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();   // made anew, as on rotation
    ((MainActivity.Bridge) shadowOf(Launcher.web(again)).getJavascriptInterface("AndroidBridge")).nativePlay(base + "/a.mp3", 1f);
    until(() -> count("'playing',0,10000") == 2);
    later(500);
    ((MediaSession.CallbackStub) ReflectionHelpers.getField(MediaCtl.sess, "mCbStub")).onPause("android", 0, 0);   // the lock screen's pause
    until(() -> !last().isPlaying());
  }

  @Test public void ambientLevelsMixIntoOneTrackAndStop() {
    b.fxSet("{\"amb\":{\"rain\":0.8,\"fire\":0.5}}");
    // 2048-sample buffers with a nonzero last sample show that both sounds are being mixed and
    // written.
    until(() -> new ArrayList<>(SpeakerShadow.written).stream().anyMatch(s -> s.length == 2048 && s[2047] != 0));
    assertTrue(alive("ambient"));
    b.ambStop();
    until(() -> !alive("ambient"));
    b.fxSet("{\"amb\":{\"wind\":0.4}}");
    until(() -> alive("ambient"));
    // Setting the only sound's level to 0 stops ambient playback, just as ambStop does.
    b.fxSet("{\"amb\":{\"wind\":0}}");
    until(() -> !alive("ambient"));

    SpeakerShadow.written.clear();
    Ambient quiet = new Ambient();
    quiet.setMaster(0.5f);
    quiet.set("rain", 0.8f);
    until(() -> !SpeakerShadow.written.isEmpty());
    quiet.hardStop();
    AmbientSynth same = new AmbientSynth();   // the same seed, at full volume
    same.setGain("rain", 0.8f);
    short[] full = new short[2048];
    same.render(full, full.length);
    assertTrue(full[2047] != 0);
    // The first buffer written is the same seed's full-volume output scaled by the 0.5 master,
    // each sample truncated by the cast; for example 1001 × 0.5 = 500.5 becomes 500.
    for (int i = 0; i < full.length; i++) assertEquals((short) (full[i] * 0.5f), SpeakerShadow.written.get(0)[i]);
  }
}
