/*
 * Robolectric tests of the prayer alarms, driven through the page bridge. They cover scheduling,
 * what each alarm type does when fired, the full-screen alert and its stop button, the ways
 * playback stops, and the status, test-alarm and settings-screen calls. Each test starts from
 * AppCase's launched MainActivity and fires alarms by hand through the shadow AlarmManager. It
 * then calls Launcher.pump in non-host mode so the main looper and the started services process
 * them. CAIRO is the location fragment spliced into each schedule JSON.
 */
package com.jalnofen.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AdhanTest extends AppCase {
  static final String CAIRO = "\"lat\":30.04,\"lon\":31.24,\"method\":\"egypt\"";

  /**
   * Keeps alarms whose PendingIntent carries the given type extra; the helpers below select alarms
   * by it.
   */
  List<ScheduledAlarm> armed(String type) {
    List<ScheduledAlarm> l = new ArrayList<>();
    for (ScheduledAlarm s : alarms().getScheduledAlarms()) if (type.equals(intentOf(s).getStringExtra("type"))) l.add(s);
    return l;
  }

  /**
   * Fires only the first matching alarm, skipping fajr alarms when notFajr is set, then pumps once
   * so the receiver and any service it starts get to run.
   */
  void fire(String type, boolean notFajr) {
    for (ScheduledAlarm s : armed(type))
      if (!notFajr || !"fajr".equals(intentOf(s).getStringExtra("prayer"))) { alarms().fireAlarm(s); Launcher.pump(a, false); return; }
  }

  /**
   * Matches whole channel|title|text strings from titles(), so each pattern must span all three
   * parts.
   */
  boolean shown(String regex) {
    for (String t : titles()) if (t.matches(regex)) return true;
    return false;
  }

  NotificationManager nm() { return app.getSystemService(NotificationManager.class); }

  @Test public void scheduleArmsFiveDaysOfAdhanRemindersIqamaAndTheSafetyAlarm() throws Exception {
    b.scheduleAdhan("{" + CAIRO + ",\"preMin\":10,\"iqamaMin\":{\"dhuhr\":15},\"adhan\":{\"isha\":false}}");
    long now = System.currentTimeMillis();
    Set<Long> want = new HashSet<>(), adhan = new HashSet<>(), pre = new HashSet<>(), iqama = new HashSet<>();
    for (int d = 0; d < 5; d++) {
      // Builds the expected adhan times on its own: slots 0, 2, 3 and 4 of PrayerCalc.forDay for
      // today and the next four days, each read as minutes since midnight.
      int[] t = PrayerCalc.forDay(d, 30.04, 31.24, "egypt");
      for (int slot : new int[] {0, 2, 3, 4}) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, d);
        c.set(Calendar.HOUR_OF_DAY, t[slot] / 60); c.set(Calendar.MINUTE, t[slot] % 60);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Times within 3 s of now are left out, since the equality check at the end expects them
        // not to be armed.
        if (c.getTimeInMillis() > now + 3000) want.add(c.getTimeInMillis());
      }
    }
    Set<Integer> codes = new HashSet<>();
    for (ScheduledAlarm s : alarms().getScheduledAlarms()) {
      Intent i = intentOf(s);
      int code = shadowOf(s.operation).getRequestCode();
      // No two alarms may share a request code, so each keeps its own PendingIntent.
      assertTrue("one alarm per request code", codes.add(code));
      // pre alarms are shifted forward by preMin (10 min = 600000 ms) and iqama alarms back by
      // dhuhr's 15 min (900000 ms), so both should land on adhan times; any other type must be the
      // one alarm about six hours out.
      String type = i.getStringExtra("type");
      if (type.equals("adhan")) {
        assertNotNull(s.getAlarmClockInfo());
        assertTrue(adhan.add(s.triggerAtTime));
        // The last two digits of an adhan code are twice the prayer's index in KEYS; index 3 gives
        // code % 100 == 6.
        assertEquals(code % 100, 2 * java.util.Arrays.asList(AdhanScheduler.KEYS).indexOf(i.getStringExtra("prayer")));
      } else if (type.equals("pre")) pre.add(s.triggerAtTime + 600000);
      else if (type.equals("iqama")) { iqama.add(s.triggerAtTime - 900000); assertEquals(61, code % 100); }
      else assertTrue(Math.abs(s.triggerAtTime - now - 6 * 3600000L) < 5000);
    }
    assertEquals(want, adhan);
    assertEquals(want.size(), new JSONObject(AdhanScheduler.armedJson(app)).getInt("n"));
    // Every reminder matches an adhan time, and at most one adhan may lack a reminder.
    assertTrue(adhan.containsAll(pre) && pre.size() >= adhan.size() - 1);
    // Only dhuhr has an iqama delay, so at least four of the five days must have a matching iqama.
    assertTrue(adhan.containsAll(iqama) && iqama.size() >= 4);

    int before = alarms().getScheduledAlarms().size();
    String stored = app.getSharedPreferences("noor", Context.MODE_PRIVATE).getString("schedule_json", null);
    // Malformed JSON must leave both the stored schedule and the armed alarms untouched.
    b.scheduleAdhan("{oops");
    assertEquals(stored, app.getSharedPreferences("noor", Context.MODE_PRIVATE).getString("schedule_json", null));
    assertEquals(before, alarms().getScheduledAlarms().size());
  }

  @Test public void aVoicedAdhanFiresTheFullScreenAlertAndPlaysItsVoice() throws Exception {
    b.scheduleAdhan("{" + CAIRO + ",\"voice\":\"madinah\"}");
    File voice = new File(app.getFilesDir(), "adhan-madinah.mp3");
    // The madinah file is given a 3000 ms length with no preparation delay so the shadow player
    // can prepare and finish it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    fire("adhan", true);
    until(() -> AdhanService.nowPlaying);
    assertEquals("madinah", AdhanService.nowVoice);
    Notification alert = shadowOf(nm()).getNotification(AdhanActivity.ID);
    Intent screen = shadowOf(alert.fullScreenIntent).getSavedIntent();
    assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
    assertTrue(screen.getStringExtra("title").startsWith("حان الآن موعد أذان"));
    assertTrue(AdhanLog.read(app).toString().contains("PLAY madinah"));
    // Handling a received alarm changes the armed record's src from open, the value seen right
    // after scheduling in the status test, to rx.
    assertEquals("rx", new JSONObject(AdhanScheduler.armedJson(app)).getString("src"));
    // 3100 ms of looper time runs past the 3000 ms track, so playback must be over.
    later(3100);
    assertFalse(AdhanService.nowPlaying);
  }

  @Test public void silentAdhanReminderAndIqamaPostNotificationsAndRefreshOnlyReArms() throws Exception {
    b.scheduleAdhan("{" + CAIRO + ",\"voice\":\"silent\",\"preMin\":10,\"iqamaMin\":{\"fajr\":10,\"dhuhr\":10,\"asr\":10,\"maghrib\":10,\"isha\":10}}");
    fire("adhan", false);
    assertTrue(shown("adhan\\|حان الآن موعد أذان .*\\|الله أكبر، الله أكبر"));
    // With the silent voice, an adhan posts only a notification and starts no service.
    assertTrue(Launcher.services.isEmpty());
    fire("pre", false);
    assertTrue(shown("adhan\\|باقي ١٠ دقايق على أذان .*\\|استعد للصلاة"));
    fire("iqama", false);
    assertTrue(shown("iqama\\|الإقامة الآن — .*\\|قد قامت الصلاة"));
    String armedBefore = AdhanScheduler.armedJson(app);
    Thread.sleep(5);
    fire("refresh", false);
    // The refresh alarm posts nothing: the count stays at the three from adhan, pre and iqama,
    // while the armed record changes and one refresh alarm remains.
    assertEquals(3, posted().size());
    assertFalse(armedBefore.equals(AdhanScheduler.armedJson(app)));
    assertEquals(1, armed("refresh").size());
  }

  /**
   * Plays asr with a 60 s track, shows the alert, and opens AdhanActivity from the notification's
   * full-screen intent. Pressing its stop control must finish the activity and stop playback, and
   * destroy must remove the alert.
   */
  @Test public void adhanScreenShowsItsTitleAndItsButtonStopsTheAdhan() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    AdhanService.start(app, "assaf", "حان الآن موعد أذان العصر", "asr");
    until(() -> AdhanService.nowPlaying);
    AdhanActivity.alert(app, "حان الآن موعد أذان العصر");
    Intent open = shadowOf(shadowOf(nm()).getNotification(AdhanActivity.ID).fullScreenIntent).getSavedIntent();
    ActivityController<AdhanActivity> c = Robolectric.buildActivity(AdhanActivity.class, open).setup();
    // The layout's first child holds the title and the child at index 2 is the stop control.
    ViewGroup box = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("حان الآن موعد أذان العصر", ((TextView) box.getChildAt(0)).getText().toString());
    box.getChildAt(2).performClick();
    assertTrue(c.get().isFinishing());
    until(() -> !AdhanService.nowPlaying);
    c.destroy();
    assertNull(shadowOf(nm()).getNotification(AdhanActivity.ID));
  }

  @Test public void previewToggleStopActionVolumeAndKeysStopTheAdhan() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    b.previewAdhan("mobdi");
    until(() -> AdhanService.nowPlaying);
    assertEquals("mobdi", b.adhanNow());
    // A second preview of the same voice toggles it off, and adhanNow reports an empty string once
    // the service has stopped.
    b.previewAdhan("mobdi");
    until(() -> !AdhanService.nowPlaying);
    Launcher.pump(a, false);
    assertEquals("", b.adhanNow());

    b.previewAdhan("assaf");
    until(() -> AdhanService.nowPlaying);
    Notification fg = shadowOf(Launcher.services.get(AdhanService.class).get()).getLastForegroundNotification();
    // The foreground notification's first action is the stop action; sending its intent must end
    // playback.
    assertEquals("إيقاف", fg.actions[0].title.toString());
    fg.actions[0].actionIntent.send();
    until(() -> !AdhanService.nowPlaying);

    b.previewAdhan("makkah1");
    until(() -> AdhanService.nowPlaying);
    AudioManager am = app.getSystemService(AudioManager.class);
    // A volume change right after start is ignored, while one 1.6 s later stops the adhan, so the
    // grace period is shorter than that wait.
    am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    Launcher.pump(a, false);
    assertTrue("within the grace", AdhanService.nowPlaying);
    Thread.sleep(1600);
    am.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
    app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    until(() -> !AdhanService.nowPlaying);

    b.previewAdhan("makkah1");
    until(() -> AdhanService.nowPlaying);
    // The volume-down key is consumed (returns true) and stops playback.
    assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    until(() -> !AdhanService.nowPlaying);
    b.previewAdhan("assaf");
    until(() -> AdhanService.nowPlaying);
    b.stopAdhan();
    until(() -> !AdhanService.nowPlaying);

    b.previewAdhan("madinah");
    until(() -> AdhanService.nowPlaying);
    Thread.sleep(1600);
    // Screen-off also stops playback once past the same 1.6 s wait.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    until(() -> !AdhanService.nowPlaying);
  }

  @Test public void statusTestAlarmTestNotificationAndSettingsScreens() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    b.scheduleAdhan("{" + CAIRO + "}");
    JSONObject st = new JSONObject(b.adhanStatus());
    // Right after scheduling with exact alarms allowed, every permission flag is on and the next
    // adhan lies ahead and matches the alarm clock time.
    assertTrue(st.getBoolean("exact") && st.getBoolean("notif") && st.getBoolean("channel"));
    assertTrue(st.getLong("next") > System.currentTimeMillis());
    assertEquals(st.getLong("next"), st.getLong("nextClock"));
    assertEquals("open", new JSONObject(st.getString("armed")).getString("src"));
    assertTrue(st.getString("log").contains("SCHED open"));
    assertEquals(35, st.getInt("sdk"));
    nm().deleteNotificationChannel("adhan");
    // Re-creating the adhan channel at IMPORTANCE_NONE must make the status report the channel as
    // off.
    nm().createNotificationChannel(new NotificationChannel("adhan", "أذان", NotificationManager.IMPORTANCE_NONE));
    assertFalse(new JSONObject(b.adhanStatus()).getBoolean("channel"));

    assertTrue(b.adhanTestIn(1));
    ScheduledAlarm test = null;
    for (ScheduledAlarm s : alarms().getScheduledAlarms()) if (shadowOf(s.operation).getRequestCode() == 9000) test = s;
    long in = test.triggerAtTime - System.currentTimeMillis();
    // adhanTestIn(1) asks for one second, but the alarm with request code 9000 lands 4 to 5 s out,
    // so the delay has a 5 s floor.
    assertTrue("clamped to 5 s: " + in, in > 4000 && in <= 5000);
    b.adhanTestCancel();
    for (ScheduledAlarm s : alarms().getScheduledAlarms()) assertTrue(shadowOf(s.operation).getRequestCode() != 9000);

    b.testNotification();
    assertTrue(titles().contains("adhan|إشعار تجريبي|الأذان هيوصلك في معاده إن شاء الله"));

    // Each openSys key maps to its settings action: notif passes the package as EXTRA_APP_PACKAGE,
    // battery has no data check, and the rest carry a package: URI.
    String[][] screens = {{"battery", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
        {"exact", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM}, {"notif", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
        {"fsi", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT}, {"other", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
    for (String[] s : screens) {
      b.openSys(s[0]);
      Intent i = shadowOf(app).getNextStartedActivity();
      assertEquals(s[1], i.getAction());
      assertTrue(s[0].equals("notif") ? app.getPackageName().equals(i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
          : s[0].equals("battery") || ("package:" + app.getPackageName()).equals(i.getDataString()));
    }
  }
}
