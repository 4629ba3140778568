package eg.hrpro.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs after super.onCreate, which sets up the bridge and WebView these calls use.
    try {
      WebView w = bridge.getWebView();
      // جسر أندرويد (يكشف سلامة الجهاز + موقع حي طازج)
      w.addJavascriptInterface(new HRNativeBridge(this, w), "HRNative");
      // أي طلب لتسجيل البصمة بيتفحص قبل ما يتبعت
      bridge.setWebViewClient(new GuardClient(bridge));
    } catch (Exception e) {
      // لو حصل خطأ، التطبيق يفتح عادي من غير الفلاتر
    }
  }
}
