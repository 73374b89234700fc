/*
 * Arms AlarmManager alarms that send adhan, early-reminder and iqama broadcasts to AdhanReceiver
 * for five prayers over the coming days. It also posts the plain notifications that the receiver
 * falls back to. schedule saves a schedule JSON to preferences, and rescheduleFromPrefs replays
 * the saved copy. Both go through apply, which cancels the whole request-code grid, re-arms future
 * times and records a diagnostic summary. A six-hour refresh alarm makes the receiver call
 * rescheduleFromPrefs, which arms the next refresh in turn. apply and testIn set the static
 * appCtx, which the alarm-clock path needs.
 */
package com.jalnofen.noor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** جدولة تنبيهات الأذان:
 *  - قناتان للإشعارات: (adhan) للأذان + (iqama) للإقامة.
 *  - تسليح الأذان والتنبيه المبكر والإقامة لكل صلاة في الأيام المقبلة.
 *  - تسليح عند فتح التطبيق (open) وبعد كل تنبيه (rx)، مع صمام أمان دوري.
 */
public class AdhanScheduler {

    /**
     * AdhanLog uses the same preferences file; it holds the saved schedule, the armed summary and
     * the log.
     */
    static final String PREFS = "noor";
    static final String KEY_JSON = "schedule_json";
    static final String CHANNEL = "adhan";
    static final String IQAMA_CHANNEL = "iqama";
    /**
     * KEYS and NAMES are parallel by index p, and p also feeds the request-code formulas in apply.
     */
    static final String[] KEYS = {"fajr","dhuhr","asr","maghrib","isha"};
    static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};

    /**
     * Below API 26 no channel is created; notifyOn sets sound, vibration and priority on the
     * builder instead.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Both channels use fixed IDs, so repeated calls reuse them. Once a channel exists,
        // Android keeps the sound and vibration settings from its first creation.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "أذان", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("إشعارات مواعيد الصلاة");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs);
        ch.setBypassDnd(false);
        nm.createNotificationChannel(ch);

        NotificationChannel ic = new NotificationChannel(IQAMA_CHANNEL, "الإقامة", NotificationManager.IMPORTANCE_HIGH);
        ic.setDescription("تنبيه الإقامة بعد الأذان");
        ic.enableVibration(true);
        ic.setVibrationPattern(new long[]{0, 250, 150, 250});
        ic.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs);
        nm.createNotificationChannel(ic);
    }

    /** يحفظ الجدول ثم يجدول الأيام المقبلة (يُستدعى عند open). */
    static void schedule(Context ctx, String scheduleJson) {
        try {
            // Parsing comes before saving, so malformed JSON throws here and the previously saved
            // schedule stays in place.
            JSONObject obj = new JSONObject(scheduleJson);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .putString(KEY_JSON, scheduleJson).apply();
            apply(ctx, obj, "open");
        } catch (Exception e) { /* JSON سيء */ }
    }

    /** يعيد التسليح من آخر جدول محفوظ (يُستدعى بعد كل تنبيه وعند التنشيط الدوري). */
    static void rescheduleFromPrefs(Context ctx) {
        try {
            String j = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null);
            // With nothing saved there is nothing to arm, and the refresh alarm is not renewed
            // either.
            if (j == null) return;
            apply(ctx, new JSONObject(j), "rx");
        } catch (Exception e) { }
    }

    /** الأيام: تُحسب محلياً من lat/lon إن وُجدا، وإلا يُستخدم الحقل "days". */
    static JSONArray daysOf(JSONObject obj, int count) {
        try {
            // Local calculation is used whenever both coordinates exist, with method defaulting to
            // egypt. Any exception during it drops through to the stored days array, which may be
            // null.
            if (obj.has("lat") && obj.has("lon")) {
                double lat = obj.getDouble("lat"), lon = obj.getDouble("lon");
                String method = obj.optString("method", "egypt");
                JSONArray arr = new JSONArray();
                for (int d = 0; d < count; d++) {
                    int[] t = PrayerCalc.forDay(d, lat, lon, method);
                    JSONObject day = new JSONObject();
                    for (int k = 0; k < KEYS.length; k++) {
                        // Index k reads result slots 0, 2, 3, 4 and 5, so fajr takes t[0] and isha
                        // takes t[5].
                        int slot = (k == 0) ? 0 : k + 1; // تُتخطى الخانة 1 من نتيجة PrayerCalc
                        day.put(KEYS[k], t[slot]);
                    }
                    arr.put(day);
                }
                return arr;
            }
        } catch (Exception e) { }
        return obj.optJSONArray("days");
    }

    /** صمام الأمان: بعد 6 ساعات يُعاد التسليح حتى لو سقطت سلسلة rx لأي سبب. */
    static void armSafety(Context ctx, AlarmManager am) {
        try {
            // Request code 9100 with type refresh lies outside the prayer grid. Each call replaces
            // the pending refresh alarm rather than adding another one.
            PendingIntent pi = pending(ctx, 9100, "", "refresh", "", false);
            // This alarm is inexact, so under Doze it may fire later than six hours.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 6 * 3600 * 1000L, pi);
        } catch (Throwable ig) { }
    }

    private static void apply(Context ctx, JSONObject obj, String src) throws Exception {
        // set needs this context to build the alarm-clock show intent.
        appCtx = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        ensureChannel(ctx);

        JSONObject adhanOn = obj.optJSONObject("adhan");
        JSONObject iqamaMin = obj.optJSONObject("iqamaMin");
        boolean iqamaOn = obj.optBoolean("iqama", true);
        String voice = obj.optString("voice", "makkah1");
        int preMin = obj.optInt("preMin", 0);
        boolean vibrate = obj.optBoolean("vibrate", true);
        // daysOf is asked for five days, but a stored days array may be longer; the arming loop
        // stops at 16.
        int wantDays = 5;
        JSONArray days = daysOf(obj, wantDays);
        // This is armed before the null check so that the refresh chain continues even when there
        // are no days to schedule.
        armSafety(ctx, am);
        if (days == null) return;

        // إلغاء كل التنبيهات المسلّحة سابقاً (16 يوماً × 5 صلوات × 3 أنواع) قبل إعادة التسليح
        for (int d = 0; d < 16; d++) {
            for (int p = 0; p < KEYS.length; p++) {
                for (int slot = 0; slot < 3; slot++) { // 0=أذان 1=مبكر 2=إقامة
                    // Each day gets its own block of codes: the adhan is d*100+2p, the reminder
                    // d*100+2p+1 and the iqama d*100+60+p. For day 2 and asr (p=2) these are 204,
                    // 205 and 262. The largest per-day offset is 64, so day blocks never overlap.
                    // All 16 blocks are cancelled however many days get armed.
                    int id = d * 100 + (slot == 2 ? 60 + p : p * 2 + slot);
                    // Cancel matches on request code and target component, not on extras, so the
                    // blank title and false vibrate do not stop a match.
                    PendingIntent o = pending(ctx, id, "", slot == 1 ? "pre" : (slot == 2 ? "iqama" : "adhan"), voice, false);
                    if (o != null) am.cancel(o);
                }
            }
        }

        long now = System.currentTimeMillis();
        int scheduled = 0;
        JSONArray nextInfo = new JSONArray();
        for (int d = 0; d < days.length() && d < 16; d++) {
            JSONObject day = days.getJSONObject(d);
            for (int p = 0; p < KEYS.length; p++) {
                // A missing adhan object turns every prayer on, and a key missing from it also
                // counts as on.
                boolean on = (adhanOn == null) || adhanOn.optBoolean(KEYS[p], true);
                // Times are minutes after midnight; a missing or negative value skips that prayer.
                int m = day.optInt(KEYS[p], -1);
                if (m < 0) continue;
                // For example, d=1 and m=750 gives tomorrow at 12:30:00.000 local time.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, d);
                c.set(Calendar.HOUR_OF_DAY, m / 60);
                c.set(Calendar.MINUTE, m % 60);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long when = c.getTimeInMillis();
                // Times already past or within three seconds of now are skipped. Only the adhan
                // takes the alarm-clock path and carries the prayer key.
                if (on && when > now + 3000) {
                    set(am, when, pending(ctx, p * 2 + d * 100, "حان الآن موعد أذان " + NAMES[p], "adhan", voice, vibrate, KEYS[p]), true);
                    scheduled++;
                    // Keeps the first six armed adhans, in day-then-prayer order, for the
                    // diagnostic summary.
                    if (nextInfo.length() < 6) nextInfo.put(new JSONObject().put("t", when).put("p", KEYS[p]));
                }
                // تنبيه مبكر قبل الأذان بعدد preMin من الدقائق
                if (on && preMin > 0) {
                    // With preMin 10 and an adhan at 12:30, the reminder is due at 12:20.
                    long preWhen = when - preMin * 60000L;
                    if (preWhen > now + 3000)
                        set(am, preWhen, pending(ctx, d * 100 + p * 2 + 1, "باقي " + preMin + " دقايق على أذان " + NAMES[p], "pre", voice, vibrate));
                }
                // تنبيه الإقامة بعد الأذان بعدد الدقائق المحدد لكل صلاة
                if (on && iqamaOn && iqamaMin != null) {
                    // These are per-prayer minutes; a missing key or zero means no iqama alert for
                    // that prayer.
                    int im = iqamaMin.optInt(KEYS[p], 0);
                    if (im > 0) {
                        // An adhan at 12:30 with im 15 gives an iqama alert at 12:45.
                        long iqWhen = when + im * 60000L;
                        if (iqWhen > now + 3000)
                            set(am, iqWhen, pending(ctx, d * 100 + 60 + p, "الإقامة الآن — " + NAMES[p], "iqama", voice, vibrate));
                    }
                }
            }
        }
        // توثيق خريطة التسليح (تشخيص: لماذا لا يصل تنبيه؟ ماذا جُدوِل فعلاً؟)
        recordArmed(ctx, src, scheduled, nextInfo);
    }

    private static void recordArmed(Context ctx, String src, int scheduled, JSONArray next) {
        try {
            // This overwrites the previous summary. armedJson returns {} until one apply run has
            // reached this point.
            JSONObject m = new JSONObject();
            m.put("at", System.currentTimeMillis());
            m.put("src", src);
            m.put("n", scheduled);
            m.put("next", next);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .putString("armed_json", m.toString()).apply();
        } catch (Throwable ignore) { }
        // The log entry is written even if saving the summary failed.
        AdhanLog.log(ctx, "SCHED " + src + " n=" + scheduled);
    }

    static String armedJson(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("armed_json", "{}");
    }

    /** للتشخيص: يضبط أذاناً تجريبياً بعد عدد من الثواني ويعيد موعده (ms). */
    static long testIn(Context ctx, int seconds) {
        appCtx = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        ensureChannel(ctx);
        String voice = "makkah1";
        try {
            // Only the voice is taken from the saved schedule; without one, makkah1 is used.
            JSONObject o = new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, "{}"));
            voice = o.optString("voice", "makkah1");
        } catch (Exception e) { }
        // Request code 9000 lies outside the daily grid, so a new test replaces only an earlier
        // test and cancelTest can reach it.
        long t = System.currentTimeMillis() + seconds * 1000L;
        set(am, t, pending(ctx, 9000, "تجربة الأذان", "adhan", voice, true), true);
        AdhanLog.log(ctx, "TEST " + seconds + "s");
        return t;
    }

    static void cancelTest(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Rebuilding with code 9000 for the same receiver is enough to match the armed test alarm.
        PendingIntent o = pending(ctx, 9000, "", "adhan", "", false);
        if (o != null) am.cancel(o);
    }

    /** أقرب موعد أذان قادم (ms) أو 0 إن لم يوجد — للتشخيص */
    static long nextAlarm(Context ctx) {
        try {
            JSONObject obj = new JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, "{}"));
            JSONObject adhanOn = obj.optJSONObject("adhan");
            // This repeats apply's time and enable logic without arming anything. A missing saved
            // schedule parses as {}, yields no days and returns 0.
            JSONArray days = daysOf(obj, 5);
            if (days == null) return 0;
            long now = System.currentTimeMillis();
            long best = 0;
            for (int d = 0; d < days.length() && d < 16; d++) {
                JSONObject day = days.getJSONObject(d);
                for (int p = 0; p < KEYS.length; p++) {
                    if (adhanOn != null && !adhanOn.optBoolean(KEYS[p], true)) continue;
                    int m = day.optInt(KEYS[p], -1);
                    if (m < 0) continue;
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_YEAR, d);
                    c.set(Calendar.HOUR_OF_DAY, m / 60);
                    c.set(Calendar.MINUTE, m % 60);
                    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                    long when = c.getTimeInMillis();
                    // Keeps the smallest future time, so the order of days and prayers does not
                    // affect the result.
                    if (when > now + 3000 && (best == 0 || when < best)) best = when;
                }
            }
            return best;
        } catch (Exception e) { return 0; }
    }

    private static Context appCtx;

    /**
     * The alarm-clock path needs appCtx. If appCtx is unset or setAlarmClock throws, the alarm
     * falls back to the exact or inexact path.
     */
    private static void set(AlarmManager am, long when, PendingIntent pi, boolean alarmClock) {
        if (alarmClock) {
            try {
                Context appCtx = AdhanScheduler.appCtx;
                if (appCtx != null) {
                    Intent me = new Intent(appCtx, MainActivity.class);
                    me.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // This is the show intent the system opens from its next-alarm display, and it
                    // leads to MainActivity.
                    PendingIntent si = PendingIntent.getActivity(appCtx, 43, me,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, si), pi);
                    return;
                }
            } catch (Throwable ignore) { /* يكمل تحت بالمسار العادي */ }
        }
        set(am, when, pi);
    }

    private static void set(AlarmManager am, long when, PendingIntent pi) {
        try {
            // On API 31+ without exact-alarm permission the alarm is inexact. A SecurityException
            // from the exact call falls back the same way.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
    }

    private static PendingIntent pending(Context ctx, int id, String title, String type, String voice, boolean vibrate) {
        return pending(ctx, id, title, type, voice, vibrate, "");
    }

    private static PendingIntent pending(Context ctx, int id, String title, String type, String voice, boolean vibrate, String prayer) {
        Intent i = new Intent(ctx, AdhanReceiver.class);
        i.putExtra("title", title);
        i.putExtra("type", type);
        i.putExtra("voice", voice);
        // The pre extra mirrors the type so the receiver can rebuild the type when it is missing.
        i.putExtra("pre", "pre".equals(type));
        i.putExtra("vibrate", vibrate);
        i.putExtra("prayer", prayer);
        // FLAG_UPDATE_CURRENT replaces the extras on an existing PendingIntent with the same code,
        // so re-arming updates title and voice in place.
        return PendingIntent.getBroadcast(ctx, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    static void notifyNow(Context ctx, String title, String body, boolean vibrate) {
        // Adhan, reminder and test alerts go to the adhan channel; iqama alerts use notifyOn with IQAMA_CHANNEL.
        notifyOn(ctx, CHANNEL, title, body, vibrate);
    }

    /** إشعار على قناة محددة */
    @SuppressWarnings("deprecation")
    static void notifyOn(Context ctx, String channel, String title, String body, boolean vibrate) {
        ensureChannel(ctx); // يضمن وجود القنوات قبل الإشعار
        title = NoorWidgets.arabicDigits(title);
        body = NoorWidgets.arabicDigits(body);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent ti = new Intent(ctx, MainActivity.class);
        ti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity. Because the request code is fixed, all such notifications
        // share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 42, ti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        // On API 26+ the channel decides sound and vibration, so the vibrate argument only has an
        // effect on older releases.
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, channel);
        else {
            b = new Notification.Builder(ctx);
            if (vibrate) b.setVibrate(new long[]{0, 400, 200, 400});
            b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        b.setContentTitle(title).setContentText(body)
         .setSmallIcon(R.drawable.ic_stat).setAutoCancel(true).setContentIntent(pi)
         .setStyle(new Notification.BigTextStyle().bigText(body));
        // The ID comes from the clock modulo 100000, so notifications posted at different moments
        // usually appear separately instead of replacing each other.
        nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
    }
}
