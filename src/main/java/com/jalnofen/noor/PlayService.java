/*
 * Posts the recitation notification and puts the service in the foreground when it is started
 * directly. Its static start and stop helpers do not start this service: they send ACTION_KEEP and
 * ACTION_KEEP_STOP to AdhanService instead. Every failure on both paths is swallowed, so callers
 * get no error back.
 */
package com.jalnofen.noor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** خدمة في المقدّمة تعرض إشعار التلاوة أثناء التشغيل. */
public class PlayService extends Service {
    static final String CH = "noor_play";
    static final boolean KEEP = true;

    /**
     * Uses startForegroundService only when AdhanService.canFgs(c) returns true, and a plain
     * startService otherwise; any exception, such as a refused background start, is ignored.
     */
    static void start(Context c) {
        // يُوجَّه الطلب إلى AdhanService بإجراء KEEP
        try {
            Intent i = new Intent(c, AdhanService.class).setAction(AdhanService.ACTION_KEEP);
            if (AdhanService.canFgs(c)) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignored) {}
    }
    /**
     * Stopping is also a plain start command, so the stop request goes through AdhanService's own
     * command handling.
     */
    static void stop(Context c) {
        try { c.startService(new Intent(c, AdhanService.class).setAction(AdhanService.ACTION_KEEP_STOP)); } catch (Throwable ignored) {}
    }

    /**
     * Returns null, so the service cannot be bound and only works through start commands.
     */
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent i, int f, int id) {
        // أنشئ الإشعار وابدأ الخدمة في المقدّمة
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is registered only on API 26 and above, where the channel builder below
            // needs it.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                NotificationChannel ch = new NotificationChannel(CH, "تشغيل التلاوة", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            b.setContentTitle("تبيان").setContentText("التلاوة شغالة")
             .setSmallIcon(getApplicationInfo().icon).setContentIntent(open).setOngoing(true);
            // From API 29 the media-playback foreground type is declared; the notification id is 7
            // on both paths.
            if (Build.VERSION.SDK_INT >= 29) startForeground(7, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(7, b.build());
        } catch (Throwable ignored) {}
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
