/*
 * Intercepts WebView requests and, when a URL contains the fingerprint-punch function path, runs
 * HRNativeBridge's mock-location and root checks at that moment. If either check is positive, it
 * shows a toast and answers the page with a 403 JSON response, so the request is never sent. Every
 * other request, and any request where an exception is caught, goes to the Capacitor client's
 * normal handling.
 */
package eg.hrpro.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * يحجب طلبات تسجيل البصمة لما يلاقي Mock لوكيشن / روت،
 * ويظهر رسالة واضحة بتشغيل برنامج التزييف آخر لحظة.
 */
public class GuardClient extends BridgeWebViewClient {

  private final Bridge bridge;

  GuardClient(Bridge b) {
    super(b);
    this.bridge = b;
  }

  static final String MSG_MOCK =
      "مش هنقدر نسجل البصمة: الموبايل ده عليه برنامج بيزوّر الموقع. " +
      "اقفل برنامج تزييف الموقع (إعدادات المطور ← اختيار تطبيق الموقع الوهمي ← بدون)، وجرب تاني.";
  static final String MSG_ROOT =
      "مش هنقبل تسجيل البصمة من موبايل مفتوح (روت). سجل من موبايل عادي، أو كلم الـ HR يسجلك يدوي.";

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    try {
      String url = request.getUrl() == null ? "" : request.getUrl().toString();
      if (url.contains("/functions/v1/fingerprint-punch")) {
        boolean mock = HRNativeBridge.isMockNow(bridge.getContext());
        boolean root = HRNativeBridge.isRootedNow();
        if (mock || root) {
          // When both checks are positive the mock message wins, so a rooted device that also has
          // a mock provider sees MSG_MOCK.
          final String msg = mock ? MSG_MOCK : MSG_ROOT;
          // shouldInterceptRequest runs off the UI thread, so the toast is posted to the main
          // looper.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
              Toast.makeText(bridge.getContext(), msg, Toast.LENGTH_LONG).show();
            }
          });
          // The body names the failed check, e.g. {"error":"rooted_device"}; the wildcard CORS
          // header lets page script read this 403 instead of seeing a network failure.
          String body = "{\"error\":\"" + (mock ? "mock_location" : "rooted_device") + "\"}";
          return new WebResourceResponse(
              "application/json", "utf-8", 403, "Blocked",
              Collections.singletonMap("Access-Control-Allow-Origin", "*"),
              new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))
          );
        }
      }
    } catch (Exception e) { /* يمشي عادي حتى ما يكسر شيء */ }
    // Reached for non-matching URLs and also after a caught exception, in which case the punch
    // request proceeds unchecked.
    return super.shouldInterceptRequest(view, request);
  }
}
