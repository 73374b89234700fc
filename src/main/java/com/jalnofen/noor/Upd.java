/*
 * Runs the in-app update on background threads and reports to the WebView page by evaluating
 * JavaScript on the UI thread. check fetches a release description over HTTP and hands it to
 * window.__updInfo as a JSON literal, or as null on any failure. install downloads into
 * cache/update.apk.part and resumes only when the caller's byte count matches that file. It then
 * checks size and SHA-256, renames the part to cache/update.apk and starts the system installer,
 * sending progress and a final state of install, bad or fail to window.__updState. The cache file
 * name must stay in step with UpdProvider, which opens cache/update.apk.
 */
package com.jalnofen.noor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** التحديث داخل التطبيق: فحص آخر إصدار، ثم تنزيل الحزمة (مع الاستئناف) والتحقق منها وتسليمها لمثبّت النظام */
public class Upd {
  // يجلب JSON الإصدار ويسلّمه للصفحة (null عند الفشل) — الصفحة تقارنه بـ appVersion()
  static void check(final MainActivity a, final WebView w, final String apiUrl) {
    // Network I/O runs off the UI thread, and the final post runs whatever happened, so each check
    // ends in one __updInfo call.
    new Thread(() -> {
      // Stays the JS literal null unless an object or array was parsed, so a non-200 answer, a
      // timeout or malformed JSON all reach the page as __updInfo(null).
      String v = "null";
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(apiUrl).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", MainActivity.UA);
        if (c.getResponseCode() == 200) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          try (InputStream is = c.getInputStream()) {
            byte[] b = new byte[16384]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n);
          }
          Object o = new JSONTokener(bo.toString("UTF-8")).nextValue();   // JSON فقط، لا نص ينفَّذ
          // Only a parsed object or array is re-serialized, so a bare string or number from the
          // server is dropped and the page never gets raw response text.
          if (o instanceof JSONObject || o instanceof JSONArray) v = o.toString();
        }
      } catch (Throwable e) { }
      finally { if (c != null) c.disconnect(); }
      post(a, w, "window.__updInfo && window.__updInfo(" + v + ")");
    }).start();
  }

  // ينزّل للكاش عبر ملف .part (يُستأنف من resumeFrom بايت)، يتحقق من الحجم وSHA-256، ثم يفتح المثبّت
  static void install(final MainActivity a, final WebView w, final String url, final long size, final String sha256, final long resumeFrom) {
    new Thread(() -> {
      File f = new File(a.getCacheDir(), "update.apk"), part = new File(a.getCacheDir(), "update.apk.part");
      String st = "fail";
      HttpURLConnection c = null;
      try {
        // For example, resumeFrom 4096 with a 4096-byte part sends Range: bytes=4096-, while any
        // mismatch starts again from zero and the part is overwritten.
        long from = resumeFrom > 0 && part.length() == resumeFrom ? resumeFrom : 0;   // تنزيل سابق ناقص ← نطلب الباقي فقط
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", MainActivity.UA);
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        int code = c.getResponseCode();
        // A 200 answer to a Range request carries the whole file, so from is reset and the stream
        // below truncates the part instead of appending.
        if (code != 206) from = 0;                               // الخادم أرسل الملف كاملاً
        if (code == 200 || code == 206) {
          // total is the expected size when given, else the bytes already held plus this
          // response's length; with no Content-Length that becomes from - 1.
          long total = size > 0 ? size : from + c.getContentLengthLong(), done = from;
          try (InputStream is = c.getInputStream();
               FileOutputStream os = new FileOutputStream(part, from > 0)) {
            byte[] b = new byte[32768]; int n;
            while ((n = is.read(b)) > 0) {
              os.write(b, 0, n); done += n;
              // One progress call per chunk read, giving cumulative bytes against total.
              post(a, w, "window.__updState && window.__updState('progress'," + done + "," + total + ")");
            }
          }
          // A size of zero or less skips the length check, and a null or empty hash skips the
          // digest.
          boolean ok = size <= 0 || part.length() == size;
          if (ok && sha256 != null && !sha256.isEmpty()) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(part)) {
              byte[] b = new byte[32768]; int n; while ((n = in.read(b)) > 0) md.update(b, 0, n);
            }
            StringBuilder hx = new StringBuilder();
            // Lowercase hex of the digest, compared ignoring case with the trimmed expected value.
            for (byte x : md.digest()) hx.append(String.format("%02x", x));
            ok = hx.toString().equalsIgnoreCase(sha256.trim());
          }
          if (!ok) { part.delete(); st = "bad"; }                // حجم أو بصمة لا تطابق ← نحذفه
          else if ((!f.exists() || f.delete()) && part.renameTo(f)) {
            final Intent it = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(Uri.parse("content://com.jalnofen.noor.upd/update.apk"), "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant and FLAG_ACTIVITY_NEW_TASK let the installer open the file through
            // the content URI, which UpdProvider serves from cache/update.apk.
            a.runOnUiThread(() -> a.startActivity(it));
            st = "install";
          }
        }
      } catch (Throwable e) { }
      finally { if (c != null) c.disconnect(); }
      // Sent after every outcome, exceptions included, with 0,0 in the progress slots.
      post(a, w, "window.__updState && window.__updState('" + st + "',0,0)");
    }).start();
  }

  // يسلّم سطر JS للصفحة على خيط الواجهة
  private static void post(MainActivity a, WebView w, String js) {
    a.runOnUiThread(() -> { try { w.evaluateJavascript(js, null); } catch (Exception e) {} });
  }
}
