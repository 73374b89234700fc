/*
 * Tests the home-screen widgets and the NoorWidgets helpers. Widgets are created through
 * Robolectric's widget manager and fed JSON through b.setWidgetData. They are then checked for the
 * countdown, bitmap sizes and themed backgrounds, for a tap that switches the shown verse, and for
 * a tick alarm that re-renders from stored preferences and re-arms once. The second test covers
 * 12-hour Arabic time formatting, digit conversion, next-prayer lookup and the once-a-day text
 * pick.
 */
package com.jalnofen.noor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppCase {
  /**
   * Two days of prayer times in minutes after midnight. The first day is all at midnight and so
   * already past, which makes the second day's fajr (300 = 05:00) the next prayer.
   */
  static final String DAYS = "[{\"fajr\":0,\"dhuhr\":0,\"asr\":0,\"maghrib\":0,\"isha\":0},"
      + "{\"fajr\":300,\"dhuhr\":720,\"asr\":900,\"maghrib\":1080,\"isha\":1170}]";

  /**
   * Returns {width, height} of the bitmap set on the ImageView with that id.
   */
  int[] image(View v, int id) {
    BitmapDrawable d = (BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable();
    return new int[] {d.getBitmap().getWidth(), d.getBitmap().getHeight()};
  }

  int picked() {
    // -1 when no verse has been picked yet.
    return app.getSharedPreferences("noor", Context.MODE_PRIVATE).getInt("w_idx_ayah", -1);
  }

  @Test public void widgetsRenderThemedDataTapPicksAnotherAndTheTickReArms() throws Exception {
    ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
    int prayer = w.createWidget(PrayerWidget.class, R.layout.widget_prayer);
    int cal = w.createWidget(CalendarWidget.class, R.layout.widget_calendar);
    int ayah = w.createWidget(AyahWidget.class, R.layout.widget_verse);
    w.createWidget(DhikrWidget.class, R.layout.widget_verse);
    // The countdown stays hidden until widget data has been set.
    assertEquals(View.GONE, w.getViewFor(prayer).findViewById(R.id.w_cd).getVisibility());

    b.setWidgetData("{\"theme\":\"dark\",\"city\":\"القاهرة\",\"days\":" + DAYS + ",\"ayahs\":[{\"t\":\"آية ١\",\"r\":\"١\"},"
        + "{\"t\":\"آية ٢\",\"r\":\"٢\"}],\"adhkar\":[{\"t\":\"سبحان الله\",\"r\":\"\"}]}");
    View p = w.getViewFor(prayer);
    Chronometer cd = p.findViewById(R.id.w_cd);
    Calendar fajr = Calendar.getInstance();
    fajr.add(Calendar.DAY_OF_YEAR, 1);
    // Tomorrow at 05:00, from fajr 300 in the second day of DAYS.
    fajr.set(Calendar.HOUR_OF_DAY, 5); fajr.set(Calendar.MINUTE, 0); fajr.set(Calendar.SECOND, 0); fajr.set(Calendar.MILLISECOND, 0);
    assertEquals(View.VISIBLE, cd.getVisibility());
    assertTrue(cd.isCountDown());
    // Chronometer bases run on the elapsed-realtime clock, so the wall-clock distance to fajr is
    // added to the current elapsed time. A 2-second tolerance covers the time spent rendering.
    assertEquals(SystemClock.elapsedRealtime() + fajr.getTimeInMillis() - System.currentTimeMillis(), cd.getBase(), 2000);
    assertArrayEquals(new int[] {640, 190}, image(p, R.id.w_top));
    assertArrayEquals(new int[] {1000, 150}, image(p, R.id.w_tiles));
    assertEquals(R.drawable.widget_glass_dark, shadowOf(p.findViewById(R.id.w_root).getBackground()).getCreatedFromResId());
    assertEquals(R.drawable.widget_pill_dark, shadowOf(cd.getBackground()).getCreatedFromResId());
    assertArrayEquals(new int[] {640, 300}, image(w.getViewFor(cal), R.id.w_img));
    assertEquals(900, image(w.getViewFor(ayah), R.id.w_body)[0]);

    int first = picked();
    w.getViewFor(ayah).findViewById(R.id.w_root).performClick();
    Launcher.pump(a, false);
    // With two verses the tap toggles the index, so 0 becomes 1 and 1 becomes 0.
    assertEquals(1 - first, picked());

    ScheduledAlarm tick = null;
    for (ScheduledAlarm s : alarms().getScheduledAlarms())
      if (NoorWidgets.ACTION_TICK.equals(intentOf(s).getAction())) tick = s;
    // The tick fires no later than 5 s after fajr or 15 minutes from now, whichever is sooner.
    assertTrue(tick.triggerAtTime <= Math.min(fajr.getTimeInMillis() + 5000, System.currentTimeMillis() + 15 * 60000L));
    // Preferences are written directly, so the sepia result below can only come from the tick
    // reading widget_json from storage.
    app.getSharedPreferences("noor", Context.MODE_PRIVATE).edit().putString("widget_json",
        "{\"theme\":\"sepia\",\"days\":" + DAYS + "}").commit();
    alarms().fireAlarm(tick);
    Launcher.pump(a, false);
    assertEquals(R.drawable.widget_glass_sepia, shadowOf(w.getViewFor(cal).findViewById(R.id.w_root).getBackground()).getCreatedFromResId());
    // Firing the tick leaves exactly one tick alarm: it re-arms without piling up duplicates.
    assertEquals(1, alarms().getScheduledAlarms().stream().filter(s -> NoorWidgets.ACTION_TICK.equals(intentOf(s).getAction())).count());
  }

  @Test public void clockDigitsNextPrayerAndDailyPick() throws Exception {
    // Hour 0 shows as 12 with the ص marker and hour 12 as 12 with م.
    assertEquals("12:05 ص", NoorWidgets.format12h(0, 5));
    assertEquals("12:00 م", NoorWidgets.format12h(12, 0));
    // 810 minutes is 13:30, which shows as 1:30 م.
    assertEquals("1:30 م", NoorWidgets.formatMinutes(810));
    assertEquals("١٢:٣٠ م", NoorWidgets.arabicDigits("12:30 م"));
    assertEquals("١٤٤٧", NoorWidgets.arabicNumber(1447));

    // A single day with no time still ahead yields null rather than an index.
    assertNull(NoorWidgets.nextPrayer(new JSONObject("{\"days\":[{\"fajr\":0,\"dhuhr\":-1}]}")));
    long[] next = NoorWidgets.nextPrayer(new JSONObject("{\"days\":" + DAYS + "}"));
    // next[0] is the prayer index (0 for fajr) and next[1] its epoch time, which must fall within
    // the next 30 hours.
    assertEquals(0, next[0]);
    assertTrue(next[1] - System.currentTimeMillis() > 0 && next[1] - System.currentTimeMillis() < 30 * 3600000L);

    JSONObject d = new JSONObject("{\"adhkar\":[{\"t\":\"أ\",\"r\":\"1\"},{\"t\":\"ب\",\"r\":\"2\"},{\"t\":\"ج\",\"r\":\"3\"}]}");
    String today = NoorWidgets.pickText(app, d, "dhikr", false)[0];
    // Repeating the call on the same day returns the same text, while passing true moves to a
    // different entry.
    assertEquals(today, NoorWidgets.pickText(app, d, "dhikr", false)[0]);
    assertNotEquals(today, NoorWidgets.pickText(app, d, "dhikr", true)[0]);
    SharedPreferences prefs = app.getSharedPreferences("noor", Context.MODE_PRIVATE);
    // A stored day that is not today forces a fresh pick, which records today's day of the year.
    prefs.edit().putInt("w_day_dhikr", -5).commit();
    NoorWidgets.pickText(app, d, "dhikr", false);
    assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), prefs.getInt("w_day_dhikr", 0));
    // d has no ayahs list, so the ayah pick returns null.
    assertNull(NoorWidgets.pickText(app, d, "ayah", false));
  }
}
