package ir.garbevia.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

// Reports the current URL to the activity on page start and history updates,
// and sends main-frame errors within the school origin to the offline page.
public class ShellWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;
    private final MainActivity activity;

    public ShellWebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.bridge = bridge;
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Failed subresources are ignored so one broken image does not replace the whole page.
        if (!req.isForMainFrame()) return;
        // Only a failed load of the school origin is replaced by the offline page.
        String requested = req.getUrl().toString();
        if (Origins.sameOrigin(SchoolStore.origin(activity), requested)) {
            // The failed URL is encoded so its own ? and & stay inside the single retry parameter.
            view.loadUrl(bridge.getLocalUrl()
                + "/offline.html?retry=" + Uri.encode(requested));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.setCurrentUrl(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Also catches history API navigations that start no page load, keeping the activity's URL
        // current.
        activity.setCurrentUrl(url);
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
