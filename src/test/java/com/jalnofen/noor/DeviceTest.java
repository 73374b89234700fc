/*
 * Robolectric tests of the bridge's device features: microphone recording, the compass, and
 * location with its city name. lastCall pulls arguments out of the scripts the app evaluated, and
 * the tests answer permission prompts by calling onRequestPermissionsResult by hand.
 */
package com.jalnofen.noor;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

public class DeviceTest extends AppCase {

  /**
   * Takes the latest script starting with window.fn && and returns the text between fn( and its
   * last character, so window.__recPerm && window.__recPerm(true) gives true; it throws
   * NullPointerException if no such call was made.
   */
  String lastCall(String fn) {
    String last = null;
    for (String s : PageShadow.scripts) if (s.startsWith("window." + fn + " && ")) last = s;
    return last.substring(last.indexOf(fn + "(") + fn.length() + 1, last.length() - 1);
  }

  @Test public void recordingAsksForTheMicrophoneThenHandsBackTheRecording() throws Exception {
    // Without the permission, recStart returns perm and asks for RECORD_AUDIO; a granted result
    // (0) reaches the page as __recPerm(true).
    assertEquals("perm", b.recStart());
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    assertEquals(RECORD_AUDIO, r.requestedPermissions[0]);
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {0});
    assertEquals("true", lastCall("__recPerm"));
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    assertEquals("ok", b.recStart());
    later(2000);
    // 2000 ms of looper time yields 32000 bytes, all zero, as recStop's count and as recData's
    // Base64.
    assertEquals("32000", b.recStop());
    assertArrayEquals(new byte[32000], Base64.decode(b.recData(), Base64.NO_WRAP));
  }

  @Test public void compassSendsTrueNorthOrMinusOneAndPausingStopsIt() {
    SensorManager sm = app.getSystemService(SensorManager.class);
    // compassInfo names the best sensor set present: none, then mag with accelerometer and
    // magnetometer, then rotation once a rotation-vector sensor exists; with none, compassStart
    // sends -1,0.
    assertEquals("none", b.compassInfo());
    b.compassStart(30.04, 31.24);
    assertEquals("-1,0", lastCall("__onHeading"));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    assertEquals("mag", b.compassInfo());
    Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(sm).addSensor(rot);
    assertEquals("rotation", b.compassInfo());

    b.compassStart(30.04, 31.24);
    Launcher.facing(sm, rot, 90f);   // facing east of magnetic north
    String[] heading = lastCall("__onHeading").split(",");
    // The expected heading is the magnetic 90° plus the local declination, so the app reports true
    // north, and the second value 3 is the accuracy Launcher.facing sets on the reading.
    float declination = new GeomagneticField(30.04f, 31.24f, 0f, System.currentTimeMillis()).getDeclination();
    assertEquals(90f + declination, Float.parseFloat(heading[0]), 0.01f);
    assertEquals("3", heading[1]);
    // Pausing the activity must unregister every sensor listener and tell the page through
    // __compassPaused.
    ctl.pause();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    assertTrue(page("__compassPaused()"));
  }

  @Test public void locationGivesTheFixAndItsCityOrWhyNot() throws Exception {
    b.getLocation();
    Launcher.pump(a, false);
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1, -1});
    // Each result reaches the page as a single-quoted JSON string, so the error objects are
    // compared with their quotes.
    assertEquals("'{\"err\":\"denied\"}'", lastCall("__onLocation"));

    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);   // approximate only
    ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
    for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
      lm.setProviderEnabled(p, false);
    b.getLocation();
    Launcher.pump(a, false);
    assertEquals("'{\"err\":\"off\"}'", lastCall("__onLocation"));

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    b.getLocation();
    // With GPS on but no fix, 20 s of looper time must produce the timeout error.
    later(20000);
    assertEquals("'{\"err\":\"timeout\"}'", lastCall("__onLocation"));

    Launcher.gps(app, 30.04, 31.24);
    Launcher.place("القاهرة");
    b.getLocation();
    // Polls until the reported object carries the geocoder's label.
    until(() -> lastCall("__onLocation").contains("label"));
    String js = lastCall("__onLocation");
    JSONObject o = new JSONObject(js.substring(1, js.length() - 1));
    assertEquals(30.04, o.getDouble("lat"), 1e-9);
    assertEquals(31.24, o.getDouble("lon"), 1e-9);
    // acc is the 12 m accuracy that Launcher.gps puts on the fix.
    assertEquals(12.0, o.getDouble("acc"), 1e-9);
    assertEquals("القاهرة", o.getString("label"));
    assertFalse(js.contains("err"));
  }
}
