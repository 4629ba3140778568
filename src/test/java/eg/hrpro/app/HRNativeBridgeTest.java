/*
 * Tests the object registered as the page's "HRNative" JavaScript interface. check() returns
 * device facts as a JSON string at once. location() answers later by evaluating
 * window.__hrNativeLoc(json) in the WebView. The tests set up the shadow LocationManager, Settings
 * and build tags, then move the main looper clock with waitMs so posted work and timers run;
 * posted() reads back the last answer. After location() is called, one fresh fix wins and stops
 * all updates. If none arrives within the 9000 ms wait, a last known fix is used; with none at all
 * the answer is "timeout".
 */
package eg.hrpro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class HRNativeBridgeTest {

  private MainActivity activity;
  private WebView webView;
  private HRNativeBridge hrNative;
  private ShadowLocationManager locations;

  @Before
  public void launch() {
    activity = WebViewHost.launch();
    webView = activity.getBridge().getWebView();
    hrNative = (HRNativeBridge) shadowOf(webView).getJavascriptInterface("HRNative");
    locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
  }

  /**
   * Longitude and time are fixed at 31.2 and 1000, so the tests tell fixes apart by latitude,
   * provider and mock flag.
   */
  private static Location fix(String provider, double lat, boolean mock) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(31.2);
    l.setTime(1000);
    l.setMock(mock);
    return l;
  }

  private static void waitMs(long ms) {
    // Advances the main looper's clock by ms and runs whatever comes due; 0 runs only work already
    // posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** What the bridge last posted to the page's window.__hrNativeLoc. */
  private JSONObject posted() throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.__hrNativeLoc&&window.__hrNativeLoc(";
    assertTrue(js, js.startsWith(prefix));
    // Drops the prefix and the last two characters, the call's closing characters after the JSON
    // argument, leaving just the object.
    return new JSONObject(js.substring(prefix.length(), js.length() - 2));
  }

  @Test
  public void checkReportsTheDevice() throws Exception {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    JSONObject o = new JSONObject(hrNative.check());
    assertEquals("android", o.getString("platform"));
    assertEquals("a1b2c3", o.getString("androidId"));
    assertEquals(35, o.getInt("sdk"));
    assertFalse(o.getBoolean("mock"));
    assertFalse(o.getBoolean("devOptions"));
    assertFalse(o.getBoolean("rooted"));
    // These values depend on the emulated device, so only their presence is checked.
    for (String field : new String[]{"model", "manufacturer", "providers", "adb",
        "mockOpAllowed", "debuggable"}) {
      assertTrue(field, o.has(field));
    }
  }

  @Test
  public void checkFlagsMockProvidersSettingsAndRoot() throws Exception {
    locations.setProviderEnabled("gps", true);
    locations.setProviderEnabled("network", true);
    // The gps provider is marked in providers only through this mock last-known fix; network, with
    // no fix, stays false.
    locations.setLastKnownLocation("gps", fix("gps", 30.0, true));
    locations.setProviderEnabled("FakeGPS", true);
    // devOptions and adb come from these global settings and rooted from the build tags.
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    ShadowBuild.setTags("test-keys");

    JSONObject o = new JSONObject(hrNative.check());
    JSONObject providers = o.getJSONObject("providers");
    assertTrue(providers.getBoolean("gps"));
    assertTrue(providers.getBoolean("FakeGPS"));
    assertFalse(providers.getBoolean("network"));
    assertTrue(o.getBoolean("mock"));
    assertTrue(o.getBoolean("devOptions"));
    assertTrue(o.getBoolean("adb"));
    assertTrue(o.getBoolean("rooted"));
  }

  @Test
  public void locationPostsOneFreshFix() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    locations.setProviderEnabled("gps", true);
    locations.setProviderEnabled("network", true);
    Location fresh = fix("gps", 30.05, false);
    fresh.setAccuracy(5f);

    hrNative.location();
    // Runs the posted request so listeners are registered before simulateLocation delivers to
    // them.
    waitMs(0);
    locations.simulateLocation(fresh);
    // The fallback after the fresh fix must post nothing more.
    locations.setLastKnownLocation("gps", fix("gps", 1.0, true));
    waitMs(9000);
    // The fresh fix ends the network request too.
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    JSONObject o = posted();
    // Still 30.05 after the 9000 ms wait, so the later mock last-known fix at 1.0 was never
    // posted.
    assertEquals(30.05, o.getDouble("lat"), 0);
    assertEquals(31.2, o.getDouble("lon"), 0);
    assertEquals(5.0, o.getDouble("accuracy"), 0);
    assertFalse(o.getBoolean("mock"));
    assertEquals("gps", o.getString("provider"));
    assertEquals(1000, o.getLong("time"));
  }

  @Test
  public void locationFallsBackThenTimesOutAndNeedsPermission() throws Exception {
    hrNative.location();
    waitMs(0);
    // Without location permission the error is posted, not returned, so it is read only after the
    // looper runs.
    assertEquals("permission", posted().getString("error"));

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    locations.setProviderEnabled("gps", true);
    locations.setProviderEnabled("network", false);
    // Network is disabled yet its last known fix is used, so the fallback reads last-known fixes
    // even from disabled providers; passive, at 1.0, loses to network here.
    locations.setLastKnownLocation("network", fix("network", 29.9, true));
    locations.setLastKnownLocation("passive", fix("passive", 1.0, false));
    hrNative.location();
    waitMs(9000);
    // The fallback ends the pending GPS request.
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    // A fresh fix after the fallback must post nothing more.
    locations.simulateLocation(fix("gps", 2.0, false));
    waitMs(0);
    JSONObject last = posted();
    assertEquals("network", last.getString("provider"));
    // Accuracy reads 0.0 because fix() never sets one.
    assertEquals(0.0, last.getDouble("accuracy"), 0);
    // The fallback keeps the stored fix's mock flag rather than clearing it.
    assertTrue(last.getBoolean("mock"));

    for (String provider : new String[]{"gps", "network", "passive"}) {
      locations.setLastKnownLocation(provider, null);
    }
    // With every last-known fix cleared and no fresh fix, the wait ends in the timeout error.
    hrNative.location();
    waitMs(9000);
    assertEquals("timeout", posted().getString("error"));
  }
}
