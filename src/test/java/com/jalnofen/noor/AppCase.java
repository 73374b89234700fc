/*
 * Base class for the Robolectric tests. Before each test it clears static state kept by the
 * shadows, Launcher and AdhanService, launches MainActivity and fetches the AndroidBridge object
 * the page calls. Tests then drive the app through that bridge and read results from the shadows:
 * the scripts the page evaluated, posted notifications and scheduled alarms. serve starts a local
 * HTTP server, which is stopped after each test, and until and later advance the looper and the
 * services.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts MainActivity as the launcher does; the tests talk to it through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  Application app;
  ActivityController<MainActivity> ctl;
  MainActivity a;
  WebView web;
  MainActivity.Bridge b;
  HttpServer server;
  /**
   * Synchronized because the server's handler thread adds to it while the test thread reads it.
   */
  final List<String> hits = Collections.synchronizedList(new ArrayList<>());

  @Before public void startApp() {
    // These statics outlive a single test, so they are cleared before each launch.
    PageShadow.scripts.clear();
    SpeakerShadow.written.clear();
    Launcher.services.clear();
    AdhanService.nowPlaying = false;
    app = RuntimeEnvironment.getApplication();
    GeocoderShadow.places.clear();
    a = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
    web = Launcher.web(a);
    b = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
    // Draining every started activity means later getNextStartedActivity checks see only what the
    // test itself triggered.
    while (shadowOf(app).getNextStartedActivity() != null) { }   // the exact-alarm screen asked for at start
  }

  @After public void stopServer() {
    if (server != null) server.stop(0);
  }

  /** A server on this machine for the app's downloads: each path its bytes (from a Range start if asked), else 404. */
  String serve(Map<String, byte[]> files) throws IOException {
    // Port 0 lets the system pick a free port, which the returned base URL carries.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String range = x.getRequestHeaders().getFirst("Range");
      hits.add(x.getRequestURI().getPath() + (range == null ? "" : " " + range));
      byte[] body = files.get(x.getRequestURI().getPath());
      // Only the start offset is used: every non-digit is stripped, so bytes=4096- gives 4096.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      if (body == null) x.sendResponseHeaders(404, -1);
      else {
        // Sends what remains after from, so a 10000-byte file asked from 4096 answers 206 with
        // 5904 bytes.
        x.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        x.getResponseBody().write(body, from, body.length - from);
      }
      x.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Runs the main looper and the started services until the condition holds (10 s at most). */
  void until(BooleanSupplier done) {
    // Fails the test after 10 s of wall time; Launcher.sleep waits 50 ms between polls.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      Launcher.pump(a, false);
      if (done.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Launcher.sleep();
    }
  }

  void later(long ms) {
    // Moves the main looper's virtual clock forward by ms and runs the tasks that come due, then
    // pumps services once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    Launcher.pump(a, false);
  }

  int count(String part) {
    int n = 0;
    // Holds the shared list's lock while iterating it.
    synchronized (PageShadow.scripts) {
      for (String s : PageShadow.scripts) if (s.contains(part)) n++;
    }
    return n;
  }

  boolean page(String part) {
    return count(part) > 0;
  }

  static boolean alive(String thread) {
    // Searches all JVM threads by name and returns true only if one is still running.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread) && t.isAlive()) return true;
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
    // One channel|title|text string per posted notification, the form that AdhanTest's shown()
    // matches.
    for (Notification n : posted()) t.add(n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    return t;
  }
}
