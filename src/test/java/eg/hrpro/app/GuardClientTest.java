/*
 * Checks that the WebViewClient the app installs intercepts requests to the punch endpoint. When a
 * fake location provider is enabled or the build tags are "test-keys", the request becomes a 403
 * JSON error and a toast is shown; on a clean device it returns null, so the request goes on.
 * request() calls shouldInterceptRequest directly with a minimal GET and then drains the main
 * looper before any toast is checked. Each test gets a fresh activity from launch().
 */
package eg.hrpro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardClientTest {

  private static final String PUNCH = "https://hr.example.com/functions/v1/fingerprint-punch";

  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() {
    webView = WebViewHost.launch().getBridge().getWebView();
    // The client is taken from the WebView's shadow, so tests call shouldInterceptRequest
    // themselves rather than loading pages.
    client = shadowOf(webView).getWebViewClient();
  }

  private WebResourceResponse request(String url) {
    WebResourceResponse response = client.shouldInterceptRequest(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
    // Draining the main looper runs anything the client posted to the main thread, so toast counts
    // and texts are settled before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
    return response;
  }

  private static void assertBlocked(WebResourceResponse response, String error, String toast)
      throws Exception {
    assertEquals(403, response.getStatusCode());
    // A wildcard allow-origin header lets page script on another origin read this error body
    // instead of failing at the CORS check.
    assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals("{\"error\":\"" + error + "\"}",
        new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    // Only the latest toast is compared, so each blocked request must raise its own toast.
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void punchFromAMockedPhoneIsBlocked() throws Exception {
    shadowOf((LocationManager) webView.getContext().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled("FakeGPS", true);
    assertBlocked(request(PUNCH), "mock_location", GuardClient.MSG_MOCK);
    // With a mock provider and root tags both present the error is still mock_location, so the
    // mock check decides before the root check.
    ShadowBuild.setTags("test-keys");
    assertBlocked(request(PUNCH), "mock_location", GuardClient.MSG_MOCK);
  }

  @Test
  public void punchFromARootedPhoneIsBlockedAndCleanOnesGoOn() throws Exception {
    // Null means the client declined to intercept, so the WebView loads the punch request
    // normally, and no toast is shown.
    assertNull(request(PUNCH));
    assertEquals(0, ShadowToast.shownToastCount());

    ShadowBuild.setTags("test-keys");
    assertBlocked(request(PUNCH), "rooted_device", GuardClient.MSG_ROOT);
    // Other requests go on to Capacitor, which serves the app's own page.
    WebResourceResponse page = request("https://localhost/");
    // This runs with root tags still set, so the block applies to the punch URL and not to the
    // app's own page.
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
  }
}
