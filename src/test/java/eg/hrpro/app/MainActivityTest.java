/*
 * Launching MainActivity must leave the Capacitor bridge's WebView with an HRNativeBridge under
 * "HRNative" and a GuardClient as its client; the other tests rely on both when they take these
 * objects from the WebView's shadow.
 */
package eg.hrpro.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startRegistersHRNativeAndGuardClient() {
    MainActivity activity = WebViewHost.launch();
    assertNotNull(activity.getBridge());
    WebView webView = activity.getBridge().getWebView();
    assertTrue(shadowOf(webView).getJavascriptInterface("HRNative") instanceof HRNativeBridge);
    assertTrue(shadowOf(webView).getWebViewClient() instanceof GuardClient);
  }
}
