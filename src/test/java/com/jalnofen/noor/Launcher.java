package com.jalnofen.noor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here. Robolectric is its Android; this does the phone's part that Robolectric leaves
 * undone: it starts MainActivity as the launcher does, says yes to what the app asks, delivers each alarm
 * whose time has come, runs each service the app starts, and stands in for the phone's compass, GPS,
 * decoders and speaker (the microphone is MicShadow, the geocoder GeocoderShadow). Settings come from the
 * environment: NOOR_FACING (the compass heading, degrees from magnetic north), NOOR_AT=lat,lon (the GPS
 * fix) and NOOR_PLACE (the geocoder's name for it).
 * It reads the page's bridge calls from standard input, one a line: name(arg, …) with JSON literals.
 * Run by ./run; not a test (surefire leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.Extractor.class)
public class Launcher {
  static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  static final Set<Thread> before = Collections.newSetFromMap(new IdentityHashMap<>());
  static final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
  static ShadowActivity.PermissionsRequest answered;
  static int startId;
  static Sensor compass;
  static float facing;

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Request.method(Launcher.class, "app"));
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test public void app() throws Exception {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
    ShadowMediaPlayer.setMediaInfoProvider(ds -> { int ms = lasts(src(ds)); return new ShadowMediaPlayer.MediaInfo(ms, ms < 0 ? -1 : 0); });
    pcmDecoder(new CountDownLatch(0));
    before.addAll(Thread.getAllStackTraces().keySet());
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    facing = Float.parseFloat(System.getenv().getOrDefault("NOOR_FACING", "0"));
    String[] at = System.getenv().getOrDefault("NOOR_AT", "").split(",");
    if (at.length == 2) gps(app, Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
    if (System.getenv("NOOR_PLACE") != null) place(System.getenv("NOOR_PLACE"));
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
      else if (line != null) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        call(bridge, line.trim());
      }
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

  /** One turn of the phone: main looper, started services, and (as host) due alarms, yes to requests, the compass's reading and the decoders' failures. */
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
      SensorManager sm = a.getSystemService(SensorManager.class);
      if (!shadowOf(sm).getListeners().isEmpty()) facing(sm, compass, facing);
      for (MediaPlayer p : new ArrayList<>(players)) {
        ShadowMediaPlayer mp = shadowOf(p);
        if (mp.getState() == ShadowMediaPlayer.State.END) players.remove(p);
        else if (mp.getState() == ShadowMediaPlayer.State.PREPARING && mp.getMediaInfo().getPreparationDelay() < 0)
          mp.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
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

  /** The phone lies flat, facing deg from magnetic north: one rotation-vector reading to the app's listeners. */
  static void facing(SensorManager sm, Sensor rotation, float deg) {
    double half = Math.toRadians(deg) / 2;
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
        .setValues(new float[] {0, 0, (float) -Math.sin(half), (float) Math.cos(half)}).setAccuracy(3).build());
  }

  /** A GPS fix at lat, lon, 12 m wide, taken now. */
  static void gps(Context c, double lat, double lon) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat); fix.setLongitude(lon); fix.setAccuracy(12f); fix.setTime(System.currentTimeMillis());
    shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /** The geocoder names every place so. */
  static void place(String name) {
    Address a = new Address(new Locale("ar"));
    a.setLocality(name);
    GeocoderShadow.places.add(a);
  }

  static String src(DataSource ds) { return ReflectionHelpers.getField(ds, "dataSource"); }

  /**
   * How long a device's MediaPlayer plays src, as the extractor reads it (16 bytes a millisecond): a local
   * file's length, a URL's Content-Length (60 s when it gives none); -1 when it can't open it: a file that
   * doesn't exist, a URL that doesn't answer 200.
   */
  static int lasts(String src) {
    if (!src.startsWith("http")) return new File(src).isFile() ? (int) (new File(src).length() / 16) : -1;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
      c.setConnectTimeout(5000); c.setReadTimeout(5000);
      try {
        long n = c.getContentLengthLong();
        return c.getResponseCode() != 200 ? -1 : n < 0 ? 60000 : (int) (n / 16);
      } finally { c.disconnect(); }
    } catch (IOException e) { return -1; }
  }

  /** The decoder for the extractor's tracks: it hands on each buffer as it is, once the gate is open. */
  static void pcmDecoder(CountDownLatch gate) {
    ShadowMediaCodec.addDecoder("audio/x-pcm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
      try { gate.await(); } catch (InterruptedException e) { }
      out.put(in);
    }));
  }

  /** The extractor's one track for a local file: its bytes as 16-bit mono PCM at 8 kHz. */
  static void track(File f) throws IOException {
    byte[] pcm = Files.readAllBytes(f.toPath());
    MediaFormat fmt = MediaFormat.createAudioFormat("audio/x-pcm", 8000, 1);
    fmt.setLong(MediaFormat.KEY_DURATION, pcm.length * 1000000L / 16000);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), fmt, pcm);
  }

  /** The device's extractor here: each local file it opens is read as one PCM track. */
  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    @Implementation @Override protected void setDataSource(String path) {
      synchronized (Extractor.class) {
        ShadowMediaExtractor.reset();
        try { if (new File(path).isFile()) track(new File(path)); } catch (IOException e) { }
        super.setDataSource(path);
      }
    }

    /** The time of the sample that readSampleData reads next: its byte offset in the track, 16 bytes a millisecond. */
    @Implementation protected long getSampleTime() {
      int t = ReflectionHelpers.getField(this, "selectedTrackIndex");
      return t < 0 ? -1 : read()[t] * 1000L / 16;
    }

    /** Reading goes on from timeUs (an even byte offset, within the track). */
    @Implementation protected void seekTo(long timeUs, int mode) {
      int t = ReflectionHelpers.getField(this, "selectedTrackIndex");
      if (t >= 0) read()[t] = (int) Math.min(timeUs * 16 / 1000, getTrackFormat(t).getLong(MediaFormat.KEY_DURATION) * 16 / 1000) & ~1;
    }

    int[] read() { return ReflectionHelpers.getField(this, "trackSampleReadPositions"); }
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
    int samples = 0, peak = 0;
    synchronized (SpeakerShadow.written) {
      for (short[] s : SpeakerShadow.written) for (short v : s) { samples++; peak = Math.max(peak, Math.abs(v)); }
      SpeakerShadow.written.clear();
    }
    if (samples > 0) System.out.println("speaker: " + samples + " samples, peak " + peak);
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
