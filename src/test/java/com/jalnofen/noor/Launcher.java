package com.jalnofen.noor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start here. Robolectric is its Android; this does the phone's part that Robolectric leaves
 * undone: it starts MainActivity as the launcher does, says yes to what the app asks, delivers each alarm
 * whose time has come, runs each service the app starts, and plays every media source (a decoder stand-in).
 * It reads the page's bridge calls from standard input, one a line: name(arg, …) with JSON literals.
 * Run by ./run; not a test (surefire leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  static final Set<Thread> before = Collections.newSetFromMap(new IdentityHashMap<>());
  static ShadowActivity.PermissionsRequest answered;
  static int startId;

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Request.method(Launcher.class, "app"));
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test public void app() throws Exception {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    before.addAll(Thread.getAllStackTraces().keySet());
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    Object bridge = shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
    System.out.println("تبيان is up: " + shadowOf(web(a)).getLastLoadedUrl() + "; bridge calls, one a line:");
    int[] shown = {0};
    Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line = null;
    do {
      if (line != null && line.trim().isEmpty()) Thread.sleep(1000);
      else if (line != null) call(bridge, line.trim());
      long end = System.currentTimeMillis() + 30000;
      do { pump(a, true); } while (busy() && System.currentTimeMillis() < end && sleep());
      report(app, shown, seen);
    } while ((line = in.readLine()) != null);
  }

  static WebView web(MainActivity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  static void call(Object bridge, String line) {
    try {
      int p = line.indexOf('(');
      String name = p > 0 ? line.substring(0, p).trim() : line;
      JSONArray args = new JSONArray("[" + (p > 0 ? line.substring(p + 1, line.lastIndexOf(')')) : "") + "]");
      for (Method m : bridge.getClass().getMethods()) {
        if (!m.getName().equals(name) || m.getParameterCount() != args.length()
            || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
        Object[] v = new Object[args.length()];
        for (int i = 0; i < v.length; i++) v[i] = arg(args.get(i), m.getParameterTypes()[i]);
        Object r = m.invoke(bridge, v);
        if (m.getReturnType() != void.class) System.out.println("= " + r);
        return;
      }
      System.out.println("? no bridge method " + name + " taking " + args.length() + " argument(s)");
    } catch (Exception e) {
      System.out.println("? " + line + ": " + e);
    }
  }

  static Object arg(Object v, Class<?> t) {
    if (t == String.class) return v == JSONObject.NULL ? null : String.valueOf(v);
    if (t == boolean.class) return (Boolean) v;
    Number n = (Number) v;
    return t == int.class ? (Object) n.intValue() : t == long.class ? (Object) n.longValue()
        : t == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
  }

  /** One turn of the phone: main looper, started services, and (as host) due alarms and yes to requests. */
  static void pump(MainActivity a, boolean host) {
    if (host) {
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
      ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
      if (r != null && r != answered) {
        answered = r;
        shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
      }
      ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
      for (ShadowAlarmManager.ScheduledAlarm s : new ArrayList<>(am.getScheduledAlarms()))
        if (s.triggerAtTime <= System.currentTimeMillis()) am.fireAlarm(s);
    }
    shadowOf(Looper.getMainLooper()).idle();
    services(host);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Each started service is created once, given its start command, and destroyed once it stops itself. */
  static void services(boolean host) {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      try {
        Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> s = services.get(c);
        if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
        if (host) System.out.println("service " + c.getSimpleName() + " <- " + i.getAction());
        s.withIntent(i).startCommand(0, ++startId);
      } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
    for (Class<?> c : new ArrayList<>(services.keySet()))
      if (shadowOf(services.get(c).get()).isStoppedBySelf()) {
        services.remove(c).destroy();
        if (host) System.out.println("service " + c.getSimpleName() + " stopped");
      }
  }

  static boolean busy() {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && !before.contains(t) && t.getName().matches("Thread-\\d+")) return true;
    return false;
  }

  static boolean sleep() {
    try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
    return true;
  }

  static void report(Application app, int[] shown, Set<Notification> seen) {
    while (shown[0] < PageShadow.scripts.size()) System.out.println("page: " + PageShadow.scripts.get(shown[0]++));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications())
      if (seen.add(n)) System.out.println("notification [" + n.getChannelId() + "] "
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + (n.fullScreenIntent != null ? " (full screen)" : ""));
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("activity " + i);
      if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(i.getAction())) ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }
  }
}
