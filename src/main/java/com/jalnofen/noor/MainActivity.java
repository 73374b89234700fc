/*
 * Hosts one full-screen WebView that loads a bundled HTML page and gives it native features
 * through the Bridge object: recitation playback with volume and reverb, offline copies of audio,
 * voice recording, adhan alarms and their status, a qibla compass, location with a city name,
 * saving images and opening system settings. The page calls Bridge methods, and results come back
 * either as return values or through window.__name(...) hooks run by callJs on the UI thread.
 * Playback state lives in the np* and fx* fields and is only touched on the main thread. The npGen
 * counter is bumped by nativePlay and nativeStop, and every async path compares its captured value
 * against it, so a download or callback from an older request quietly stops. Several Bridge
 * methods post their work with runOnUiThread before touching that shared state.
 */
package com.jalnofen.noor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.PresetReverb;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Set in onCreate, so it refers to the most recently created instance of this activity.
   */
  static MainActivity inst;
  private WebView web;
  /**
   * Pending answer for the page's file input. WebView expects each callback to be answered once,
   * so onShowFileChooser answers a stale one with null before replacing it, and onActivityResult
   * answers and clears it.
   */
  private ValueCallback<Uri[]> fileCb;   // استيراد الترتيل من الجهاز
  /**
   * recRunning is true only after start() succeeded, because stop() on a recorder that never
   * started throws; recFile keeps pointing at the last output so recEnd and recData can read it.
   */
  private MediaRecorder rec; private File recFile; private boolean recRunning;
  /**
   * Request code for the permission batch asked at startup; recording uses 4712 and fetchLocation
   * uses 1002, and onRequestPermissionsResult tells apart only 4712, sending every other code to
   * the pendingLoc check.
   */
  private static final int REQ = 1001;
  /**
   * Sent as User-Agent both on streamed playback (MediaPlayer headers) and on the
   * HttpURLConnection downloads.
   */
  static final String UA = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";
  private static final int AUDIO_REQ = 4711;

  /**
   * While an adhan plays, the first key-down of volume up, volume down or power stops it and
   * consumes the event, so the key does not also change the volume; any exception falls through to
   * normal dispatch.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    try {
      int k = e.getKeyCode();
      if (AdhanService.nowPlaying && e.getAction() == KeyEvent.ACTION_DOWN
        && (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN || k == KeyEvent.KEYCODE_POWER)) {
        AdhanService.stop(this);
        return true;
      }
    } catch (Throwable ig) { }
    return super.dispatchKeyEvent(e);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    inst = this;
    // Must run before setContentView, which Android requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Light status bar that matches the page background; setTheme switches it to the dark colour
    // later.
    getWindow().setStatusBarColor(Color.parseColor("#f4f3ee"));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    web = new WebView(this);
    WebSettings s = web.getSettings();
    // JavaScript is required for the page itself and for the AndroidBridge interface; DOM storage
    // and database keep the page's local data between launches.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(true);
    s.setAllowUniversalAccessFromFileURLs(true);
    // Lets the page start audio from callbacks that are not direct user taps.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setGeolocationEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient() {
      // يربط حقل <input type=file> بمنتقي ملفات أندرويد ← استيراد ترتيل من الجهاز
      @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams fp) {
        // Returns true to take over the request; if the chooser cannot be launched, the callback
        // is dropped and false hands the request back to WebView's default handling. Only audio
        // types are offered, whatever the page's accept list says.
        if (fileCb != null) { try { fileCb.onReceiveValue(null); } catch (Throwable e) {} }
        fileCb = cb;
        try {
          Intent it = new Intent(Intent.ACTION_GET_CONTENT);
          it.addCategory(Intent.CATEGORY_OPENABLE);
          it.setType("audio/*");
          startActivityForResult(Intent.createChooser(it, "اختار تلاوة"), AUDIO_REQ);
          return true;
        } catch (Throwable e) { fileCb = null; return false; }
      }
      @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback c) {
        // Grants location to the asking origin for this request only; the third argument false
        // means the grant is not remembered.
        c.invoke(o, true, false);
      }
    });
    web.setBackgroundColor(Color.parseColor("#f4f3ee"));
    // Exposes Bridge to the page as window.AndroidBridge.
    web.addJavascriptInterface(new Bridge(), "AndroidBridge");
    setContentView(web);
    web.loadUrl("file:///android_asset/www/index.html");

    AdhanScheduler.ensureChannel(this);   // إنشاء القنوات مبكراً
    askPermissions();
  }

  /**
   * Returns "perm" after asking for the microphone; the answer reaches the page as
   * window.__recPerm through request code 4712, and the page has to call recStart again. Returns
   * "ok" once recording runs, or "err" after cleaning up. Each start discards the previous
   * recording, because the same rec.m4a file is reused.
   */
  private String recBegin() {
    try {
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4712);
        return "perm";
      }
      recAbort();
      recFile = new File(getCacheDir(), "rec.m4a");
      try { recFile.delete(); } catch (Throwable x) { }
      // The Context constructor exists from API 31; older releases only have the no-argument one.
      rec = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
      // MediaRecorder needs this order: source, output format, encoder settings, output file,
      // prepare, start. Changing the order throws IllegalStateException, which lands in the catch
      // and returns "err".
      rec.setAudioSource(MediaRecorder.AudioSource.MIC);
      rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      rec.setAudioEncodingBitRate(64000);
      rec.setAudioSamplingRate(44100);
      rec.setAudioChannels(1);
      rec.setMaxDuration(300000);               // ٥ دقائق حد أقصى
      // At 300000 ms the recorder stops on its own; the listener tells the page through __recAuto
      // so it can finish the take as if recStop had been called.
      rec.setOnInfoListener((mr, what, ex) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
          callJs("window.__recAuto && window.__recAuto()");
      });
      rec.setOutputFile(recFile.getAbsolutePath());
      rec.prepare();
      rec.start();
      recRunning = true;
      return "ok";
    } catch (Throwable e) { recAbort(); return "err"; }
  }
  /**
   * Each step has its own try, so a failing stop() still lets release() run; the recorded file is
   * left on disk.
   */
  private void recAbort() {
    if (rec != null) {
      try { if (recRunning) rec.stop(); } catch (Throwable x) { }
      try { rec.release(); } catch (Throwable x) { }
    }
    rec = null; recRunning = false;
  }
  // يرجع حجم الملف كنص (0 معناه ما فيه ملف) — البيانات تُسحب عبر recData()
  private String recEnd() {
    // stop() throws when no valid data was captured; that is ignored, and the size of whatever
    // file exists is still reported.
    try { if (rec != null && recRunning) rec.stop(); } catch (Throwable x) { }
    try { if (rec != null) rec.release(); } catch (Throwable x) { }
    rec = null; recRunning = false;
    return (recFile != null && recFile.exists()) ? String.valueOf(recFile.length()) : "0";
  }

  /**
   * parseResult turns the result code and intent into a Uri array, or null on cancel. Null is
   * still delivered, because the page's file input stays blocked until the callback is answered.
   */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == AUDIO_REQ) {
      if (fileCb != null) {
        Uri[] r = null;
        try { r = WebChromeClient.FileChooserParams.parseResult(res, data); } catch (Throwable e) {}
        fileCb.onReceiveValue(r);
        fileCb = null;
      }
      return;
    }
    super.onActivityResult(req, res, data);
  }

  // أوامر وسائط من زر النظام/الإشعار
  void mediaCmd(final String c) {
    // Commands arrive as strings: "next" and "prev" go to the page through __nativeCtl, while
    // "play", "pause" and "seek:<ms>" act directly on np. For example "seek:90000" seeks to 90 s.
    // A malformed number throws and the command is dropped silently. After a command the page gets
    // the new state and the notification is refreshed.
    runOnUiThread(() -> {
      try {
        if ("next".equals(c) || "prev".equals(c)) {       // أمر تنقل ← نمرّره للصفحة
          callJs("window.__nativeCtl && window.__nativeCtl('" + c + "')");
          return;
        }
        if (np == null) return;
        if ("play".equals(c)) np.start();
        else if ("pause".equals(c)) np.pause();
        else if (c.startsWith("seek:")) np.seekTo((int) Long.parseLong(c.substring(5)));
        callJs("window.__nativeState && window.__nativeState('"
          + (np.isPlaying() ? "playing" : "paused") + "',0,0)");
        mediaRefresh();
      } catch (Throwable e) { }
    });
  }
  // يحدّث إشعار الوسائط (يبدأ الخدمة الأمامية لأول مرة)
  void mediaRefresh() {
    // With a player present, it pushes play state, position and duration to MediaCtl and makes
    // sure the playback service runs; with none, MediaCtl is released. Errors are swallowed so
    // callers on any path can use it.
    try {
      if (np != null) {
        MediaCtl.init(this);
        MediaCtl.update(np.isPlaying(), np.getCurrentPosition(), np.getDuration());
        PlayService.start(this);
      } else MediaCtl.release();
    } catch (Throwable e) { }
  }

  private void callJs(final String js) {
    // evaluateJavascript must run on the UI thread, so callers from worker or bridge threads go
    // through here; the script result is ignored.
    runOnUiThread(() -> { try { web.evaluateJavascript(js, null); } catch (Exception e) {} });
  }

  private SensorEventListener compassL;
  /**
   * Degrees added to the magnetic azimuth to get true north, computed in startCompass from the
   * latitude and longitude passed to it.
   */
  private float declination = 0f;
  /**
   * Time of the last heading sent to the page, used to throttle updates to one per 80 ms.
   */
  private long lastHead = 0;
  /**
   * Latest accelerometer and magnetometer readings, used only when no rotation-vector sensor
   * exists.
   */
  private final float[] gAcc = new float[3], gMag = new float[3];
  private boolean haveAcc = false, haveMag = false;
  /**
   * NaN means no heading yet, so the first reading is taken as is instead of being blended;
   * stopCompass resets it.
   */
  private float smooth = Float.NaN;
  /**
   * Set when fetchLocation had to ask for permission, so the permission result knows a location
   * reply is still owed to the page.
   */
  private boolean pendingLoc = false;

  /**
   * Current player, null when nothing is loaded. The code checks np.sp to see whether the
   * SoftPlayer engine is in use and np.mp for the MediaPlayer engine.
   */
  private Pl np;
  private final Ambient amb = new Ambient();
  /**
   * Last values from fxSet; every new or swapped player gets them through fxApplyPlayer or its
   * setters.
   */
  private float fxVol = 1f; private float fxRevLvl = 0.6f; private boolean fxRev = false;
  private AudioEffect fxReverb; private int fxReverbId = 0;
  private PresetReverb fxIns; private int fxInsSession = -1;
  /**
   * Volume goes to whichever engine plays, but reverb only to the SoftPlayer engine; the
   * MediaPlayer path gets volume alone.
   */
  private void fxApplyPlayer() {
    Pl p = np; if (p == null) return;
    try { p.setVolume(fxVol, fxVol); } catch (Throwable e) {}
    try { if (p.sp != null) p.sp.setReverb(fxRev, fxRevLvl); } catch (Throwable e) {}
  }
  /**
   * Resume point handed to the next npPrepare; it is read once and reset to 0 and false so later
   * plays start from the beginning.
   */
  private int npStartMs = 0; private boolean npStartPaused = false;
  /**
   * npUrl is the page's original URL, not the local path, so fxSwapIfNeeded can look up a local
   * copy; npRate is the last speed asked for; npSoftBad marks that SoftPlayer failed for the
   * current request and is cleared by nativePlay.
   */
  private String npUrl = null; private float npRate = 1f; private boolean npSoftBad = false;
  /**
   * Builds one reverb on audio session 0, the output mix, so it is not tied to one player. Units
   * follow the EnvironmentalReverb API: decay 4200 ms, HF ratio 600 permille (0.6), density and
   * diffusion 1000 permille (full), room level -600 millibels (-6 dB). If both effect types fail,
   * the fields return to null and 0, so a later call tries again.
   */
  private void fxEnsureReverb() {
    if (fxReverb != null) return;
    try {  // EnvironmentalReverb على الجلسة ٠
      EnvironmentalReverb ev = new EnvironmentalReverb(0, 0);
      ev.setDecayTime(4200);       // زمن اضمحلال ٤.٢ث
      ev.setDecayHFRatio((short)600);
      ev.setDensity((short)1000);
      ev.setDiffusion((short)1000);
      ev.setReverbLevel((short)0);
      ev.setRoomLevel((short)-600);
      ev.setReflectionsLevel((short)-500);
      ev.setReflectionsDelay(60);
      ev.setReverbDelay(80);
      ev.setEnabled(true);
      fxReverb = ev; fxReverbId = ev.getId();
    } catch (Throwable e) {
      try {  // إذا فشل EnvironmentalReverb نستعمل PresetReverb كاحتياط
        PresetReverb pr = new PresetReverb(0, 0);
        pr.setPreset(PresetReverb.PRESET_LARGEHALL);
        pr.setEnabled(true);
        fxReverb = pr; fxReverbId = pr.getId();
      } catch (Throwable e2) { fxReverb = null; fxReverbId = 0; }
    }
  }
  /**
   * Disabled before release; a session of -1 means no effect is attached.
   */
  private void fxReleaseIns() {
    try { if (fxIns != null) { fxIns.setEnabled(false); fxIns.release(); } } catch (Throwable e) {}
    fxIns = null; fxInsSession = -1;
  }
  // العكس انطلب والتشغيل على MediaPlayer ← ننقله لـ SoftPlayer من الملف المحلي إن وُجد
  private void fxSwapIfNeeded() {
    // Skips when nothing plays, the URL is unknown, SoftPlayer already plays, reverb is off,
    // SoftPlayer already failed, or an upgrade is in flight. Otherwise it upgrades from the local
    // file when one exists, or from the network URL.
    if (np == null || npUrl == null || np.sp != null || !fxRev || npSoftBad || npUpBusy) return;
    File l = findLocal(npUrl);
    npUpgrade(l != null ? l.getPath() : npUrl, npGen.get());
  }
  private SoftPlayer npUp = null; private boolean npUpBusy = false;  // تهيئة SoftPlayer الخفي لرفع الجلسة
  // يجهّز SoftPlayer صامتاً بالخلفية ثم يبدّل إليه من نفس موضع MediaPlayer الحالي
  private void npUpgrade(final String src, final int gen) {
    // Creates the SoftPlayer at volume 0 from the old position plus 250 ms. Once prepared, it
    // re-seeks to the MediaPlayer's current position plus a 400 ms lead and waits 400 ms, or 150
    // ms when paused, before swapping. For example, with MediaPlayer at 62000 ms and playing,
    // SoftPlayer seeks to 62400, and after 400 ms both are near the same point. The swap is
    // dropped if the generation changed, np was replaced, or npUp was cleared.
    if (np == null || np.mp == null) return;
    final Pl old = np;
    int pos = 0; boolean playing;
    // If the old player cannot report its state, position stays 0 and it is treated as playing.
    try { pos = old.getCurrentPosition(); playing = old.isPlaying(); } catch (Throwable e) { playing = true; }
    npUpBusy = true;
    final boolean wasPlaying = playing;
    final SoftPlayer sp = new SoftPlayer(src, new SoftPlayer.Cb() {
      @Override public void onPrepared() {
        runOnUiThread(() -> {
          if (gen != npGen.get() || np != old || npUp == null) return;
          final SoftPlayer up = npUp;
          int cur, lead;
          try { cur = old.getCurrentPosition(); lead = wasPlaying ? 400 : 0; } catch (Throwable e) { return; }
          up.seekTo(cur + lead);
          if (!wasPlaying) up.pause();
          npH.postDelayed(() -> {
            npUpBusy = false;
            // Checked again after the delay, because nativePlay, nativeStop or a newer upgrade may
            // have run in between. The swap releases the old MediaPlayer and fxApplyPlayer raises
            // the volume from 0 to fxVol.
            if (gen == npGen.get() && np == old && npUp == up) {
              npUp = null;
              np = new Pl(up);
              try { old.release(); } catch (Throwable e) {}
              fxApplyPlayer();
              mediaRefresh();
            }
          }, wasPlaying ? 400 : 150);
        });
      }
      @Override public void onEnd() {
        runOnUiThread(() -> { if (gen == npGen.get() && np != null && np.sp != null)
          callJs("window.__nativeState && window.__nativeState('ended',0,0)"); });
      }
      // Marks SoftPlayer as bad for this request so no further upgrade is tried; the MediaPlayer
      // keeps playing untouched.
      @Override public void onError() {
        runOnUiThread(() -> {
          npUpBusy = false;
          npSoftBad = true;
          if (npUp != null) { npUp.release(); npUp = null; }
        });
      }
    });
    // Only one hidden player may exist, so an earlier one is released before being replaced.
    if (npUp != null) { try { npUp.release(); } catch (Throwable e) {} }
    npUp = sp;
    sp.setSpeed(npRate > 0 ? npRate : 1f);
    sp.setReverb(fxRev, fxRevLvl);
    sp.setVolume(0f);
    sp.prepareAndStart(pos + 250, false);
  }
  /**
   * Main-looper handler for the tick, swap delays and stream timeout, so they run in turn with
   * runOnUiThread tasks and never in parallel with them.
   */
  private final Handler npH = new Handler(Looper.getMainLooper());
  /**
   * Does not change npGen; callers that need to cancel pending callbacks bump it themselves. A
   * SoftPlayer for which isTailing() reports true is detached rather than released.
   */
  private void npStop() {
    if (npUp != null) { try { npUp.release(); } catch (Throwable e) {} npUp = null; }
    npUpBusy = false;
    npH.removeCallbacks(npTick);
    fxReleaseIns();
    if (np != null) {
      try { if (np.sp != null && np.sp.isTailing()) np.sp.detach(); else np.release(); } catch (Throwable e) {}
      np = null;
    }
  }
  // عدّاد التوليد: يميّز callbacks القديمة المتأخرة ويتجاهلها
  private final AtomicInteger npGen = new AtomicInteger();
  /**
   * Reposts itself every 500 ms until npStop removes it, but only sends a 'time' update while
   * playing. npPrepare calls npStop before posting it again, so only one chain runs.
   */
  private final Runnable npTick = new Runnable() {
    @Override public void run() {
      try {
        if (np != null && np.isPlaying())
          callJs("window.__nativeState && window.__nativeState('time',"
            + np.getCurrentPosition() + "," + np.getDuration() + ")");
      } catch (Throwable e) {}
      npH.postDelayed(this, 500);
    }
  };

  // ينزّل الملف للكاش ثم يشغّله محلياً، أو يبلغ الصفحة بالخطأ
  private void npFallback(final String url, final float rate, final int gen) {
    // Downloads into the cache folder, not the permanent library. A changed generation after the
    // download drops the result without notice. Success trims the cache and replays the file on
    // the UI thread; failure sends 'error' with code -2.
    callJs("window.__nativeState && window.__nativeState('loading',0,0)");
    new Thread(() -> {
      File dest = localFor(url, false);               // كاش مؤقت لا المكتبة
      boolean ok = download(url, dest, gen);
      if (gen != npGen.get()) return;                 // تغيّر الطلب أثناء التحميل
      if (ok) { trimCache(); runOnUiThread(() -> npPrepare(dest.getPath(), true, url, rate, gen)); }
      else callJs("window.__nativeState && window.__nativeState('error',-2,0)");
    }).start();
  }

  // يجهّز التشغيل: يوزّع بين محرك العكس (SoftPlayer) ومحرك النظام (MediaPlayer)
  private void npPrepare(final String src, final boolean isFile, final String url, final float rate, final int gen) {
    // Chooses the engine: SoftPlayer when reverb is on and has not failed, MediaPlayer otherwise.
    // Both branches call npStop first and report 'loading', then 'playing' or 'paused' with the
    // duration when ready. If SoftPlayer fails, this method runs again with npSoftBad set,
    // carrying the position and pause state, so playback continues on MediaPlayer.
    if (gen != npGen.get()) return;              // تغيّر الطلب في الأثناء
    npUrl = url; npRate = rate;
    if (fxRev && !npSoftBad) {                   // عكس مطلوب → SoftPlayer
      npStop();
      final int startMs = npStartMs; final boolean sPaused = npStartPaused;
      npStartMs = 0; npStartPaused = false;
      final SoftPlayer sp = new SoftPlayer(src, new SoftPlayer.Cb() {
        @Override public void onPrepared() {
          runOnUiThread(() -> {
            if (gen != npGen.get()) return;
            fxApplyPlayer();
            PlayService.start(MainActivity.this);
            npH.post(npTick);
            npH.postDelayed(() -> mediaRefresh(), 500);
            callJs("window.__nativeState && window.__nativeState('"
              + (sPaused ? "paused" : "playing") + "',0," + (np==null?0:np.getDuration()) + ")");
          });
        }
        @Override public void onEnd() {
          runOnUiThread(() -> { if (gen == npGen.get())
            callJs("window.__nativeState && window.__nativeState('ended',0,0)"); });
        }
        @Override public void onError() {
          runOnUiThread(() -> {
            if (gen != npGen.get()) return;
            npSoftBad = true;                    // SoftPlayer فشل ← نرجع لـ MediaPlayer من نفس الموضع
            try { if (np != null && np.sp != null) {
              npStartMs = np.getCurrentPosition();
              // wantPlaying tells whether the user had paused, so the fallback resumes in the same
              // state instead of starting playback.
              npStartPaused = !np.sp.wantPlaying();   // ما نكبس play بالخطأ لو كان paused
            } } catch (Throwable e) {}
            npPrepare(src, isFile, url, rate, gen);
          });
        }
      });
      np = new Pl(sp);
      sp.setSpeed(rate > 0 ? rate : 1f);
      sp.setReverb(fxRev, fxRevLvl);
      sp.setVolume(fxVol);
      callJs("window.__nativeState && window.__nativeState('loading',0,0)");
      sp.prepareAndStart(startMs, sPaused);
      return;
    }
    npStop();
    // ok[0] marks prepared and ok[1] marks handled. The error listener and the 12 s timeout both
    // check ok[1], so only one of them can start the download fallback.
    final boolean[] ok = { false, false };   // [prepared, handled]
    try {
      MediaPlayer m = new MediaPlayer();
      np = new Pl(m);
      m.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
      m.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      if (isFile) m.setDataSource(src);
      else {
        HashMap<String,String> h = new HashMap<>();
        h.put("User-Agent", UA);
        m.setDataSource(this, Uri.parse(src), h);
      }
      m.setOnPreparedListener(mp -> {
        if (gen != npGen.get() || ok[1]) return;
        ok[0] = true;
        fxApplyPlayer();
        PlayService.start(this);
        // Speed is set before start, because setting nonzero playback params on a prepared
        // MediaPlayer can itself start playback.
        if (rate > 0) { try { mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(rate)); } catch (Throwable e) {} }
        mp.start();
        // Starts first, then seeks and pauses when resuming a paused session.
        if (npStartMs > 0) {                     // يكمل من الموضع المحفوظ (ويبقى paused إن كان)
          try { mp.seekTo(npStartMs); } catch (Throwable e) {}
          if (npStartPaused) mp.pause();
        }
        npStartMs = 0; npStartPaused = false;
        npH.post(npTick);
        npH.postDelayed(() -> mediaRefresh(), 500);
        callJs("window.__nativeState && window.__nativeState('"
          + (mp.isPlaying() ? "playing" : "paused") + "',0," + mp.getDuration() + ")");
      });
      m.setOnCompletionListener(mp -> { if (gen == npGen.get()) callJs("window.__nativeState && window.__nativeState('ended',0,0)"); });
      // Returns true in every case so MediaPlayer does not also fire the completion listener. A
      // failed stream falls back to downloading; a failed local file is deleted so the next play
      // fetches it again, and the page gets MediaPlayer's what and extra codes.
      m.setOnErrorListener((mp, w, e) -> {
        if (gen != npGen.get() || ok[1]) return true;
        ok[1] = true;
        if (!isFile) npFallback(url, rate, gen);   // بث الشبكة فشل ← جرّب التحميل
        else {
          try { new File(src).delete(); } catch (Throwable x) {}   // ملف محلي تالف ← نحذفه
          callJs("window.__nativeState && window.__nativeState('error'," + w + "," + e + ")");
        }
        return true;
      });
      callJs("window.__nativeState && window.__nativeState('loading',0,0)");
      m.prepareAsync();
      // The timeout applies to network streams only; local files either prepare or hit the error
      // listener.
      if (!isFile) npH.postDelayed(() -> {   // مهلة ١٢ث: البث ما جهز ← جرّب التحميل
        if (gen == npGen.get() && !ok[0] && !ok[1]) { ok[1] = true; npFallback(url, rate, gen); }
      }, 12000);
    } catch (Throwable e) {
      if (!isFile) npFallback(url, rate, gen);
      else callJs("window.__nativeState && window.__nativeState('error',-1,0)");
    }
  }

  // يبقي خدمة التشغيل ما دام فيه تلاوة أو صوت خلفي
  private void fxKeepAlive() { mediaRefresh();
    // Refreshes the notification first, then stops the service only when there is no player and
    // ambient sound is inactive.
    if (np == null && !amb.active()) PlayService.stop(this); else PlayService.start(this); }

  // المكتبة الصوتية على الجوّال: نسخة داخلية دائمة (لا يمسحها مسح الكاش) + نسخة كاش مؤقتة
  private File localFor(String url, boolean internal) {
    String key = url.replaceAll("^https?://", "").replaceAll("[^A-Za-z0-9]", "_");
    File dir = internal ? new File(getFilesDir(), "audio") : new File(getCacheDir(), "aud");
    dir.mkdirs(); return new File(dir, key + ".mp3");
  }
  /**
   * Files of 10000 bytes or less count as missing, the same floor download applies to a finished
   * file.
   */
  private File findLocal(String url) {        // المكتبة الدائمة أولاً، ثم الكاش
    File d = localFor(url, true);
    if (d.exists() && d.length() > 10000) return d;
    File c = localFor(url, false);
    if (c.exists() && c.length() > 10000) return c;
    return null;
  }
  /**
   * Returns true only after the whole copy; IOExceptions go to the caller, which in saveOffline
   * counts them as not saved.
   */
  private boolean copyFile(File s, File d) throws IOException {
    try (InputStream i = new FileInputStream(s);
         FileOutputStream o = new FileOutputStream(d)) {
      byte[] b = new byte[32768]; int n; while ((n = i.read(b)) > 0) o.write(b, 0, n);
    } return true;
  }
  /**
   * Deletes oldest-first by modification time until the total is at most 300 MiB (314572800
   * bytes). For example, 320 MiB with a 25 MiB oldest file ends at 295 MiB after one deletion.
   * Every file in cache/aud counts, including .part files.
   */
  private void trimCache() {                  // أقدم ملفات الكاش تنمسح..
    try {                                     // ..إذا الكاش فاق ٣٠٠ ميجا
      File[] fl = new File(getCacheDir(), "aud").listFiles(); if (fl == null) return;
      long tot = 0; for (File f : fl) tot += f.length();
      Arrays.sort(fl, (a,b) -> Long.compare(a.lastModified(), b.lastModified()));
      for (File f : fl) { if (tot <= 300L*1024*1024) break; tot -= f.length(); f.delete(); }
    } catch (Throwable e) {}
  }
  // ثلاث محاولات؛ يتوقف فوراً إذا تغيّر التوليد (لما gen >= 0)
  private boolean download(String url, File d, int gen) {
    // A gen of -1 means the download is not tied to playback (saveOffline, prefetch) and is never
    // cancelled. The body goes to a .part file and is renamed only when it matches Content-Length
    // (when the server sends one) and has at least 10000 bytes. A non-200 reply or an exception
    // waits 800 ms before the next of three attempts; a short or mismatched file is deleted and
    // retried. A failed rename returns false without retrying.
    for (int att = 0; att < 3; att++) {
      if (gen >= 0 && gen != npGen.get()) return false;
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "audio/mpeg,audio/*;q=0.9,*/*;q=0.5");
        if (c.getResponseCode() != 200) { Thread.sleep(800); continue; }
        int total = c.getContentLength();
        File tmp = new File(d.getPath()+".part");
        int n; long done = 0;
        try (InputStream is = c.getInputStream();
             FileOutputStream os = new FileOutputStream(tmp)) {
          byte[] b = new byte[32768];
          while ((n = is.read(b)) > 0) {
            os.write(b, 0, n); done += n;
            if (gen >= 0 && gen != npGen.get()) return false;   // تغيّر الطلب: توقّف
          }
        }
        if ((total > 0 && done != total) || done < 10000) { tmp.delete(); continue; }
        return tmp.renameTo(d);   // ما ننقل إلا الملف الكامل
      } catch (Throwable e) { try { Thread.sleep(800); } catch (Throwable x) {} }
      finally { if (c != null) c.disconnect(); }
    }
    return false;
  }

  /**
   * WebView calls these methods on its own background thread, not the UI thread, which is why
   * those that touch players, views or sensors post their work.
   */
  public class Bridge {
    @JavascriptInterface public String appVersion() {
      // Returns the package versionCode as text, or "0" when it cannot be read.
      try { return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode); }
      catch (Exception e) { return "0"; }
    }
    @JavascriptInterface public void updCheck(String apiUrl) { Upd.check(MainActivity.this, web, apiUrl); }
    @JavascriptInterface public void updInstall(String url, String sizeStr) {
      // An unparsable size becomes 0; this path sends no hash and no resume offset.
      long s = 0; try { s = Long.parseLong(sizeStr); } catch (Exception e) {}
      Upd.install(MainActivity.this, web, url, s, null, 0L);
    }
    @JavascriptInterface public void updInstall2(String url, String sizeStr, String sha256, String resumeFromStr) {
      long s = 0; try { s = Long.parseLong(sizeStr); } catch (Exception e) {}
      long resumeFrom = 0; try { resumeFrom = Long.parseLong(resumeFromStr); } catch (Exception e) {}
      Upd.install(MainActivity.this, web, url, s, sha256, resumeFrom);
    }
    // إعدادات الصوت: مستوى التلاوة + العكس + مستويات الأصوات الخلفية. الخدمة تبدأ عند أي صوت خلفي
    @JavascriptInterface public boolean fxSet(String jsonStr) {
      // vol defaults to 1, revLvl to 0.6 and rev to false. The fields are written on the bridge
      // thread and then used on the UI thread. Returns false only when the JSON cannot be parsed.
      try {
        JSONObject o = new JSONObject(jsonStr);
        fxVol = (float) o.optDouble("vol", 1);
        fxRevLvl = (float) o.optDouble("revLvl", .6);
        fxRev = o.optBoolean("rev", false);
        final JSONObject amb = o.optJSONObject("amb");
        runOnUiThread(() -> {
          fxSwapIfNeeded();    // صار عكس؟ ارفع الجلسة خلف الكواليس
          fxApplyPlayer();
          // The local JSONObject shadows the Ambient field of the same name, hence
          // MainActivity.this.amb. Each id in AmbientSynth.IDS gets its level, 0 when missing, and
          // all become 0 when "amb" is absent.
          for (String id : AmbientSynth.IDS)
            MainActivity.this.amb.set(id, amb == null ? 0f : (float) amb.optDouble(id, 0));
          // أي صوت خلفي مفعّل ← شغّل خدمة التشغيل
          if (amb != null) {
            boolean any = false;
            // Levels at or below 0.001 count as silent, so only an audible ambient sound starts
            // the service; stopping it is left to fxKeepAlive.
            for (String id : AmbientSynth.IDS) if (amb.optDouble(id, 0) > .001) any = true;
            if (any) PlayService.start(MainActivity.this);
          }
        });
        return true;
      } catch (Throwable e) { return false; }
    }
    // عكس الصوت مدعوم؟
    @JavascriptInterface public boolean reverbSupported() {
      // Always reports support, whatever the device's effects offer.
      return true;
    }
    @JavascriptInterface public void ambStop() {
      runOnUiThread(() -> { amb.hardStop(); fxKeepAlive(); });
    }
    // يشغّل رابطاً: من الملف المحلي إن وُجد، وإلا من الشبكة
    @JavascriptInterface public void nativePlay(final String src, final float rate) {
      // The generation is bumped on the bridge thread, before the UI task runs, so an in-flight
      // download or callback of the previous request sees the mismatch at once.
      final int gen = npGen.incrementAndGet();   // ألغِ أي طلب سابق
      npSoftBad = false;                         // تشغيل جديد ← جرّب SoftPlayer من جديد
      npStartMs = 0; npStartPaused = false;
      runOnUiThread(() -> {
        File l = findLocal(src);                 // مكتبة/كاش أولاً
        if (l != null) npPrepare(l.getPath(), true, src, rate, gen);
        else npPrepare(src, false, src, rate, gen);
      });
    }
    /**
     * The rate is saved even when nothing plays, so the next engine or swap uses it.
     */
    @JavascriptInterface public void nativeRate(final float r) {
      runOnUiThread(() -> {
        npRate = r;                              // snapshot لتبديلات المحرك القادمة
        try {
          if (np == null) return;
          if (np.sp != null) np.sp.setSpeed(r);
          else if (np.mp != null) { boolean was = np.mp.isPlaying();
            // setPlaybackParams with a nonzero speed can start a paused MediaPlayer, so a paused
            // player is paused again afterwards.
            np.mp.setPlaybackParams(np.mp.getPlaybackParams().setSpeed(r));
            if (!was) np.mp.pause(); }
        } catch (Throwable e) {}
      });
    }
    @JavascriptInterface public void nativeSeek(final float fr) {
      runOnUiThread(() -> { try {
        // The fraction is clamped to 0..1 and scaled by the duration: 0.25 of 200000 ms seeks to
        // 50000. It does nothing while the duration is unknown (0 or less).
        if (np != null && np.getDuration() > 0)
          np.seekTo((int)(np.getDuration() * Math.max(0, Math.min(1, fr))));
      } catch (Throwable e) {} });
    }
    @JavascriptInterface public boolean isOnline() {
      // Reports true when the check itself throws, so the page then acts as if online.
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
      } catch (Throwable e) { return true; }
    }
    // طبقة أوفلاين: هل التلاوة محفوظة داخل التطبيق (تبقى بعد مسح الكاش)؟
    @JavascriptInterface public boolean hasSaved(String url) {
      // Looks only at the permanent library, not at the cache.
      File f = localFor(url, true); return f.exists() && f.length() > 10000;
    }
    @JavascriptInterface public void saveOffline(final String url) {
      // Reuses a valid permanent copy, then copies a valid cached one, and only downloads as a
      // last resort, with gen -1 so playback changes do not cancel it. The page gets 'done' or
      // 'fail' through __dlState, without the URL.
      new Thread(() -> {
        File d = localFor(url, true);
        boolean ok = d.exists() && d.length() > 10000;
        if (!ok) { File c = localFor(url, false);       // جاهزة بالكاش؟ انسخها داخلياً بلا تحميل
          if (c.exists() && c.length() > 10000) { try { ok = copyFile(c, d); } catch (Throwable e) {} } }
        if (!ok) ok = download(url, d, -1);             // غير موجودة؟ حمّلها
        callJs("window.__dlState && window.__dlState('" + (ok ? "done" : "fail") + "')");
      }).start();
    }
    // تحميل مسبق للكاش بالخلفية إن لم تكن محفوظة
    @JavascriptInterface public void prefetch(final String url) {
      // Does nothing when a permanent or cached copy already exists; the result is never reported
      // to the page.
      new Thread(() -> {
        if (findLocal(url) != null) return;             // محفوظة/بالكاش أصلاً
        File d = localFor(url, false);
        if (download(url, d, -1)) trimCache();
      }).start();
    }
    @JavascriptInterface public void nativeToggle() {
      runOnUiThread(() -> {
        try {
          if (np == null) return;
          // Toggles whichever engine np wraps, then reports the new state and refreshes the
          // notification.
          if (np.isPlaying()) np.pause(); else np.start();
          callJs("window.__nativeState && window.__nativeState('"
            + (np.isPlaying() ? "playing" : "paused") + "',0,0)");
          mediaRefresh();
        } catch (Throwable e) {}
      });
    }
    // بيانات إشعار الوسائط (العنوان والوصف)
    @JavascriptInterface public void mediaMeta(final String t, final String s) {
      // Null title or subtitle falls back to fixed defaults; the refresh runs on the UI thread.
      MediaCtl.title = t == null ? "تبيان" : t;
      MediaCtl.sub = s == null ? "" : s;
      runOnUiThread(() -> mediaRefresh());
    }
    // تسجيل صوتي — يسجّل ملف داخل الكاش ويرجعه base64
    @JavascriptInterface public String recStart() { return recBegin(); }
    /**
     * Returns the file size in bytes as text; the page fetches the audio itself through recData.
     */
    @JavascriptInterface public String recStop() { return recEnd(); }
    /**
     * Loads the whole recording into memory and returns it as one Base64 line; any failure,
     * including no recording yet, returns an empty string.
     */
    @JavascriptInterface public String recData() {
      try {
        FileInputStream fi = new FileInputStream(recFile);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = fi.read(buf)) > 0) bo.write(buf, 0, n);
        fi.close();
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
      } catch (Throwable e) { return ""; }
    }
    @JavascriptInterface public void nativeStop() {
      // Bumped on the bridge thread, so downloads stop at their next check even before npStop
      // runs.
      npGen.incrementAndGet();                   // ألغِ أي تحميل جاري
      runOnUiThread(() -> { npStop(); fxKeepAlive(); });
    }
    // منبّهات الأذان
    @JavascriptInterface public void scheduleAdhan(String json) {
      // Passes the page's JSON straight to AdhanScheduler.
      AdhanScheduler.schedule(MainActivity.this, json);
    }
    @JavascriptInterface public void setWidgetData(String json) {
      NoorWidgets.save(MainActivity.this, json);
    }
    // حالة منبّهات الأذان وأذونات الجهاز كـ JSON
    @JavascriptInterface public String adhanStatus() {
      // Builds one JSON snapshot for the page. "exact" is true below API 31, where exact alarms
      // need no special permission, and "fsi" is true below API 34 for the same reason. "notif" is
      // true when no NotificationManager is found, and "channel" is false only when the adhan
      // channel exists with importance NONE. Any exception, for example from a missing
      // AudioManager, returns "{}".
      try {
        JSONObject r = new JSONObject();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        r.put("exact", Build.VERSION.SDK_INT < 31 || (am != null && am.canScheduleExactAlarms()));
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        r.put("notif", nm == null || nm.areNotificationsEnabled());
        boolean chOn = true;   // قناة الأذان معطّلة؟
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
          NotificationChannel ch = nm.getNotificationChannel(AdhanScheduler.CHANNEL);
          if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) chOn = false;
        }
        r.put("channel", chOn);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        r.put("battery", pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()));
        // مستوى صوت المنبّه
        AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        r.put("alarmVol", am2.getStreamVolume(AudioManager.STREAM_ALARM));
        r.put("alarmMax", am2.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        r.put("next", AdhanScheduler.nextAlarm(MainActivity.this));
        AlarmManager.AlarmClockInfo nc =
          am == null ? null : am.getNextAlarmClock();
        r.put("nextClock", nc == null ? 0L : nc.getTriggerTime());
        r.put("armed", AdhanScheduler.armedJson(MainActivity.this));
        r.put("log", AdhanLog.read(MainActivity.this).toString());
        r.put("fsi", Build.VERSION.SDK_INT < 34
          || (nm != null && nm.canUseFullScreenIntent()));
        r.put("maker", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("sdk", Build.VERSION.SDK_INT);
        return r.toString();
      } catch (Throwable e) { return "{}"; }
    }
    @JavascriptInterface public void adhanTestCancel() {
      AdhanScheduler.cancelTest(MainActivity.this);
    }
    // منبّه تجربة بعد عدد ثوانٍ (بين ٥ و٦٠٠)
    @JavascriptInterface public boolean adhanTestIn(int sec) {
      // Clamps the delay to 5..600 s, so 2 becomes 5 and 1000 becomes 600; true when the scheduler
      // returns a positive time.
      return AdhanScheduler.testIn(MainActivity.this, Math.max(5, Math.min(600, sec))) > 0L;
    }
    // يفتح صفحة إعدادات النظام المطلوبة، وإلا صفحة تفاصيل التطبيق
    @JavascriptInterface public void openSys(final String what) {
      // Each named page is used only on the API level that has it; unknown names and older
      // releases open the app details page, which is also the retry when the first launch throws.
      runOnUiThread(() -> {
        try {
          Intent it;
          if ("battery".equals(what))
            it = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          else if ("exact".equals(what) && Build.VERSION.SDK_INT >= 31)
            it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:" + getPackageName()));
          else if ("notif".equals(what) && Build.VERSION.SDK_INT >= 26)
            it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          else if ("fsi".equals(what) && Build.VERSION.SDK_INT >= 34)
            it = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
              Uri.parse("package:" + getPackageName()));
          else
            it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName()));
          startActivity(it);
        } catch (Throwable e) {
          try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName())));
          } catch (Throwable x) {}
        }
      });
    }
    @JavascriptInterface public void testNotification() {
      AdhanScheduler.notifyNow(MainActivity.this,
        "إشعار تجريبي", "الأذان هيوصلك في معاده إن شاء الله", true);
    }
    // شريط الحالة يصبغ بلون المظهر + أيقونات الحالة تنعكس ← غامق/فاتح واضحة
    @JavascriptInterface public void setTheme(final String name) {
      // "dark" and "black" give a dark bar and clear the light-status flag so the icons turn
      // light; every other name restores the light bar.
      runOnUiThread(() -> {
        boolean dark = "dark".equals(name) || "black".equals(name);
        getWindow().setStatusBarColor(Color.parseColor(dark ? "#0c1411" : "#f4f3ee"));
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      });
    }
    // ---- البوصلة: اتجاه القبلة ----
    // نوع الحساس المتاح: rotation = حساس دوران / mag = تسارع + مغناطيس / none = ما عندك بوصلة
    @JavascriptInterface public String compassInfo() {
      // Preference order matches startCompass: rotation vector first, then accelerometer plus
      // magnetometer.
      SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      if (sm == null) return "none";
      if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) return "rotation";
      if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
          && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) return "mag";
      return "none";
    }
    @JavascriptInterface public void compassStart(double lat, double lon) {
      runOnUiThread(() -> startCompass(lat, lon));
    }
    @JavascriptInterface public void compassStop() {
      runOnUiThread(() -> stopCompass());
    }
    // ---- GPS: الموقع + اسم المدينة ----
    @JavascriptInterface public void getLocation() {
      // Posted to the main looper because fetchLocation may request permissions and registers
      // listeners on that looper.
      new Handler(Looper.getMainLooper()).post(() -> fetchLocation());
    }
    // ---- الأذان الجاري وتجربة صوت الأذان ----
    @JavascriptInterface public String adhanNow() {
      // Returns the voice now playing, or an empty string when no adhan plays.
      return AdhanService.nowPlaying ? AdhanService.nowVoice : "";
    }
    @JavascriptInterface public void previewAdhan(String voice) {
      // Acts as a toggle: pressing the voice that is already playing only stops it, while another
      // voice stops the current one and starts the new one.
      if (AdhanService.nowPlaying) {           // أذان شغّال ← أوقفه
        AdhanService.stop(MainActivity.this);
        if (voice.equals(AdhanService.nowVoice)) return;  // نفس الزر = طفّي وبس
      }
      AdhanService.start(MainActivity.this, voice, "تجربة صوت الأذان");
    }
    // ---- فتح رابط بالمتصفح الافتراضي ----
    @JavascriptInterface public void openUrl(String u) {
      try {
        // Only https links are handed to the system browser; NEW_TASK lets the intent start from
        // this call path.
        if (u == null || !u.startsWith("https://")) return;   // HTTPS فقط
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
      } catch (Exception e) {}
    }
    // ---- حفظ صورة PNG بمعرض الجوال ----
    @JavascriptInterface public boolean saveImage(String base64, String name) {
      // From API 29 the image goes through MediaStore into Pictures/Noor and needs no storage
      // permission; older releases write to the app's own Pictures folder. Returns false on any
      // failure.
      try {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {      // MediaStore (بدون صلاحية تخزين)
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
          cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
          cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Noor");
          Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
          if (uri == null) return false;
          out = getContentResolver().openOutputStream(uri);
        } else {                                // أندرويد أقدم: مجلد الصور الخاص بالتطبيق
          File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
          if (dir == null) return false;
          dir.mkdirs();
          File f = new File(dir, name);
          // Rejects names whose canonical path leaves the folder, such as "../x.png", before any
          // file is created.
          if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return false;
          out = new FileOutputStream(f);
        }
        out.write(data); out.close();
        return true;
      } catch (Exception e) { return false; }
    }
    @JavascriptInterface public void stopAdhan() {
      AdhanService.stop(MainActivity.this);
    }
  }

  /**
   * stopCompass first clears any earlier listener and smoothing state. Declination uses the given
   * coordinates at sea level and the current time. A heading of -1 tells the page there is no
   * working compass.
   */
  private void startCompass(final double lat, final double lon) {
    stopCompass();
    SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    if (sm == null) { callJs("window.__onHeading && window.__onHeading(-1,0)"); return; }
    try {  // الشمال الحقيقي (انحراف مغناطيسي)
      GeomagneticField gmf = new GeomagneticField((float) lat, (float) lon, 0f,
        System.currentTimeMillis());
      declination = gmf.getDeclination();
    } catch (Exception e) { declination = 0f; }

    Sensor rotSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    compassL = new SensorEventListener() {
      @Override public void onAccuracyChanged(Sensor s, int a) {}
      @Override public void onSensorChanged(SensorEvent ev) {
        float[] R = new float[9], o = new float[3];
        // حساس الدوران: مصفوفة الدوران مباشرة
        if (ev.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
          SensorManager.getRotationMatrixFromVector(R, ev.values);
        } else if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          // Accelerometer events only store readings; headings are computed on magnetic events
          // once an accelerometer reading exists.
          System.arraycopy(ev.values, 0, gAcc, 0, 3); haveAcc = true; return;
        } else { // مغناطيس: نحتاج التسارع معه
          System.arraycopy(ev.values, 0, gMag, 0, 3); haveMag = true;
          if (!haveAcc) return;
          // getRotationMatrix returns false when the readings give no usable matrix, for example
          // in free fall, and that event is skipped.
          if (!SensorManager.getRotationMatrix(R, null, gAcc, gMag)) return;
        }
        float[] out = new float[9];
        // Remapping X to X and Y to Y leaves the matrix unchanged, so the azimuth assumes the
        // phone lies roughly flat.
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
          SensorManager.AXIS_Y, out);
        SensorManager.getOrientation(out, o);
        // getOrientation gives the azimuth in radians from -π to π, so this is -180..180 degrees.
        float az = (float) Math.toDegrees(o[0]);     // من الشمال المغناطيسي
        // Adding 360 before the modulo keeps the result in 0..360: az -170 with declination 4
        // gives (−166+360)%360 = 194.
        float heading = (az + declination + 360f) % 360f; // + الانحراف = الشمال الحقيقي
        // نعومة التأرجح
        if (Float.isNaN(smooth)) smooth = heading;
        else {  // تنعيم مع مراعاة الالتفاف عند ٣٦٠
          // d is the shortest signed turn from smooth to heading, and smooth moves 20% of it. For
          // smooth 350 and heading 10: d = ((10−350+540)%360)−180 = 20, so smooth becomes
          // (350+4+360)%360 = 354, crossing north instead of turning the long way.
          float d = ((heading - smooth + 540f) % 360f) - 180f;
          smooth = (smooth + 0.2f * d + 360f) % 360f;
        }
        long now = System.currentTimeMillis();
        // At most one update per 80 ms, about 12 per second, reaches the page; smoothing still
        // runs on every event.
        if (now - lastHead < 80) return;
        lastHead = now;
        callJs("window.__onHeading && window.__onHeading(" + smooth + "," + ev.accuracy + ")");
      }
    };
    boolean ok = false;
    // If only one of the two fallback sensors registers, stopCompass unregisters both and the page
    // gets -1.
    if (rotSensor != null) ok = sm.registerListener(compassL, rotSensor,
      SensorManager.SENSOR_DELAY_UI);
    else if (acc != null && mag != null) {
      // نسجّل الاثنين؛ فشل أي منهما ← نلغي الكل
      boolean oa = sm.registerListener(compassL, acc, SensorManager.SENSOR_DELAY_UI);
      boolean om = sm.registerListener(compassL, mag, SensorManager.SENSOR_DELAY_UI);
      ok = oa && om;
    }
    if (!ok) { stopCompass(); callJs("window.__onHeading && window.__onHeading(-1,0)"); }
  }
  private void stopCompass() {
    SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    if (sm != null && compassL != null) sm.unregisterListener(compassL);
    compassL = null; smooth = Float.NaN; haveAcc = false; haveMag = false;
  }
  @Override protected void onPause() {
    // The compass stays off after returning until the page calls compassStart again;
    // __compassPaused lets the page reflect that.
    stopCompass();  // وفّر البطارية لما تنقفل الصفحة
    callJs("window.__compassPaused && window.__compassPaused()");
    super.onPause();
  }

  /**
   * Asks in one batch for notifications (API 33+) and location when neither fine nor coarse is
   * granted. On API 31+ it also opens the exact-alarm settings page on every launch while that
   * permission is missing.
   */
  private void askPermissions() {
    List<String> p = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED)
      p.add(Manifest.permission.POST_NOTIFICATIONS);
    if (!locationAllowed()) {
      p.add(Manifest.permission.ACCESS_FINE_LOCATION);
      p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!p.isEmpty()) requestPermissions(p.toArray(new String[0]), REQ);
    // الإنذار الدقيق غير مسموح ← نفتح صفحة الإذن بالإعدادات
    if (Build.VERSION.SDK_INT >= 31) {
      try {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null && !am.canScheduleExactAlarms())
          startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception e) {}
    }
  }

  /**
   * Code 4712 reports whether the first result was granted to __recPerm. Any other code only
   * matters when a location request is pending: it fetches again if location is now allowed,
   * otherwise it reports "denied".
   */
  @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
    super.onRequestPermissionsResult(rc, perms, res);
    if (rc == 4712) {
      callJs("window.__recPerm && window.__recPerm(" + (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) + ")");
      return;
    }
    if (pendingLoc && locationAllowed()) {
      pendingLoc = false; fetchLocation();
    } else if (pendingLoc) {
      pendingLoc = false;
      callJs("window.__onLocation && window.__onLocation('{\"err\":\"denied\"}')");
    }
  }

  // يرسل الإحداثيات لـ JS مع اسم المدينة (بخيط مستقل)
  private void reportFix(final Location loc) {
    // The Geocoder lookup can block, so it runs on a worker thread with Arabic place names. The
    // label falls back from locality to sub-admin area to admin area, then to an empty string.
    new Thread(() -> {
      String city = "";
      try {
        List<Address> l = new Geocoder(MainActivity.this, new Locale("ar"))
          .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        if (l != null && !l.isEmpty()) {
          Address a = l.get(0);
          city = a.getLocality() != null ? a.getLocality()
            : a.getSubAdminArea() != null ? a.getSubAdminArea()
            : a.getAdminArea() != null ? a.getAdminArea() : "";
        }
      } catch (Exception e) { city = ""; }
      // The JSON is placed inside a single-quoted JavaScript string, so double quotes are removed
      // from the label and apostrophes become spaces.
      String json = "{\"lat\":" + loc.getLatitude() + ",\"lon\":" + loc.getLongitude()
        + ",\"acc\":" + loc.getAccuracy() + ",\"label\":\"" + city.replace("\"", "").replace("'", " ") + "\"}";
      callJs("window.__onLocation && window.__onLocation('" + json + "')");
    }).start();
  }

  // الموقع التقريبي وحده يكفي
  private boolean locationAllowed() {
    // Either fine or coarse permission is enough.
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Without permission, it sets pendingLoc, asks, and returns. Otherwise it sends the newest
   * last-known fix from any enabled provider. With no stored fix, it requests one update from
   * network and GPS, and the first answer wins. The page gets "off" when neither provider is
   * enabled, and "timeout" after 20 s.
   */
  private void fetchLocation() {
    if (!locationAllowed()) {
      pendingLoc = true;
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION},
        1002);
      return;
    }
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) { fetchLocationLegacy(); return; }
    String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER};
    Location best = null;
    for (String p : providers) try {
      if (!lm.isProviderEnabled(p)) continue;
      Location l = lm.getLastKnownLocation(p);   // كل مزوّد بـ try مستقل
      if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
    } catch (Exception e) { }
    if (best != null) { reportFix(best); return; }

    // ما فيه موقع محفوظ ← نطلب تحديثاً واحداً
    final boolean[] done = {false};
    final LocationListener[] ref = new LocationListener[1];
    ref[0] = new LocationListener() {
      @Override public void onLocationChanged(Location l) {
        // done makes the first answer from either provider, or the timeout, the only one reported,
        // and removeUpdates drops the other request.
        if (done[0]) return; done[0] = true;
        try { lm.removeUpdates(this); } catch (Exception e) {}
        reportFix(l);
      }
      @Override public void onStatusChanged(String s, int i, Bundle b) {}
      @Override public void onProviderEnabled(String s) {}
      @Override public void onProviderDisabled(String s) {}
    };
    boolean req = false;
    // الشبكي أولاً ثم GPS
    String[] tries = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
    for (String p : tries) try {
      if (lm.isProviderEnabled(p)) { lm.requestSingleUpdate(p, ref[0], Looper.getMainLooper()); req = true; }
    } catch (Exception e) {}
    if (!req) { callJs("window.__onLocation && window.__onLocation('{\"err\":\"off\"}')"); return; }
    // مهلة ٢٠ث
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (done[0]) return; done[0] = true;
      try { lm.removeUpdates(ref[0]); } catch (Exception e) {}
      callJs("window.__onLocation && window.__onLocation('{\"err\":\"timeout\"}')");
    }, 20000);
  }

  /**
   * Used when no LocationManager is available; it reports an empty string instead of an error
   * object when no fix can be produced.
   */
  @SuppressWarnings("deprecation")
  private void fetchLocationLegacy() {
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) { callJs("window.__onLocation && window.__onLocation('')"); return; }
    new Thread(() -> {
      String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER};
      Location best = null;
      for (String p : providers) {
        try {
          if (!lm.isProviderEnabled(p)) continue;
          Location l = lm.getLastKnownLocation(p);
          if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        } catch (SecurityException e) {
        } catch (Exception e) {}
      }
      String city = "";
      if (best != null) {
        try {
          List<Address> ad = new Geocoder(MainActivity.this, new Locale("ar"))
            .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
          if (ad != null && !ad.isEmpty()) {
            Address a = ad.get(0);
            city = a.getLocality() != null ? a.getLocality()
              : a.getSubAdminArea() != null ? a.getSubAdminArea()
              : a.getAdminArea() != null ? a.getAdminArea() : "";
          }
        } catch (Exception e) {}
      }
      if (best == null) { callJs("window.__onLocation && window.__onLocation('')"); return; }
      String json = "{\"lat\":" + best.getLatitude() + ",\"lon\":" + best.getLongitude()
        + ",\"acc\":" + best.getAccuracy() + ",\"label\":\"" + city.replace("\"", "").replace("'", " ") + "\"}";
      callJs("window.__onLocation && window.__onLocation('" + json + "')");
    }).start();
  }

  /**
   * Asks the page's __androidBack hook first. The script returns a JSON value, and null or any
   * value containing "false" closes the activity. Since evaluateJavascript is asynchronous, the
   * activity closes only inside that callback.
   */
  @Override public void onBackPressed() {
    if (web != null) web.evaluateJavascript("(function(){try{return window.__androidBack?window.__androidBack():false}catch(e){return false}})()",
      v -> { if (v == null || v.contains("false")) finish(); });
    else super.onBackPressed();
  }
}
