/*
 * Gives page script two entry points and gives GuardClient two static checks. check() returns a
 * JSON snapshot of device state synchronously. location() returns nothing and later delivers
 * either a fix or an {"error":...} object by calling window.__hrNativeLoc in the page. Both
 * check() and isMockNow treat two things as signs of mock location: an enabled provider name
 * outside REAL_PROVIDERS, or a last-known fix flagged as mock. The constructor's context and
 * WebView are shared by every instance method.
 */
package eg.hrpro.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * جسر بيعطي للويب موقع حي من GPS أندرويد + سلامة الجهاز.
 */
public class HRNativeBridge {

  /**
   * Names are compared after lower-casing; any enabled provider whose name is not in this list
   * counts as mock.
   */
  private static final List<String> REAL_PROVIDERS =
      Arrays.asList("gps", "network", "passive", "fused", "cell", "bluetooth");

  private final Context ctx;
  private final WebView web;

  HRNativeBridge(Context c, WebView w) {
    ctx = c;
    web = w;
  }

  /** فحص سلامة الجهاز + وجود موقع وهمي */
  @JavascriptInterface
  public String check() {
    JSONObject o = new JSONObject();
    JSONObject prov = new JSONObject();
    boolean mock = false;
    try {
      LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      if (lm != null) {
        // أي خطأ أثناء فحص المصادر يوقف الفحص ويكمل بالمتوفر
        try {
          for (String n : lm.getProviders(true)) {
            boolean m = false;
            try {
              Location l = lm.getLastKnownLocation(n);
              if (l != null && l.isMock()) m = true;
            } catch (Exception ignore) {}
            // A provider is flagged if its last fix is mock or its name is unfamiliar, and the
            // same flag goes into providers, e.g. {"gps":false,"test":true} with mock set to true.
            if (m || !REAL_PROVIDERS.contains(n.toLowerCase())) mock = true;
            prov.put(n, m || !REAL_PROVIDERS.contains(n.toLowerCase()));
          }
        } catch (Exception ignore) {}
      }
    } catch (Exception e) {
      // Only reached if getting the location service throws, in which case the caller receives
      // "{}", so page code must allow for every key being absent.
      return o.toString();
    }
    try {
      o.put("platform", "android");
      o.put("androidId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
      o.put("sdk", Build.VERSION.SDK_INT);
      o.put("model", Build.MODEL);
      o.put("manufacturer", Build.MANUFACTURER);
      o.put("mock", mock);
      o.put("providers", prov);
      // Both developer settings default to 0, so a missing setting reads as false.
      boolean dev = Settings.Global.getInt(ctx.getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
      o.put("devOptions", dev);
      boolean adb = Settings.Global.getInt(ctx.getContentResolver(),
          Settings.Global.ADB_ENABLED, 0) == 1;
      o.put("adb", adb);
      o.put("mockOpAllowed", isMockOpAllowed());
      o.put("rooted", isRooted());
      o.put("debuggable", (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    } catch (Exception e) { /* يكمل بالمتوفر */ }
    return o.toString();
  }

  /** يقرأ موقع حي طازج ويبعته للويب عن طريق window.__hrNativeLoc */
  @JavascriptInterface
  public void location() {
    final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) { post("{\"error\":\"no_service\"}"); return; }
    // Either fine or coarse permission is enough; the permission error is posted only when both
    // are denied.
    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      post("{\"error\":\"permission\"}"); return;
    }
    // The first of a live fix or the 9000 ms fallback to flip this flag wins and ends the pending
    // requests. The later one does nothing, so each call posts at most one result.
    final AtomicBoolean done = new AtomicBoolean(false);
    // The requests, the listener and the timeout all run on the main looper, so they are handled
    // one at a time.
    final Handler h = new Handler(Looper.getMainLooper());
    final LocationListener listener = new LocationListener() {
      public void onLocationChanged(Location l) {
        // Removing this listener also cancels the request on the other provider, since both
        // providers share it.
        lm.removeUpdates(this);
        if (done.compareAndSet(false, true)) postLoc(l);
      }
      public void onStatusChanged(String p, int s, Bundle e) {}
      public void onProviderEnabled(String p) {}
      public void onProviderDisabled(String p) {}
    };
    h.post(new Runnable() {
      public void run() {
        try {
          // Only GPS and network are asked for a fresh fix; if neither is enabled, nothing is
          // requested and the result comes from the 9000 ms fallback.
          for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.isProviderEnabled(p))
              lm.requestSingleUpdate(p, listener, Looper.getMainLooper());
          }
        } catch (Exception ignore) {}
      }
    });
    // لو مفيش تحديث خلال المهلة، يرجع لآخر موقع معروف
    h.postDelayed(new Runnable() {
      public void run() {
        if (!done.compareAndSet(false, true)) return;
        Location l = null;
        try {
          // The fallback tries last-known fixes from GPS, then network, then passive; timeout is
          // posted only when all three are null.
          lm.removeUpdates(listener);
          l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          if (l == null) l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception ignore) {}
        if (l != null) postLoc(l); else post("{\"error\":\"timeout\"}");
      }
    }, 9000);
  }

  private void postLoc(Location l) {
    JSONObject o = new JSONObject();
    try {
      o.put("lat", l.getLatitude());
      o.put("lon", l.getLongitude());
      // A fix without accuracy reports 0.0, and a null provider becomes an empty string.
      o.put("accuracy", l.hasAccuracy() ? l.getAccuracy() : 0.0);
      o.put("mock", l.isMock());
      o.put("provider", l.getProvider() == null ? "" : l.getProvider());
      o.put("time", l.getTime());
    } catch (Exception e) {}
    post(o.toString());
  }

  /**
   * json is spliced in as a literal argument, so it must already be valid JSON. Calls from the
   * JavascriptInterface thread reach the WebView through web.post. Nothing is posted if the page
   * has not defined __hrNativeLoc.
   */
  private void post(final String json) {
    if (web == null) return;
    web.post(new Runnable() {
      public void run() {
        web.evaluateJavascript("window.__hrNativeLoc&&window.__hrNativeLoc(" + json + ");", null);
      }
    });
  }

  /**
   * Reports whether this app itself holds the mock-location app-op; any failure, including a null
   * service, reads as false.
   */
  private boolean isMockOpAllowed() {
    try {
      AppOpsManager a = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
      int m = a.checkOpNoThrow(
          AppOpsManager.OPSTR_MOCK_LOCATION,
          android.os.Process.myUid(), ctx.getPackageName());
      return m == AppOpsManager.MODE_ALLOWED;
    } catch (Exception e) { return false; }
  }

  /** فحص سريع يُستخدم عند لحظة التسجيل لحجب أي Mock فوراً */
  static boolean isMockNow(Context c) {
    try {
      LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return false;
      for (String n : lm.getProviders(true)) {
        if (!REAL_PROVIDERS.contains(n.toLowerCase())) return true;
        try {
          Location l = lm.getLastKnownLocation(n);
          if (l != null && l.isMock()) return true;
        } catch (Exception ignore) {}
      }
    } catch (Exception e) {}
    return false;
  }

  /**
   * Returns true when any listed path exists or the build tags contain test-keys; a path whose
   * check throws is skipped.
   */
  static boolean isRootedNow() {
    String[] paths = {
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/xbin/daemonsu",
        "/data/adb/magisk", "/sbin/.magisk"
    };
    for (String p : paths) { try { if (new File(p).exists()) return true; } catch (Exception ignore) {} }
    String tags = Build.TAGS;
    if (tags != null && tags.contains("test-keys")) return true;
    return false;
  }

  /**
   * Runs the same path and tag checks as isRootedNow to fill the rooted key in check().
   */
  private boolean isRooted() {
    String[] paths = {
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/xbin/daemonsu",
        "/data/adb/magisk", "/sbin/.magisk"
    };
    for (String p : paths) { try { if (new File(p).exists()) return true; } catch (Exception ignore) {} }
    String tags = Build.TAGS;
    if (tags != null && tags.contains("test-keys")) return true;
    return false;
  }
}
