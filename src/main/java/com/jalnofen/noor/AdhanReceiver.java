package com.jalnofen.noor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        String title = i.getStringExtra("title");
        // The firing is logged before any other work, so it is recorded even if handling fails
        // later.
        try { AdhanLog.log(ctx, "FIRE " + i.getStringExtra("type") + " " + i.getStringExtra("prayer")); } catch (Throwable ig) { }
        String type = i.getStringExtra("type");
        String voice = i.getStringExtra("voice");
        boolean pre = i.getBooleanExtra("pre", false);
        boolean vibrate = i.getBooleanExtra("vibrate", true);
        // If the type extra is missing, it is derived from the pre flag.
        if (type == null) type = pre ? "pre" : "adhan";

        // التنشيط الدوري: يُعاد جدولة الأذان من آخر جدول محفوظ (يضمن بقاء التنبيهات حيّة)
        if ("refresh".equals(type)) {
            // "refresh" comes from the 6-hour safety alarm. It only re-arms and updates widgets,
            // and posts no notification.
            AdhanScheduler.rescheduleFromPrefs(ctx);
            try { NoorWidgets.refreshAll(ctx); } catch (Throwable ignore) { }
            return;
        }

        if (title == null) title = "حان الآن موعد الصلاة";

        if ("adhan".equals(type)) {
            // A null voice or "silent" falls through to a channel notification with no sound
            // service.
            if (voice != null && !"silent".equals(voice)) {
                // أذان بصوت: نبقي المعالج مستيقظاً 15 ثانية ثم نُطلق شاشة الأذان الكاملة + خدمة الصوت
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "noor:adhanrx");
                    // The 15 s timeout releases the lock by itself, so no release call is needed.
                    // It keeps the CPU awake while the alert and service start.
                    wl.acquire(15000);
                } catch (Throwable ignore) { }
                // شاشة الأذان الكاملة عبر إشعار full-screen
                try { AdhanActivity.alert(ctx, title); } catch (Throwable ignore) { }
                // The full-screen alert is posted before the sound service starts.
                AdhanService.start(ctx, voice, title, i.getStringExtra("prayer"));
            } else {
                // صامت أو بلا صوت محدد: إشعار فقط مع نغمة القناة
                AdhanScheduler.notifyNow(ctx, title, "الله أكبر، الله أكبر", vibrate);
            }
        } else if ("iqama".equals(type)) {
            AdhanScheduler.notifyOn(ctx, AdhanScheduler.IQAMA_CHANNEL, title, "قد قامت الصلاة", vibrate);
        } else {
            AdhanScheduler.notifyNow(ctx, title, "استعد للصلاة", vibrate);
        }
        // إعادة تسليح المواعيد المقبلة فوراً
        try { AdhanScheduler.rescheduleFromPrefs(ctx); } catch (Throwable ignore) { }
    }
}
