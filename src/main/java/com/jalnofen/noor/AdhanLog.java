package com.jalnofen.noor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** سجل تشخيصي صغير داخل التطبيق (آخر 25 مدخلاً)
 *  لمعرفة ما جُدول وما أُطلق من تنبيهات الأذان فعلاً. */
public class AdhanLog {
    static final String KEY = "adhan_log";

    /**
     * Synchronized because this reads, rebuilds and rewrites the whole stored array.
     */
    static synchronized void log(Context ctx, String msg) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(AdhanScheduler.PREFS, Context.MODE_PRIVATE);
            JSONArray old = new JSONArray(p.getString(KEY, "[]"));
            JSONArray neu = new JSONArray();
            neu.put(System.currentTimeMillis() + "|" + msg);
            // The new entry goes first, followed by the newest 24 stored entries (stored newest
            // first), so the list never exceeds 25. For example, 30 stored keeps 0..23.
            int end = Math.min(old.length(), 24);
            for (int i = 0; i < end; i++) neu.put(old.getString(i));
            p.edit().putString(KEY, neu.toString()).apply();
        } catch (Throwable ignore) { }
    }

    static JSONArray read(Context ctx) {
        try {
            // Unreadable or missing data gives an empty array, never an exception.
            return new JSONArray(ctx.getSharedPreferences(AdhanScheduler.PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
        } catch (Throwable e) { return new JSONArray(); }
    }
}
