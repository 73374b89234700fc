/*
 * Renders four kinds of home-screen widget (prayer times, calendar, and rotating ayah or dhikr
 * cards) from one JSON document stored in SharedPreferences, drawing all text into bitmaps pushed
 * through RemoteViews. save stores new JSON and calls refreshAll, which calls update for every
 * placed widget id of each provider class and then scheduleTick. scheduleTick sets one alarm whose
 * broadcast reaches WidgetReceiver, which calls refreshAll again, so refreshes keep chaining.
 * Tapping an ayah or dhikr card sends ACTION_NEXT, which forces a new pick before re-rendering. A
 * theme index from the JSON selects the matching entry in every colour and drawable table.
 */
package com.jalnofen.noor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.icu.util.IslamicCalendar;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen widgets.
 *
 * Every piece of Arabic text is drawn onto a Bitmap with the app's own fonts
 * (loaded from assets) and shown in an ImageView. The Hijri date comes from the
 * OS Umm al-Qura calendar where available, otherwise from the saved widget data.
 */
public class NoorWidgets {

    /**
     * Preference file and key that hold the widget JSON; data reads them and save writes them.
     */
    static final String PREFS = "noor";
    static final String KEY = "widget_json";
    /**
     * Broadcast actions handled by WidgetReceiver: the alarm tick re-renders everything, and NEXT
     * rotates one card kind.
     */
    static final String ACTION_TICK = "com.example.noor.WIDGET_TICK";
    static final String ACTION_NEXT = "com.example.noor.WIDGET_NEXT";

    /**
     * KEYS and NAMES are parallel: index i is both the JSON field for a prayer's minutes and its
     * displayed name, and nextPrayer returns this index.
     */
    static final String[] KEYS = { "fajr", "dhuhr", "asr", "maghrib", "isha" };
    static final String[] NAMES = { "الفجر", "الظهر", "العصر", "المغرب", "العشاء" };
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so the table must start on Sunday; the month
     * tables below are indexed by 0-based month values.
     */
    static final String[] WD = { "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت" };
    static final String[] GM = { "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر" };
    static final String[] HM = { "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة" };

    /**
     * Theme index from themeIdx selects the same slot in TEXT, SUB, TILE, TILE_ON, BG and PILL, so
     * all these arrays must keep the same length and order.
     */
    static final String[] THEMES = { "green", "light", "sepia", "dark" };
    static final int[] TEXT = { 0xFFFFFFFF, 0xFF123D2A, 0xFF4A3520, 0xFFEAF3EE };
    static final int[] SUB  = { 0xCCFFFFFF, 0xFF557263, 0xFF7A6548, 0xFF9FB1A8 };
    static final int[] TILE = { 0x33FFFFFF, 0x1F0B6B3A, 0x268B6A3A, 0x1FFFFFFF }; // base tile fill
    static final int[] TILE_ON = { 0x66FFFFFF, 0x4D0B6B3A, 0x4D8B6A3A, 0x40FFFFFF }; // highlighted tile fill
    static final int[] BG = { R.drawable.widget_glass_green, R.drawable.widget_glass_light,
            R.drawable.widget_glass_sepia, R.drawable.widget_glass_dark };
    static final int[] PILL = { R.drawable.widget_pill_green, R.drawable.widget_pill_light,
            R.drawable.widget_pill_sepia, R.drawable.widget_pill_dark };

    // ───── small helpers ───────────────────────────────────────────────
    static String arabicNumber(int n) {
        // Maps each ASCII digit to the Arabic-Indic digit at the same offset from U+0660 and
        // leaves a minus sign unchanged, e.g. 1446 becomes ١٤٤٦.
        String s = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch >= '0' && ch <= '9') ch = (char) (ch - '0' + 0x0660);
            sb.append(ch);
        }
        return sb.toString();
    }

    /** 12-hour time string (2:30 م). */
    static String format12h(int h, int min) {
        // Shifts to a 1..12 range: h=0 gives (11%12)+1=12, h=12 gives 12, h=13 gives 1; the suffix
        // depends only on whether h is before noon.
        int h12 = ((h + 11) % 12) + 1;
        return String.format(Locale.US, "%d:%02d", h12, min) + (h < 12 ? " ص" : " م");
    }

    /** Convert minutes-from-midnight to a 12-hour clock string. */
    static String formatMinutes(int mins) {
        // Splits minutes from midnight into hours and minutes, e.g. 810 gives 13:30 and so 1:30
        // with the afternoon suffix.
        return format12h(mins / 60, mins % 60);
    }

    static JSONObject data(Context c) {
        // Returns null both when nothing is saved and when the saved text is not valid JSON, and
        // every caller treats null as no widget data.
        try {
            String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    /** Hijri date computed by the OS (Umm al-Qura); falls back to the app's value. */
    static String hijri(Context c, JSONObject d, Calendar now) {
        // ICU IslamicCalendar exists from API 24; older devices, or any failure here, fall through
        // to the precomputed "hijri" string in the JSON.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // A new ICU calendar starts at the current instant in the default time zone, so
                // this date is always today's.
                IslamicCalendar ic = new IslamicCalendar();
                ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
                int day = ic.get(IslamicCalendar.DAY_OF_MONTH);
                int month = ic.get(IslamicCalendar.MONTH); // 0-based
                int year = ic.get(IslamicCalendar.YEAR);
                // MONTH is 0-based, so it indexes HM directly.
                return arabicNumber(day) + " " + HM[month] + " " + arabicNumber(year) + " هـ";
            } catch (Throwable ignored) { /* ICU missing → fall back */ }
        }
        // Empty string when there is neither OS support nor saved data.
        return d != null ? d.optString("hijri", "") : "";
    }

    static String greg(Calendar now) {
        // Gregorian date as day, month name and year, with digits converted by arabicNumber.
        return arabicNumber(now.get(Calendar.DAY_OF_MONTH)) + " " + GM[now.get(Calendar.MONTH)] + " "
                + arabicNumber(now.get(Calendar.YEAR));
    }

    static PendingIntent open(Context c) {
        // NEW_TASK is needed because the intent is fired from outside an activity; CLEAR_TOP
        // reuses an existing MainActivity instead of stacking another.
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code 7001 means every widget shares one PendingIntent, and UPDATE_CURRENT
        // refreshes it in place.
        return PendingIntent.getActivity(c, 7001, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent next(Context c, String kind, int code) {
        // Explicit target, so only WidgetReceiver receives the rotate request; the kind extra says
        // which card set to advance.
        Intent i = new Intent(c, WidgetReceiver.class);
        i.setAction(ACTION_NEXT);
        i.putExtra("kind", kind);
        // Callers pass distinct request codes per kind because PendingIntent matching ignores
        // extras, so ayah and dhikr sharing one code would overwrite each other's kind.
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** next-prayer (index, epochMillis) or null if no data / no upcoming prayer in the schedule */
    static long[] nextPrayer(JSONObject d) {
        try {
            // Assumes days[0] is today and each later entry is one more day ahead; a null d or
            // missing array throws and ends in the null return.
            JSONArray days = d.getJSONArray("days");
            long now = System.currentTimeMillis();
            // Scans days in order and prayers in KEYS order, returning the first time strictly
            // after now, e.g. at 21:00 with today's isha at 20:00 the result is tomorrow's fajr.
            for (int offset = 0; offset < days.length(); offset++) {
                JSONObject day = days.getJSONObject(offset);
                for (int i = 0; i < KEYS.length; i++) {
                    int mins = day.optInt(KEYS[i], -1);
                    // A missing prayer (default -1) is skipped rather than treated as midnight.
                    if (mins < 0) continue;
                    // Starting from the current instant and adding offset days lands on the right
                    // calendar date even across a month or year end before the time is set.
                    Calendar t = Calendar.getInstance();
                    t.add(Calendar.DAY_OF_YEAR, offset);
                    t.set(Calendar.HOUR_OF_DAY, mins / 60);
                    t.set(Calendar.MINUTE, mins % 60);
                    t.set(Calendar.SECOND, 0);
                    t.set(Calendar.MILLISECOND, 0);
                    if (t.getTimeInMillis() > now) {
                        // The prayer index is returned as a long alongside the epoch millis so one
                        // array can carry both.
                        return new long[] { i, t.getTimeInMillis() };
                    }
                }
            }
        } catch (Exception e) { /* no schedule */ }
        return null;
    }

    /** Picked entry ("t", "r") for rotating kinds; changes daily, or on demand when next=true. */
    static String[] pickText(Context c, JSONObject d, String kind, boolean next) {
        try {
            // Any kind other than "ayah" reads the adhkar array.
            JSONArray arr = d.getJSONArray(kind.equals("ayah") ? "ayahs" : "adhkar");
            if (arr.length() == 0) return null;
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String idxKey = "w_idx_" + kind, dayKey = "w_day_" + kind;
            int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int idx = p.getInt(idxKey, -1);
            // Picks afresh when the stored index is missing or out of range for a shorter array,
            // when a change is forced, or when the stored day-of-year differs from today.
            if (idx < 0 || idx >= arr.length() || next || p.getInt(dayKey, -1) != today) {
                int n = new Random().nextInt(arr.length());
                // Moves off a repeat, e.g. length 5, old 3, random 3 gives 4; with a single entry
                // the result stays 0.
                if (n == idx) n = (n + 1) % arr.length(); // always change
                idx = n;
                // Stores both index and day so later calls the same day return the same entry;
                // apply updates the in-memory preferences at once, so an immediate re-read sees
                // it.
                p.edit().putInt(idxKey, idx).putInt(dayKey, today).apply();
            }
            JSONObject it = arr.getJSONObject(idx);
            // Missing "t" or "r" fields come back as empty strings.
            return new String[] { it.optString("t"), it.optString("r") };
        } catch (Exception e) { return null; }
    }

    static int themeIdx(JSONObject d) {
        // Null data or an unknown theme name falls back to slot 0.
        String t = d != null ? d.optString("theme", "green") : "green";
        for (int i = 0; i < THEMES.length; i++) if (THEMES[i].equals(t)) return i;
        return 0;
    }

    // ───── typography & drawing ────────────────────────────────────────
    static Typeface uiTypeface, hafsTypeface;

    static Typeface getUiTypeface(Context c) {
        // Loaded lazily once per process and cached in a static; a failed load caches the platform
        // default, so the asset is not retried.
        if (uiTypeface == null) {
            try { uiTypeface = Typeface.createFromAsset(c.getAssets(), "www/fonts/ui-handicrafts.ttf"); }
            catch (Throwable t) { uiTypeface = Typeface.DEFAULT; }
        }
        return uiTypeface;
    }

    static Typeface getHafsTypeface(Context c) {
        // Same lazy cache for the Quran font, falling back to the platform serif face.
        if (hafsTypeface == null) {
            try { hafsTypeface = Typeface.createFromAsset(c.getAssets(), "www/fonts/quran-naskh.ttf"); }
            catch (Throwable t) { hafsTypeface = Typeface.SERIF; }
        }
        return hafsTypeface;
    }

    static TextPaint paint(Typeface tf, float px, int color, boolean bold) {
        // Fresh anti-aliased paint per call; fake bold is used because the asset font may have no
        // bold weight.
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(tf);
        tp.setTextSize(px);
        tp.setColor(color);
        tp.setFakeBoldText(bold);
        return tp;
    }

    static Bitmap block(String text, Typeface tf, float px, int color, int width, int maxH, float lineSpacing, boolean bold) {
        // auto-shrink until it fits maxH (down to 22px)
        StaticLayout layout;
        while (true) {
            TextPaint tp = paint(tf, px, color, bold);
            // Lays out centred multi-line text at the full width, using lineSpacing as a
            // multiplier with no extra spacing added.
            layout = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0f, false);
            // Steps down 2px at a time until the layout fits maxH; at 22px or below it stops even
            // if the text still overflows, and the bitmap simply gets taller.
            if (layout.getHeight() <= maxH || px <= 22) break;
            px -= 2f;
        }
        // Math.max guards against a zero height, which Bitmap.createBitmap rejects.
        Bitmap bmp = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bmp));
        return bmp;
    }

    static void line(Canvas cv, String text, TextPaint tp, float cx, float y) {
        // Converts digits before measuring so the centring uses the width actually drawn.
        text = arabicDigits(text);
        // drawText starts at the left edge, so half the measured width is subtracted to centre on
        // cx; y is the baseline.
        cv.drawText(text, cx - tp.measureText(text) / 2f, y, tp);
    }

    /** Replaces Western digits with Arabic-Indic digits (U+0660…). */
    static String arabicDigits(String in) {
        // A null input is returned as null, so callers pass it through unchanged.
        if (in == null) return in;
        StringBuilder sb = new StringBuilder();
        for (char ch : in.toCharArray()) {
            // Same digit mapping as arabicNumber, applied to whole strings such as times.
            if (ch >= '0' && ch <= '9') ch = (char) (ch - '0' + 0x0660); // ٠١٢٣ (East-Arabic-Indic)
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Shrinks a single line's text size until it fits maxWidth (down to 18px). */
    static float fitPx(String text, Typeface tf, float px, int maxWidth, boolean bold) {
        while (px > 18 && paint(tf, px, 0, bold).measureText(text) > maxWidth) px -= 2f;
        // Steps down by 2 from the given size, e.g. 66, 64, 62 until the width fits or the size
        // reaches 18 or less.
        return px;
    }

    /** A small pill-shaped word rendered with the app font on a highlighted tile. */
    static Bitmap pillText(Context c, String word, int th, float px, int padX, int padY) {
        word = arabicDigits(word);
        TextPaint tp = paint(getUiTypeface(c), px, TEXT[th], false);
        // Pill size is the text width plus horizontal padding on both sides, and 1.25 times the
        // text size plus vertical padding.
        int w = (int) tp.measureText(word) + padX * 2;
        int h = (int) (px * 1.25f) + padY * 2;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(TILE_ON[th]);
        // A corner radius of half the height makes both ends full semicircles.
        cv.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, bg);
        // Baseline at padY + px places the glyphs inside the pill below the top padding.
        cv.drawText(word, padX, padY + px, tp);
        return bmp;
    }

    /**
     * Shared width of the tile strip; the tile width and every tile position are derived from it.
     */
    static final int W = 1000; // prayer tiles canvas width

    /** Header row: label and next prayer name on the right, its time centred in the space to their left. */
    static Bitmap prayerTop(Context c, int th, String label, String nextName, String timeStr) {
        label = arabicDigits(label); nextName = arabicDigits(nextName); timeStr = arabicDigits(timeStr);
        // Fixed 640x190 canvas; the label sits right-aligned on baseline 34 and the prayer name
        // right-aligned on baseline 138.
        int h = 190;
        Bitmap bmp = Bitmap.createBitmap(640, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Typeface tf = getUiTypeface(c);
        TextPaint lab = paint(tf, 28, SUB[th], false);
        cv.drawText(label, 640 - lab.measureText(label), 34, lab);          // small title
        TextPaint big = paint(tf, 76, TEXT[th], true);
        float nameLeft = 640 - big.measureText(nextName);
        cv.drawText(nextName, nameLeft, 138, big);    // prayer name (clearly separated from time)
        // The time gets the whole space left of the name minus a 40px gap, is centred at half of
        // that space, and may use 20px less than it.
        float timeRight = nameLeft - 40;
        timeLine(cv, timeStr, tf, TEXT[th], 66, 34, timeRight / 2f, 136, false, timeRight - 20);
        return bmp;
    }

    /** Thin-outline tiles spanning the full width. */
    static Bitmap prayerTiles(Context c, int th, JSONObject d, int active) {
        int h = 150;
        Bitmap bmp = Bitmap.createBitmap(W, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Typeface tf = getUiTypeface(c);
        int gap = 12;
        // Five tiles with four 12px gaps share the width: (1000 - 48) / 5 = 190.4px per tile.
        float tw = (W - 4 * gap) / 5f;
        for (int i = 0; i < KEYS.length; i++) {
            // Tiles are placed from the right edge, so KEYS[0] is rightmost, matching
            // right-to-left reading; tile 1 ends at 1000 - 202.4 = 797.6.
            float right = W - i * (tw + gap);
            float left = right - tw;
            Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tilePaint.setColor(i == active ? TILE_ON[th] : TILE[th]); // pure fill, no top/bottom bands
            cv.drawRoundRect(new RectF(left, 0, right, h), 32, 32, tilePaint);
            // thin border so the tile reads as a distinct box
            Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG);
            bd.setStyle(Paint.Style.STROKE); bd.setStrokeWidth(2f);
            // Keeps SUB's colour bits but limits alpha to bits of 0x55 and forces bits of 0x22,
            // e.g. alpha 0xCC becomes 0x44 | 0x22 = 0x66.
            bd.setColor((SUB[th] & 0x55FFFFFF) | 0x22000000);
            cv.drawRoundRect(new RectF(left + 1, 1, right - 1, h - 1), 32, 32, bd);
            float cx = (left + right) / 2f;
            TextPaint nm = paint(tf, 32, SUB[th], false);
            line(cv, NAMES[i], nm, cx, 54);
            // Times come from the single day object passed in; null data or a missing key shows a
            // dash placeholder.
            int min = d != null ? d.optInt(KEYS[i], -1) : -1;
            if (min < 0) {
                TextPaint tp = paint(tf, 40, TEXT[th], true);
                line(cv, "--:--", tp, cx, 112);
            } else {
                // Tile times may use the tile width less 22px and are drawn bold.
                timeLine(cv, format12h(min / 60, min % 60), tf, TEXT[th], 42, 26, cx, 112, true, tw - 22);
            }
        }
        return bmp;
    }

    /** Calendar: weekday chip + big hijri date + gregorian. */
    static Bitmap calendarBmp(Context c, int th, String wd, String hijri, String greg) {
        wd = arabicDigits(wd); hijri = arabicDigits(hijri); greg = arabicDigits(greg);
        int w = 640, h = 300;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Typeface tf = getUiTypeface(c);
        TextPaint wdp = paint(tf, 36, TEXT[th], false);
        // The weekday chip is 70px wider than its text and is centred horizontally between y 12
        // and 76.
        float cw = wdp.measureText(wd) + 70;
        Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
        chip.setColor(TILE_ON[th]);
        cv.drawRoundRect(new RectF((w - cw) / 2f, 12, (w + cw) / 2f, 76), 32, 32, chip);
        line(cv, wd, wdp, w / 2f, 56);
        // Hijri and Gregorian lines each shrink independently to fit within 15px of both edges.
        float hPx = fitPx(hijri, tf, 66, w - 30, true);
        line(cv, hijri, paint(tf, hPx, TEXT[th], true), w / 2f, 170);
        float gPx = fitPx(greg, tf, 44, w - 30, false);
        line(cv, greg, paint(tf, gPx, SUB[th], false), w / 2f, 240);
        return bmp;
    }

    /** Verse (ayah) / dhikr card: big Arabic text with a smaller second line below. */
    static Bitmap verseBmp(Context c, int th, String kind, String text, String trans) {
        boolean isAyah = kind.equals("ayah");
        Typeface tf = isAyah ? getHafsTypeface(c) : getUiTypeface(c);
        // Ayah text uses the Quran font at a larger start size and height budget than dhikr text;
        // block shrinks either one to fit.
        float px = isAyah ? 70 : 52;
        int w = 900;
        Bitmap main = block(text, tf, px, TEXT[th], w, isAyah ? 470 : 400, isAyah ? 1.35f : 1.25f, false);
        // The second line gets a 60px height budget; null becomes an empty string so block always
        // has text to lay out.
        Bitmap tr = block(trans != null ? trans : "", getUiTypeface(c), 34, SUB[th], w, 60, 1.0f, false);
        // The final height stacks both blocks with a 16px gap, so the card grows with the text
        // instead of clipping it.
        int h = main.getHeight() + 16 + tr.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawBitmap(main, 0, 0, null);
        cv.drawBitmap(tr, 0, 16 + main.getHeight(), null);
        return bmp;
    }

    /**
     * Draw a time centered at cx/y, shrinking fonts so it never exceeds maxWidth
     * (display in Arabic-Indic digits). Splits a trailing am/pm marker so it stays
     * subtle and smaller. Used for both the huge prayer time and the tile times.
     */
    static void timeLine(Canvas cv, String full, Typeface tf, int color, float bigPx, float smallPx, float cx, float y, boolean bold, float maxWidth) {
        full = arabicDigits(full);
        // split trailing "ص"/"م" if present
        String big = full, small = "";
        // Splits at the last space only when it is not the first character, so "2:30 م" gives big
        // "2:30" and small "م", and a string with no space is all big.
        int sp = full.lastIndexOf(' ');
        if (sp > 0) { big = full.substring(0, sp); small = full.substring(sp + 1); }
        // shrink bigPx until big + small fits maxWidth (measure at render size)
        float bigP = bigPx, smallP = smallPx;
        TextPaint pb = paint(tf, bigP, color, bold), ps = paint(tf, smallP, color, false);
        // The gap between parts scales with the big size, 18 percent of it.
        float gap = small.length() > 0 ? bigP * 0.18f : 0f;
        // A maxWidth of zero or less skips fitting entirely.
        while (maxWidth > 0) {
            float total = pb.measureText(big) + gap + (small.length() > 0 ? ps.measureText(small) : 0);
            if (total <= maxWidth || bigP <= 18) break;
            // The small part shrinks more slowly and never below 14px.
            bigP -= 2; smallP = Math.max(14, smallP - 1.2f);
            pb = paint(tf, bigP, color, bold); ps = paint(tf, smallP, color, false);
            gap = bigP * 0.18f;
        }
        float wBig = pb.measureText(big), wSmall = ps.measureText(small);
        float total = wBig + gap + wSmall;
        // Centres the combined width on cx, drawing the suffix first at the left and the number
        // after it.
        float start = cx - total / 2f;
        if (small.length() > 0) cv.drawText(small, start, y, ps);
        cv.drawText(big, start + wSmall + gap, y, pb);
    }

    // ───── rendering ───────────────────────────────────────────────────
    static void update(Context c, AppWidgetManager mgr, int id, String kind) {
        JSONObject d = data(c);
        int th = themeIdx(d);
        Calendar now = Calendar.getInstance();
        RemoteViews v;

        // The kind string chooses the layout; any kind other than prayer or calendar is rendered
        // as an ayah or dhikr card.
        if (kind.equals("prayer")) {
            v = new RemoteViews(c.getPackageName(), R.layout.widget_prayer);
            // Placeholder text and an empty time remain when there is no data or no upcoming
            // prayer, and the countdown view is left as the layout defines it.
            String nextName = "افتح التطبيق";
            String nextLabel = "";
            int nextIdx = -1;
            if (d != null) {
                long[] np = nextPrayer(d);
                if (np != null) {
                    nextIdx = (int) np[0];
                    nextName = NAMES[nextIdx];
                    Calendar t = Calendar.getInstance(); t.setTimeInMillis(np[1]);
                    // The time is re-read from the epoch millis in local time rather than from the
                    // stored minutes.
                    nextLabel = formatMinutes(t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE));
                    long delta = np[1] - System.currentTimeMillis();
                    // The chronometer counts relative to elapsedRealtime, so the remaining millis
                    // are added to it; countdown mode exists only from API 24.
                    v.setChronometer(R.id.w_cd, SystemClock.elapsedRealtime() + delta, "%s", true);
                    if (Build.VERSION.SDK_INT >= 24) v.setChronometerCountDown(R.id.w_cd, true);
                    v.setViewVisibility(R.id.w_cd, View.VISIBLE);
                    v.setTextColor(R.id.w_cd, TEXT[th]);
                    // Sets the pill drawable for the current theme through a reflected setter
                    // call, since RemoteViews cannot call it directly.
                    v.setInt(R.id.w_cd, "setBackgroundResource", PILL[th]);
                }
            }
            String city = d != null ? d.optString("city", "") : "";
            // label = الصلاة القادمة + city, name = next prayer, time = its own timeLine
            v.setImageViewBitmap(R.id.w_top, prayerTop(c, th,
                    "الصلاة القادمة" + (city.length() > 0 ? " · " + city : ""), nextName, nextLabel));
            JSONObject day0 = null;
            // Tiles always show days[0], today's entry; a missing array leaves day0 null and every
            // tile shows a dash.
            try { if (d != null) day0 = d.getJSONArray("days").getJSONObject(0); } catch (Exception ignored) {}
            // nextIdx of -1 highlights no tile; a prayer found on a later day still highlights its
            // slot among today's tiles.
            v.setImageViewBitmap(R.id.w_tiles, prayerTiles(c, th, day0, nextIdx));
            v.setOnClickPendingIntent(R.id.w_root, open(c));
        } else if (kind.equals("calendar")) {
            v = new RemoteViews(c.getPackageName(), R.layout.widget_calendar);
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting one indexes WD.
            int dow = now.get(Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
            v.setImageViewBitmap(R.id.w_img, calendarBmp(c, th, WD[dow - 1],
                    hijri(c, d, now), greg(now)));
            v.setOnClickPendingIntent(R.id.w_root, open(c));
        } else { // ayah | dhikr
            v = new RemoteViews(c.getPackageName(), R.layout.widget_verse);
            v.setImageViewBitmap(R.id.w_title, pillText(c, kind.equals("ayah") ? "آية" : "ذكر", th, 30, 6, 2));
            v.setImageViewBitmap(R.id.w_open, pillText(c, "فتح", th, 28, 24, 6));
            // Default prompt with an empty second line, used when no data or no entry is
            // available.
            String[] pick = new String[] { "افتح التطبيق مرة لتفعيل الودجت", "" };
            if (d != null) {
                // next=false keeps today's stored pick; only the ACTION_NEXT path forces a change.
                String[] p = pickText(c, d, kind, false);
                if (p != null) pick = p;
            }
            v.setImageViewBitmap(R.id.w_body, verseBmp(c, th, kind, pick[0], pick[1]));
            // Tapping the card body rotates the text, while only the small open pill launches the
            // app.
            v.setOnClickPendingIntent(R.id.w_root, next(c, kind, kind.equals("ayah") ? 7101 : 7102));
            v.setOnClickPendingIntent(R.id.w_open, open(c));
        }

        // The background is themed last so it applies to every layout branch before the single
        // push to the manager.
        v.setInt(R.id.w_root, "setBackgroundResource", BG[th]);
        mgr.updateAppWidget(id, v);
    }

    static void refreshAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // classes and kinds are parallel arrays: each provider class's widget ids are rendered
        // with the kind at the same index.
        Class<?>[] classes = { PrayerWidget.class, CalendarWidget.class, AyahWidget.class, DhikrWidget.class };
        String[] kinds = { "prayer", "calendar", "ayah", "dhikr" };
        for (int i = 0; i < classes.length; i++) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, classes[i]));
            for (int id : ids) {
                // Each widget is rendered in its own try so a failing one does not stop the rest.
                try { update(c, mgr, id, kinds[i]); } catch (Throwable t) { /* never crash app/other widgets */ }
            }
        }
        // Re-arming the alarm on each refresh keeps the tick chain running, since each tick calls
        // refreshAll again.
        scheduleTick(c);
    }

    static void scheduleTick(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, WidgetReceiver.class);
            i.setAction(ACTION_TICK);
            // Fixed request code 7200 with UPDATE_CURRENT makes each call replace the previously
            // set alarm instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7200, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            long when = System.currentTimeMillis() + 15 * 60 * 1000L; // every 15 min
            JSONObject d = data(c);
            if (d != null) {
                long[] np = nextPrayer(d);
                // The alarm fires at the earliest of 15 minutes from now, 5 seconds after the next
                // prayer, or 00:01 tomorrow; e.g. at 13:50 with a prayer at 14:00 it fires at
                // 14:00:05.
                if (np != null && np[1] + 5000 < when) when = np[1] + 5000; // refresh at next prayer
            }
            // re-render just after midnight so the *date* (gregorian + hijri) rolls over
            Calendar mid = Calendar.getInstance();
            mid.add(Calendar.DAY_OF_YEAR, 1);
            mid.set(Calendar.HOUR_OF_DAY, 0); mid.set(Calendar.MINUTE, 1);
            mid.set(Calendar.SECOND, 0);
            if (mid.getTimeInMillis() < when) when = mid.getTimeInMillis();
            // RTC wall-clock alarm that does not wake the device; allow-while-idle lets it still
            // fire in Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC, when, pi);
        } catch (Throwable t) { /* never crash the app over a refresh alarm */ }
    }

    static void save(Context c, String json) {
        // Stores the raw string without validating it; malformed JSON later makes data return null
        // and widgets show placeholders.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
        refreshAll(c);
    }

    // ───── receivers / providers ───────────────────────────────────────
    public static class WidgetReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Any action besides NEXT, including the alarm tick, takes the full refresh path.
            String action = intent.getAction();
            if (ACTION_NEXT.equals(action)) {
                String kind = intent.getStringExtra("kind");
                JSONObject d = data(c);
                // Without saved data or a kind extra the tap is ignored.
                if (d != null && kind != null) {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
                    Class<?> cls = kind.equals("ayah") ? AyahWidget.class : DhikrWidget.class;
                    // Order matters: this forced pick stores a new index first, and the update
                    // calls below re-read that same index because the day is unchanged.
                    pickText(c, d, kind, true); // force new random item
                    int[] ids = mgr.getAppWidgetIds(new ComponentName(c, cls));
                    for (int id : ids) update(c, mgr, id, kind);
                }
            } else {
                refreshAll(c); // refresh tick or any other broadcast
            }
        }
    }

    public static class Base extends AppWidgetProvider {
        /**
         * Kind used for every id this provider renders; it is "calendar" here and a subclass
         * overriding type() changes it.
         */
        String type() { return "calendar"; }
        @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
            // Renders each id the system asks for, then re-arms the refresh alarm.
            for (int id : ids) update(c, mgr, id, type());
            scheduleTick(c);
        }
        @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle o) {
            // Re-renders only the resized or reconfigured widget, with no alarm change.
            update(c, mgr, id, type());
        }
    }
}
