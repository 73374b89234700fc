/*
 * Keeps one process-wide MediaSession and a MediaStyle notification, both fed from shared static
 * state. init binds the session's transport callbacks to the owning MainActivity, which receives
 * them as strings ("play", "pause", "next", "prev", "seek:<ms>") through mediaCmd. update records
 * playing, pos and dur, then pushes metadata and playback state to the session. build reads title,
 * sub and playing to draw the notification, whose buttons send actions to AdhanService rather than
 * to the session. Calling init before build lets the notification carry the session token; without
 * a session, update only records state and build leaves the token out.
 */
package com.jalnofen.noor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

/**
 * عناصر تحكم الوسائط: MediaSession + إشعار بنمط MediaStyle.
 * تعملان معاً لإظهار مشغّل في شريط الإشعارات وشاشة القفل.
 */
final class MediaCtl {
    /**
     * Notification channel id, created by build on API 26 and above.
     */
    static final String CH = "noor_media";
    /**
     * The four button actions are delivered to AdhanService as intent actions, not as session
     * callbacks.
     */
    static final String A_PLAY = "com.jalnofen.noor.CTL_PLAY";
    static final String A_PAUSE = "com.jalnofen.noor.CTL_PAUSE";
    static final String A_NEXT = "com.jalnofen.noor.CTL_NEXT";
    static final String A_PREV = "com.jalnofen.noor.CTL_PREV";

    /**
     * Stays null until init succeeds, and is reset to null if creation throws.
     */
    static MediaSession sess;
    static MainActivity owner;
    /**
     * Read both by update for the session metadata and by build for the notification text.
     */
    static String title = "تبيان", sub = "";
    /**
     * Set by update; build uses it to choose whether the middle button shows pause or play.
     */
    static boolean playing = false;
    static long pos = 0, dur = 0;

    static synchronized void init(final MainActivity activity) {
        // A session is created once per activity: a new activity (after recreation) releases the
        // old one's session, so commands reach the live activity. If creation throws, sess is set
        // back to null, so the next call tries again.
        if (sess != null && owner == activity) return;
        // Errors from releasing the previous session are swallowed so that they cannot stop the
        // new one from being created.
        try { if (sess != null) sess.release(); } catch (Throwable ignored) {}
        owner = activity;
        try {
            sess = new MediaSession(activity, "noor");
            sess.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sess.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { activity.mediaCmd("play"); }
                @Override public void onPause() { activity.mediaCmd("pause"); }
                @Override public void onSkipToNext() { activity.mediaCmd("next"); }
                @Override public void onSkipToPrevious() { activity.mediaCmd("prev"); }
                // The seek position in milliseconds is appended to the command; a seek to 90000 ms
                // arrives as "seek:90000".
                @Override public void onSeekTo(long p) { activity.mediaCmd("seek:" + p); }
            });
        } catch (Throwable ignored) { sess = null; }
    }

    /** حدِّث حالة النقل + metadata */
    static synchronized void update(boolean isPlaying, long position, long duration) {
        // State is stored before the null check, so build still shows the right play/pause button
        // when no session exists.
        playing = isPlaying; pos = position; dur = duration;
        if (sess == null) return;
        try {
            // Metadata
            sess.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "تبيان")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, duration <= 0 ? -1 : duration)
                    .build());
            // Every listed action is advertised on each update. Playback speed is 1 while playing
            // and 0 when paused, so the system advances the shown position only during playback.
            sess.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, isPlaying ? 1f : 0f)
                    .build());
            // Reactivates the session on every update, which also undoes an earlier release().
            sess.setActive(true);
        } catch (Throwable ignored) {}
    }

    static synchronized void release() {
        // This only deactivates the session. sess stays non-null, so init from the same activity
        // will not recreate it, and a later update reactivates the same session.
        try { if (sess != null) sess.setActive(false); } catch (Throwable ignored) {}
    }

    /** PendingIntent لإرسال action إلى AdhanService */
    private static PendingIntent act(Context c, String action, int rid) {
        // An explicit intent to AdhanService, carrying the button's action.
        Intent i = new Intent(c, AdhanService.class).setAction(action);
        // Each button passes its own request code and action, so FLAG_UPDATE_CURRENT refreshes
        // only that button's intent; FLAG_IMMUTABLE is required for PendingIntents on API 31 and
        // above.
        return PendingIntent.getService(c, rid, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** ابنِ إشعار الوسائط */
    static Notification build(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every build.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "تشغيل التلاوة",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification body opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before API 26 there are no channels, so the builder takes no channel id.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CH) : new Notification.Builder(c);
        // Ongoing and publicly visible, so the player cannot be swiped away and its controls show
        // on the lock screen.
        b.setContentTitle(title)
                .setContentText(sub)
                .setSmallIcon(c.getApplicationInfo().icon)
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // أزرار التحكم
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "السابق", act(c, A_PREV, 21)).build());
        // The icon depends on the playing value from the last update, so update must run before a
        // rebuild for the button to flip.
        b.addAction(playing
                ? new Notification.Action.Builder(android.R.drawable.ic_media_pause, "إيقاف", act(c, A_PAUSE, 22)).build()
                : new Notification.Action.Builder(android.R.drawable.ic_media_play, "تشغيل", act(c, A_PLAY, 23)).build());
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "التالي", act(c, A_NEXT, 24)).build());
        // ربط MediaStyle مع MediaSession token + عرض 3 أزرار في الـ compact
        Notification.MediaStyle ms = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        // Compact view indices 0, 1 and 2 follow the addAction order: previous, play/pause, next.
        if (sess != null) ms.setMediaSession(sess.getSessionToken());
        b.setStyle(ms);
        return b.build();
    }
}
