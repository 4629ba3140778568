/*
 * Supplies what a real phone has and Robolectric lacks: a shadow returning a do-nothing
 * ServiceWorkerController, and a launch() that sets a current WebView package before building
 * MainActivity. Every test class gets its activity through launch().
 */
package eg.hrpro.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host side of a phone that Robolectric lacks: an installed WebView package and its service
 * worker controller (an inert one). Registered as a shadow in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class WebViewHost {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    // The controller returns null settings and ignores any client, so start-up code that asks for
    // it gets an object that does nothing.
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }

  /** Starts the app as Android does: MainActivity through Capacitor's BridgeActivity. */
  static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    // Set before setup() so that the WebView package is in place when the activity builds its
    // WebView.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() drives the activity through create, start and resume, so the bridge and its WebView
    // exist when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }
}
