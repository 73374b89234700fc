/*
 * Tests the update flow driven through b: a version check whose served JSON reaches the page, a
 * download checked against size and SHA-256 before an install intent starts, and a download
 * resumed from a partial cache file. A deterministic 100,000-byte array is the package body. sha()
 * hashes it as uppercase hex, and installed() checks that the started activity streams back
 * exactly those bytes.
 */
package com.jalnofen.noor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UpdTest extends AppCase {
  /**
   * The initializer below fills this with a fixed pattern, so every test instance has the same
   * bytes and the same hash.
   */
  final byte[] apk = new byte[100000];
  { for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + i / 7); }

  String sha() throws Exception {
    StringBuilder s = new StringBuilder();
    // Two uppercase hex digits per byte, so the 32-byte digest becomes 64 characters.
    for (byte x : MessageDigest.getInstance("SHA-256").digest(apk)) s.append(String.format("%02X", x));
    return s.toString();
  }

  void installed() throws Exception {
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    // The installer reads the package through a content URI, so the intent must grant read
    // permission.
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test public void updCheckBringsTheServedJsonToThePageAndNothingElse() throws Exception {
    String base = serve(Map.of("/v.json", "{\"versionCode\":2,\"url\":\"/app.apk\"}".getBytes(UTF_8),
        "/evil", "alert(1)".getBytes(UTF_8)));
    assertEquals("1", b.appVersion());
    b.updCheck(base + "/v.json");
    // The page gets the JSON re-serialized, with the slash escaped as \/, which shows the body was
    // parsed rather than passed through as text.
    until(() -> page("__updInfo({\"versionCode\":2,\"url\":\"\\/app.apk\"})"));
    b.updCheck(base + "/evil");
    // A body that is not JSON reaches the page as null.
    until(() -> page("__updInfo(null)"));
  }

  @Test public void updInstall2ChecksSizeAndHashThenHandsTheFileToTheInstaller() throws Exception {
    String url = serve(Map.of("/app.apk", apk)) + "/app.apk";
    File part = new File(app.getCacheDir(), "update.apk.part");
    // The first byte of the hash is replaced with 00, so the hash no longer matches. Expects
    // 'bad', with neither the partial file nor the finished file left behind.
    b.updInstall2(url, String.valueOf(apk.length), "00" + sha().substring(2), "0");
    until(() -> page("__updState('bad',0,0)"));
    assertFalse(part.exists() || new File(app.getCacheDir(), "update.apk").exists());

    b.updInstall2(url, String.valueOf(apk.length), sha(), "0");
    until(() -> page("__updState('install',0,0)"));
    // The last progress report has the downloaded count equal to the total length.
    assertTrue(page("__updState('progress'," + apk.length + "," + apk.length + ")"));
    installed();

    // A path the server does not serve ends in 'fail'.
    b.updInstall(url + "x", "0");
    until(() -> page("__updState('fail',0,0)"));
  }

  @Test public void aResumedDownloadAsksOnlyForTheRest() throws Exception {
    String url = serve(Map.of("/app.apk", apk)) + "/app.apk";
    Files.write(new File(app.getCacheDir(), "update.apk.part").toPath(), Arrays.copyOf(apk, 30000));
    // A lowercase hash is accepted, and the last argument is the byte offset already on disk.
    b.updInstall2(url, String.valueOf(apk.length), sha().toLowerCase(), "30000");
    until(() -> page("__updState('install',0,0)"));
    // Exactly one request was made, and it asked only for bytes from offset 30000 onward.
    assertEquals(List.of("/app.apk bytes=30000-"), hits);
    installed();
  }
}
