package com.jalnofen.noor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts MainActivity as the launcher does; the tests talk to it through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  Application app;
  MainActivity a;
  WebView web;
  MainActivity.Bridge b;

  @Before public void startApp() {
    PageShadow.scripts.clear();
    SpeakerShadow.written.clear();
    Launcher.services.clear();
    AdhanService.nowPlaying = false;
    app = RuntimeEnvironment.getApplication();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Launcher.web(a);
    b = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
    while (shadowOf(app).getNextStartedActivity() != null) { }   // the exact-alarm screen asked for at start
  }

  /** Runs the main looper and the started services until the condition holds (10 s at most). */
  void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      Launcher.pump(a, false);
      if (done.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Launcher.sleep();
    }
  }

  void later(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    Launcher.pump(a, false);
  }

  boolean page(String part) {
    synchronized (PageShadow.scripts) {
      for (String s : PageShadow.scripts) if (s.contains(part)) return true;
    }
    return false;
  }

  ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  Intent intentOf(ShadowAlarmManager.ScheduledAlarm s) {
    return shadowOf(s.operation).getSavedIntent();
  }

  List<Notification> posted() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  List<String> titles() {
    List<String> t = new ArrayList<>();
    for (Notification n : posted()) t.add(n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    return t;
  }
}
