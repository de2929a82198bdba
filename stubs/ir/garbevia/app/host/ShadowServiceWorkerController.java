// Stand-in for the device's WebView provider: Robolectric has none, so
// ServiceWorkerController.getInstance() would throw when Capacitor's Bridge asks for it.
// This shadow hands out a controller that ignores the client it is given and does nothing else.
package ir.garbevia.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null here, unlike the platform's controller, which hands back a settings
                // object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
