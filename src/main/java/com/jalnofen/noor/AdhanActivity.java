/*
 * Shows a full-screen prayer alert over the lock screen and keeps the display lit until the user
 * taps the stop button, which stops AdhanService and closes the screen. The static alert method is
 * the entry point from the broadcast side. It posts an ongoing high-importance notification whose
 * full-screen intent launches this activity with the prayer title as an extra. The activity and
 * that notification share the ID constant, so onDestroy can cancel the notification whenever the
 * screen goes away.
 */
package com.jalnofen.noor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * شاشة الأذان الكاملة: تُعرض فوق شاشة القفل وتبقي الشاشة مضاءة.
 * تحتوي زر "إيقاف الأذان" يوقف خدمة الصوت ويغلق الشاشة.
 */
public class AdhanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 27 the activity's own lock-screen and screen-on methods are used. Older
        // releases get the equivalent window flags instead, including dismissing the keyguard.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km != null) km.requestDismissKeyguard(this, null);
            } catch (Throwable ignore) { }
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Applied on every release, so the display stays lit for as long as the screen is open and
        // not only when it first wakes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing intent, a missing extra or an empty string all fall back to the default
        // heading.
        String title = (getIntent() != null) ? getIntent().getStringExtra("title") : null;
        if (title == null || title.isEmpty()) title = "حان الآن موعد الصلاة";

        // The padding is 28 dp in pixels; on a display with density 2.0 it is 56 px, used around
        // the layout and above and below the subtitle.
        int pad = (int) (28 * getResources().getDisplayMetrics().density);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.parseColor("#062b17"));
        ll.setPadding(pad, pad, pad, pad);

        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.parseColor("#f5e9c8"));
        t.setTextSize(30);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);

        TextView sub = new TextView(this);
        sub.setText("الله أكبر، الله أكبر");
        sub.setTextColor(Color.parseColor("#d9c98f"));
        sub.setTextSize(20);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, pad, 0, pad);

        Button b = new Button(this);
        b.setText("إيقاف الأذان");
        b.setTextSize(18);
        // The sound service is stopped before finish so the audio ends along with the screen;
        // onDestroy then clears the notification.
        b.setOnClickListener(v -> {
            AdhanService.stop(AdhanActivity.this);
            finish();
        });

        ll.addView(t);
        ll.addView(sub);
        ll.addView(b);
        setContentView(ll);
    }

    @Override
    protected void onDestroy() {
        // The alert notification is marked ongoing, so the user cannot swipe it away; it is
        // removed here by ID instead.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID);
        } catch (Throwable ignore) { }
        super.onDestroy();
    }

    /**
     * Serves as both the notification ID and the request code of the full-screen PendingIntent.
     */
    static final int ID = 7302;
    static final String CHANNEL = "adhan_alert";

    /** ينشئ قناة التنبيه ثم يعرض إشعاراً بصفة full-screen يفتح شاشة الأذان. */
    static void alert(Context ctx, String title) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // On API 26+ the builder below needs this channel to exist, so it is created on each
            // call under the same ID; older releases skip it.
            if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);            // النغمة تخرجها الخدمة (الصوت المختار)
                ch.enableVibration(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            // FLAG_UPDATE_CURRENT refreshes the title extra on the PendingIntent for this request
            // code, so a later alert carries its own prayer title.
            Intent in = new Intent(ctx, AdhanActivity.class);
            in.putExtra("title", title);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, ID, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
            b.setContentTitle(title)
             .setContentText("حان الآن موعد الصلاة")
             .setSmallIcon(R.drawable.ic_stat)
             .setCategory(Notification.CATEGORY_ALARM)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setOngoing(true)
             .setContentIntent(pi)
             .setFullScreenIntent(pi, true);
            // Any failure while building or posting is swallowed, so the caller still goes on to
            // start the sound service.
            if (nm != null) nm.notify(ID, b.build());
        } catch (Throwable ignore) { }
    }
}
