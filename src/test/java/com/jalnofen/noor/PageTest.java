/*
 * Loads the app's bundled page, cuts out its inline script and runs it in a Rhino interpreter
 * against a tiny fake DOM, with the test's bridge object `b` exposed as AndroidBridge. Scripts the
 * app sends to its WebView are recorded by PageShadow, and deliver replays them into this same
 * scope, so the page reacts to native answers as it would on a device. Each test needs openPage
 * first and closePage afterwards, because the Rhino context is tied to the thread that entered it.
 * Assertions read text the script wrote onto the fake elements, and the widget data the app
 * stored.
 */
package com.jalnofen.noor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowActivity;

/** The page's own script, run by Rhino on a bare DOM (each element a plain object by id) with the app's bridge as AndroidBridge. */
public class PageTest extends AppCase {
  Context js;
  Scriptable page;
  /**
   * Index into PageShadow.scripts of the next script not yet replayed here, so each recorded
   * script runs at most once per test.
   */
  int delivered;

  @Before public void openPage() throws Exception {
    String html;
    try (InputStream in = app.getAssets().open("www/index.html")) { html = new String(in.readAllBytes(), UTF_8); }
    js = Context.enter();
    // Rhino runs the scripts in its interpreter instead of compiling them to Java classes.
    js.setInterpretedMode(true);
    page = js.initStandardObjects();
    ScriptableObject.putProperty(page, "AndroidBridge", Context.javaToJS(b, page));
    // getElementById creates one plain object per id and caches it in els, so a later read such as
    // els.pos.textContent sees what the page assigned. localStorage always answers null, so the
    // page starts with nothing saved.
    run("var window = this, els = {}, localStorage = { getItem: function () { return null; }, setItem: function () { } };"
        + " function el() { return { rows: [], appendChild: function () { }, querySelector: el }; }"
        + " var document = { body: {}, createElement: el, getElementById: function (id) { return els[id] || (els[id] = el()); } };");
    // Takes the text between the first <script> and the first </script>; the +8 skips the opening
    // tag's eight characters, so only that first inline script runs.
    run(html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")));
  }

  @After public void closePage() {
    // Pairs with Context.enter in openPage on the same thread; without it the context stays bound
    // to the thread for later tests.
    Context.exit();
  }

  /**
   * The result is converted by JavaScript string rules, so undefined comes back as "undefined",
   * not null.
   */
  String run(String script) {
    return Context.toString(js.evaluateString(page, script, "page", 1, null));
  }

  /** Runs on the page what the app has sent it since the last delivery, as the WebView does. */
  void deliver() {
    while (delivered < PageShadow.scripts.size()) run(PageShadow.scripts.get(delivered++));
  }

  @Test public void aRecitationsPositionShowsInMinutesAndSeconds() {
    // Times are in milliseconds: 30000 shows as 0:30 and 60000 as 1:00.
    run("window.__nativeState('time', 30000, 60000)");
    assertEquals("0:30 / 1:00", run("els.pos.textContent"));
  }

  @Test public void aLocationErrorIsShownButNeverSentAsTheWidgetsCity() {
    run("AndroidBridge.getLocation()");
    Launcher.pump(a, false);
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    // Answers the permission request with -1, which is PERMISSION_DENIED, for each of the two
    // entries.
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1, -1});
    deliver();
    run("widgets()");
    assertEquals("لا إذن بالموقع", run("els.locErr.textContent"));
    // optString gives "" when the key is absent, so this holds whether the city was never written
    // or written empty.
    assertEquals("", NoorWidgets.data(app).optString("city"));

    shadowOf(app).grantPermissions(r.requestedPermissions);
    Launcher.gps(app, 30.04, 31.24);
    Launcher.place("القاهرة");
    run("AndroidBridge.getLocation()");
    until(() -> page("label"));
    LocationManager lm = app.getSystemService(LocationManager.class);
    // Every provider is switched off while the permission stays granted, so the next lookup fails
    // for a different reason.
    for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
    run("AndroidBridge.getLocation()");
    until(() -> page("off"));
    deliver();
    run("widgets()");
    assertEquals("الموقع مغلق", run("els.locErr.textContent"));
    // The city from the successful fix is kept even though the later lookup failed.
    assertEquals("القاهرة", NoorWidgets.data(app).optString("city"));
  }
}
