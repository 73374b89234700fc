/*
 * Checks three pieces of app logic without the device. Prayer times from PrayerCalc.compute are
 * checked against tables for several methods and places. Reverb must leave a buffer untouched
 * while off and leave a decaying tail when on. AdhanLog must keep only the newest entries, newest
 * first.
 */
package com.jalnofen.noor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class RulesTest extends AppCase {

  /**
   * Each time may be off by up to 2 minutes. A negative expected value means the time must come
   * back as exactly -1.
   */
  static void near(int[] want, int[] got) {
    assertEquals(want.length, got.length);
    for (int i = 0; i < want.length; i++)
      assertTrue(i + ": " + got[i] + " vs " + want[i], want[i] < 0 ? got[i] == -1 : Math.abs(got[i] - want[i]) <= 2);
  }

  static int[] hm(String... t) {
    int[] m = new int[t.length];
    // "4:08" becomes 248 minutes, and "--" becomes -1.
    for (int i = 0; i < t.length; i++) m[i] = t[i].equals("--") ? -1 : Integer.parseInt(t[i].split(":")[0]) * 60 + Integer.parseInt(t[i].split(":")[1]);
    return m;
  }

  @Test public void prayerTimesMatchPublishedTablesForEachMethod() {
    // The arguments are year, month, day, latitude, longitude, UTC offset in hours and method
    // name; each result holds six times in minutes of the day.
    near(hm("4:08", "5:54", "12:57", "16:32", "19:59", "21:33"), PrayerCalc.compute(2024, 6, 21, 30.0444, 31.2357, 3, "egypt"));
    near(hm("5:38", "6:58", "12:24", "15:28", "17:49", "19:19"), PrayerCalc.compute(2024, 1, 1, 21.4225, 39.8262, 3, "umm"));
    near(hm("6:00", "8:00", "12:10", "14:00", "16:19", "18:13"), PrayerCalc.compute(2024, 1, 15, 51.5074, -0.1278, 0, "mwl"));
    near(hm("5:39", "6:55", "12:44", "16:05", "18:34", "19:50"), PrayerCalc.compute(2024, 3, 1, 24.8607, 67.0011, 5, "karachi"));
    near(hm("5:58", "7:20", "11:59", "14:21", "16:38", "18:00"), PrayerCalc.compute(2024, 1, 1, 40.7128, -74.0060, -5, "isna"));
    // London at midsummer gives -1 for the first and last times of the day.
    near(hm("--", "4:43", "13:02", "17:25", "21:21", "--"), PrayerCalc.compute(2024, 6, 21, 51.5074, -0.1278, 1, "mwl"));
  }

  static double energy(float[] buf, int fromFrame, int frames) {
    double e = 0;
    // Samples are interleaved stereo, so frame f occupies indices 2f and 2f+1.
    for (int i = fromFrame * 2; i < (fromFrame + frames) * 2; i++) e += buf[i] * buf[i];
    return e;
  }

  @Test public void reverbTailDecaysAndNothingHappensWhileOff() {
    Reverb r = new Reverb(8000);
    float[] buf = new float[8000 * 2 * 4];
    buf[0] = buf[1] = 1f;
    r.process(buf, 8000 * 4);
    // A one-frame impulse of 1.0 on both channels has energy 2.
    assertEquals(2.0, energy(buf, 0, 8000 * 4), 0);   // starts off: the buffer is left as it was

    r.setLevel(0.6f, true);
    buf = new float[8000 * 2 * 4];
    buf[0] = buf[1] = 1f;
    r.process(buf, 8000 * 4);
    // The first sample keeps only the dry part of the impulse.
    assertEquals(0.82f, buf[0], 1e-6f);
    // At 8000 frames a second, early spans 0.1 to 0.6 s and late spans 3.0 to 3.5 s. The tail must
    // drop below a quarter of its early energy.
    double early = energy(buf, 800, 4000), late = energy(buf, 24000, 4000);
    assertTrue(early > 0 && late > 0 && late < early / 4);
  }

  @Test public void adhanLogKeepsTheNewest25NewestFirst() throws Exception {
    // Thirty entries from m0 to m29, so the newest 25 run from m29 down to m5.
    for (int i = 0; i < 30; i++) AdhanLog.log(app, "m" + i);
    JSONArray log = AdhanLog.read(app);
    assertEquals(25, log.length());
    assertTrue(log.getString(0).endsWith("|m29"));
    assertTrue(log.getString(24).endsWith("|m5"));
  }
}
