package com.jalnofen.noor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Plays the adhan in a foreground service.
 *  Stops on: end of audio, Stop tap, volume or media keys, or screen off. */
public class AdhanService extends Service {
    static final String ACTION_START = "com.jalnofen.noor.ADHAN_START";
    static final String ACTION_STOP = "com.jalnofen.noor.ADHAN_STOP";
    static final String EXTRA_VOICE = "voice";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_PRAYER = "prayer";
    // Voices whose standard recording is the Fajr version; other prayers use their clean cut when present.
    static final Set<String> FAJR_ONLY = new HashSet<>(
        Arrays.asList("makkah1", "madinah", "assaf", "mobdi"));
    /** True while the adhan is playing. Set once our MediaPlayer has started, cleared by release(). */
    static volatile boolean nowPlaying = false;
    static volatile String nowVoice = "";
    // Playback notification channel and id; the KEEP actions run the media-controls keepalive.
    static final String PLAY_CHANNEL = "adhan_play";
    static final int NOTIF_ID = 7301;
    static final String ACTION_KEEP = "com.jalnofen.noor.KEEP";
    static final String ACTION_KEEP_STOP = "com.jalnofen.noor.KEEP_STOP";
    private static final int KEEP_NOTIF_ID = 7302;
    private MediaPlayer p;
    private PowerManager.WakeLock lock;
    // ── Stop-the-adhan gestures (app-owned only) ──
    private long startedAt;                       // grace window in userStop()
    private ContentObserver volObs;               // volume keys
    private MediaSession stopSess;                // Bluetooth/remote key
    private BroadcastReceiver screenRx;           // screen-off
    private boolean screenWasOn = true;           // if already off at start, NEVER stop on screen-off
    private int lastVolA = -1, lastVolM = -1, lastVolR = -1;
    private final Handler h = new Handler(Looper.getMainLooper());

    static void start(Context c, String voice, String title) { start(c, voice, title, ""); }
    /** @param prayer chooses the cut: for Fajr-only voices, prayers other than Fajr get the clean file. */
    static void start(Context c, String voice, String title, String prayer) {
        Intent i = new Intent(c, AdhanService.class).setAction(ACTION_START)
            .putExtra(EXTRA_VOICE, voice == null ? "makkah1" : voice)
            .putExtra(EXTRA_TITLE, title == null ? "الأذان" : title)
            .putExtra(EXTRA_PRAYER, prayer == null ? "" : prayer);
        // Start in the foreground only where a media-playback FGS is allowed; otherwise a plain start.
        try {
            if (Build.VERSION.SDK_INT >= 26 && canFgs(c)) c.startForegroundService(i); else c.startService(i);
            AdhanLog.log(c, "SVC start " + i.getStringExtra(EXTRA_VOICE));
        } catch (Throwable t) {
            // Service start refused: fall back to a notification.
            AdhanLog.log(c, "SVC blocked");
            try {
                // The last argument is passed as true on every fallback path.
                AdhanScheduler.notifyNow(c, title == null ? "الأذان" : title, "الله أكبر، الله أكبر", true);
            } catch (Throwable ignored) {}
        }
    }
    /** Whether a media-playback foreground service may be started: never below 26,
     *  always below 34, and on 34+ only with the FOREGROUND_SERVICE_MEDIA_PLAYBACK permission. */
    static boolean canFgs(Context c) {
        if (Build.VERSION.SDK_INT < 26) return false;
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            return c.checkSelfPermission("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
                   == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }
    static void stop(Context c) {
        // Any exception from startService, such as a refused start from the background, is
        // ignored, so a stop request can be lost.
        try { c.startService(new Intent(c, AdhanService.class).setAction(ACTION_STOP)); }
        catch (Exception ignored) { }
    }
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent i, int f, int id) {
        // The stop path only calls stopSelf(); onDestroy() then releases the player, wake lock and
        // stop gestures and drops the notification.
        if (i != null && ACTION_STOP.equals(i.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // Keepalive stop: release the media controls; the service stays up only while the adhan plays.
        if (i != null && ACTION_KEEP_STOP.equals(i.getAction())) {
            MediaCtl.release();
            // Clearing the media controls must not end an adhan that is still playing; p is
            // non-null only between play() and release().
            if (p == null) stopSelf();   // only stop if not also playing the adhan
            return START_NOT_STICKY;
        }
        // Notification transport buttons: forward the command after the "CTL_" prefix to the activity.
        if (i != null && i.getAction() != null && i.getAction().startsWith("com.jalnofen.noor.CTL_")) {
            try {
                if (MainActivity.inst != null)
                    MainActivity.inst.mediaCmd(i.getAction().substring(22).toLowerCase());
            } catch (Throwable ignored) {}
            return START_NOT_STICKY;
        }
        // Keepalive: run in the foreground with the media-controls notification.
        if (i != null && ACTION_KEEP.equals(i.getAction())) {
            try { startForeground(KEEP_NOTIF_ID, MediaCtl.build(this)); } catch (Throwable ignored) {}
            return START_NOT_STICKY;
        }
        String voice = i != null ? i.getStringExtra(EXTRA_VOICE) : null;
        String title = i != null ? i.getStringExtra(EXTRA_TITLE) : null;
        if (voice == null) voice = "makkah1";
        try {
            // Goes to the foreground before preparing audio, because a service started with
            // startForegroundService() must call startForeground() promptly or the system stops
            // the app.
            startForeground(NOTIF_ID, buildNotification(title == null ? "الأذان" : title));
        } catch (Throwable ignored) {}
        String prayer = i != null ? i.getStringExtra(EXTRA_PRAYER) : null;
        try { play(voice, prayer == null ? "" : prayer); }
        catch (Throwable ignored) {}
        return START_NOT_STICKY;                            // an interrupted adhan must NOT auto-restart
    }
    private Notification buildNotification(String title) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(PLAY_CHANNEL, "تشغيل الأذان",
                NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null); ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        Intent si = new Intent(this, AdhanService.class).setAction(ACTION_STOP);
        // Request codes 11 and 12 keep the Stop and open intents as separate PendingIntents;
        // FLAG_UPDATE_CURRENT only refreshes the extras of the matching one.
        PendingIntent sp = PendingIntent.getService(this, 11, si,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tap body reopens the app.
        Intent oi = new Intent(this, MainActivity.class);
        oi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent opn = PendingIntent.getActivity(this, 12, oi,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, PLAY_CHANNEL) : new Notification.Builder(this);
        b.setContentTitle(title).setContentText("الله أكبر، الله أكبر")
         .setSmallIcon(R.drawable.ic_stat).setOngoing(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(opn)
         .addAction(new Notification.Action.Builder(
             Icon.createWithResource(this, R.drawable.ic_stat), "إيقاف", sp).build());
        return b.build();
    }
    /** Asset id for a voice + prayer: Fajr-only voices play their clean cut for any named prayer
     *  other than Fajr; everything else plays the standard file. Falls back to standard if the
     *  clean file is absent. An empty prayer always gets the standard cut. */
    private String assetFor(String voice, String prayer) {
        // Probes the clean cut by opening and closing the asset; any failure to open falls back to
        // the standard voice id.
        if (!"fajr".equals(prayer) && !"".equals(prayer) && FAJR_ONLY.contains(voice)) {
            try { getAssets().open("audio/adhan-" + voice + "-clean.mp3").close(); return voice + "-clean"; }
            catch (Exception ignored) { }
        }
        return voice;
    }
    /** Extract an asset to a real file once. */
    private File voiceFile(String vid) {
        File f = new File(getFilesDir(), "adhan-" + vid + ".mp3");
        // A file of 1024 bytes or less is treated as not yet extracted and is copied again. The copy
        // goes to a .part file that takes the name only once complete.
        if (f.exists() && f.length() > 1024) return f;
        File part = new File(getFilesDir(), "adhan-" + vid + ".part");
        try (InputStream in = getAssets().open("audio/adhan-" + vid + ".mp3");
             FileOutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return part.renameTo(f) ? f : null;
        } catch (Exception e) { return null; }
    }
    private void play(String voice, String prayer) {
        try {
            String key = assetFor(voice, prayer);
            File f = voiceFile(key);
            if (f == null) {
                // Can't get the file: post the default-sound notification instead of staying silent.
                AdhanLog.log(this, "NOFILE " + voice);
                AdhanScheduler.notifyNow(this, "حان الآن موعد الصلاة", "الله أكبر، الله أكبر", true);
                stopSelf(); return;
            }
            // Tear down any previous player, wake lock and stop gestures.
            release();
            // Keep the CPU awake during playback (capped at 10 minutes).
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noor:adhan");
                // A 600000 ms timeout releases the lock on its own if the service is never
                // destroyed.
                lock.acquire(10 * 60 * 1000L);
            }
            // Screen state BEFORE playback: only a WAS-ON -> OFF transition counts as "screen off"
            // in userStop() (if already off at start, ignore screen-off entirely — no instant kill).
            try { screenWasOn = (pm == null) || pm.isInteractive(); }
            catch (Throwable ignored) { screenWasOn = true; }
            p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            p.setDataSource(f.getAbsolutePath());
            // stopSelf() leads to onDestroy(), which releases the player, so completion needs no
            // separate cleanup.
            p.setOnCompletionListener(mp -> stopSelf());
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            p.setOnErrorListener((mp, w, e) -> { stopSelf(); return true; });
            p.prepare();
            p.start();
            // These flags are set only after start() succeeds; if prepare() or start() throws,
            // they stay cleared by release().
            nowVoice = voice; nowPlaying = true;
            startedAt = System.currentTimeMillis();
            // startedAt is set first so userStop() measures its grace window from the actual start
            // of the audio.
            armStop();       // arm gestures only once playing
            AdhanLog.log(this, "PLAY " + voice + " " + prayer);
        } catch (Exception e) {
            // If playback throws, post the default-sound notification.
            AdhanLog.log(this, "PLAYERR " + e.getClass().getSimpleName());
            try { AdhanScheduler.notifyNow(this, "حان الآن موعد الصلاة", "الله أكبر، الله أكبر", true); }
            catch (Throwable ignored) {}
            stopSelf();
        }
    }
    /** Arm Stop-the-adhan gestures. App-owned + reversible only (unregistered in disarmStop()). */
    private void armStop() {
        disarmStop();                                            // idempotent re-entry safety
        try {   // (a) screen-off -> stop, ONLY if the screen was ON when playback began
            screenRx = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    if (screenWasOn && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) userStop();
                }
            };
            IntentFilter sf = new IntentFilter(); sf.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenRx, sf);
        } catch (Throwable ignored) { screenRx = null; }
        try {   // (b)+(c) MediaSession: volume -> stop; Bluetooth/remote key -> stop. No HW registration.
            stopSess = new MediaSession(this, "noor-adhan");
            // Relative volume with max 100 and current 50 leaves room to step in both directions;
            // any nonzero step while this session receives volume keys counts as a stop.
            stopSess.setPlaybackToRemote(new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50) {
                @Override public void onAdjustVolume(int d) { if (d != 0) userStop(); }
                @Override public void onSetVolumeTo(int v) { userStop(); }
            });
            stopSess.setCallback(new MediaSession.Callback() {
                @Override public void onPause() { userStop(); }
                @Override public void onStop() { userStop(); }
            });
            // Reporting STATE_PLAYING with pause and stop actions makes the session a target for
            // media and Bluetooth keys.
            stopSess.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
            stopSess.setActive(true);
        } catch (Throwable ignored) { stopSess = null; }
        try {   // (d) volume-key backup: stop ONLY if an ALARM/MEDIA/RING stream actually changed
            AudioManager am0 = (AudioManager) getSystemService(AUDIO_SERVICE);
            // A baseline for each stream. The observer below fires on any Settings.System change,
            // so only a real change in one of these three volumes stops playback.
            lastVolA = am0.getStreamVolume(AudioManager.STREAM_ALARM);
            lastVolM = am0.getStreamVolume(AudioManager.STREAM_MUSIC);
            lastVolR = am0.getStreamVolume(AudioManager.STREAM_RING);
            volObs = new ContentObserver(h) {
                @Override public void onChange(boolean self) {
                    try {
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        int a = am.getStreamVolume(AudioManager.STREAM_ALARM);
                        int m = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int r = am.getStreamVolume(AudioManager.STREAM_RING);
                        if (a != lastVolA || m != lastVolM || r != lastVolR) userStop();
                    } catch (Throwable ignored) {}
                }
            };
            // With descendants set to true, per-setting URIs under Settings.System are also
            // observed.
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volObs);
        } catch (Throwable ignored) { volObs = null; }
    }
    private void disarmStop() {
        if (screenRx != null) { try { unregisterReceiver(screenRx); } catch (Throwable ignored) {} screenRx = null; }
        if (stopSess != null) { try { stopSess.setActive(false); stopSess.release(); } catch (Throwable ignored) {} stopSess = null; }
        if (volObs != null) { try { getContentResolver().unregisterContentObserver(volObs); } catch (Throwable ignored) {} volObs = null; }
    }
    /** Stop request from the user (volume / media key / screen-off), ignored within 1.5 s of the start. */
    private void userStop() {
        // For example, a key press or the screen turning off 1.2 s after start is ignored.
        if (System.currentTimeMillis() - startedAt < 1500) return;
        stopSelf();
    }
    private void release() {
        nowPlaying = false; nowVoice = "";
        disarmStop();          // no playback => no stop gestures
        // Setting p to null is what lets a later KEEP_STOP stop the service.
        if (p != null) { try { p.stop(); } catch (Exception ignored) {} try { p.release(); } catch (Exception ignored) {} p = null; }
        if (lock != null) { try { if (lock.isHeld()) lock.release(); } catch (Exception ignored) {} lock = null; }
    }
    @Override public void onDestroy() {
        release();
        // true removes the playback notification along with the foreground state.
        try { stopForeground(true); } catch (Exception ignored) {}        // drop notification immediately
        super.onDestroy();
    }
}
