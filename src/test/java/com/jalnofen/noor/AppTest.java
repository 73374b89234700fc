/*
 * Robolectric tests of MainActivity's launch and of bridge calls outside the adhan. They cover the
 * page load and bridge registration, the notification channels and start-up permission requests,
 * the ids in R, the audio file chooser, theme colours, URL opening, image saving and back
 * handling. Each test drives the app through the bridge or the activity and checks what the
 * shadows recorded.
 */
package com.jalnofen.noor;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends AppCase {

  @Test public void startLoadsThePageAndItsBridgeMakesChannelsAndAsksForPermissions() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // A fresh launch asks for notification and both location permissions and opens the exact-alarm
    // settings; once they are granted, a second launch asks for nothing.
    MainActivity m = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView w = Launcher.web(m);
    assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
    try (InputStream in = m.getAssets().open("www/index.html")) {
      // The bundled page asset must define window.__nativeState.
      assertTrue(new String(in.readAllBytes(), UTF_8).contains("window.__nativeState ="));
    }
    assertTrue(shadowOf(w).getJavascriptInterface("AndroidBridge") instanceof MainActivity.Bridge);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals("الإقامة", nm.getNotificationChannel("iqama").getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("adhan").getImportance());
    assertEquals(Arrays.asList(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
        Arrays.asList(shadowOf(m).getLastRequestedPermission().requestedPermissions));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());

    shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
  }

  /**
   * Every generated R field outside the colour class must resolve to a resource whose type and
   * entry name match its class and field, and the launcher background colour must still be found
   * by name.
   */
  @Test public void everyRFieldButTheColourNamesItsOwnResource() throws Exception {
    for (Class<?> type : R.class.getDeclaredClasses()) {
      if (type == R.color.class) continue;
      for (Field f : type.getFields()) {
        int id = f.getInt(null);
        assertEquals(type.getSimpleName(), a.getResources().getResourceTypeName(id));
        assertEquals(f.getName(), a.getResources().getResourceEntryName(id));
      }
    }
    assertNotEquals(0, a.getResources().getIdentifier("ic_launcher_background", "color", a.getPackageName()));
  }

  @Test public void fileInputOpensTheAudioPickerAndHandsThePickToThePage() {
    Uri[][] got = new Uri[1][];
    // Returning true means the app keeps the callback; the test answers the chooser with a content
    // URI and expects it handed over as a one-element array.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("audio/*", pick.getType());
    Uri u = Uri.parse("content://media/external/audio/media/7");
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(u));
    assertArrayEquals(new Uri[] {u}, got[0]);
  }

  @Test public void themeLinksImagesAndBack() throws Exception {
    b.setTheme("dark");
    assertEquals(0xff0c1411, a.getWindow().getStatusBarColor());
    b.setTheme("sepia");
    assertEquals(0xfff4f3ee, a.getWindow().getStatusBarColor());

    // Plain http starts no activity; only https opens a VIEW intent with the same URL.
    b.openUrl("http://example.org/");
    assertNull(shadowOf(app).getNextStartedActivity());
    b.openUrl("https://example.org/");
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/", view.getDataString());

    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Registering a stream for the first inserted image URI (id 1) captures the bytes saveImage
    // writes after decoding the Base64.
    shadowOf(a.getContentResolver()).registerOutputStream(
        Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out);
    assertTrue(b.saveImage(Base64.encodeToString(png, Base64.DEFAULT), "card.png"));
    assertArrayEquals(png, out.toByteArray());
    ContentValues cv = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
    // Saved images go under Pictures/Noor.
    assertEquals("Pictures/Noor", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

    // Back asks the page through evaluateJavascript, and the test answers through the last
    // recorded callback: true keeps the activity, false lets it finish.
    a.onBackPressed();
    PageShadow.callbacks.get(PageShadow.callbacks.size() - 1).onReceiveValue("true");
    assertFalse(a.isFinishing());
    a.onBackPressed();
    PageShadow.callbacks.get(PageShadow.callbacks.size() - 1).onReceiveValue("false");
    assertTrue(a.isFinishing());
  }
}
