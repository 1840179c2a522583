// Stand-in for mediarouter-v7's MediaRouter (not served here): finds no provider or Cast device; only the default route (live audio/video).
package android.support.v7.media;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;

    private static MediaRouter instance;
    private final RouteInfo defaultRoute = new RouteInfo(Arrays.asList(
            "android.media.intent.category.LIVE_AUDIO", "android.media.intent.category.LIVE_VIDEO"));

    private MediaRouter() {}

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public RouteInfo getSelectedRoute() { return defaultRoute; }

    /**
     * This stub checks only its default route; mediarouter also weighs every discovered route
     * against the selector.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        return (flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) == 0 && defaultRoute.matchesSelector(selector);
    }

    /** Nothing is ever discovered, so the callback is never called. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {}

    /**
     * Empty in this stub; mediarouter unregisters the callback.
     */
    public void removeCallback(Callback callback) {}

    public static final class RouteInfo {
        private final List<String> controlCategories;

        RouteInfo(List<String> controlCategories) { this.controlCategories = controlCategories; }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.controlCategories) {
                if (controlCategories.contains(category)) return true;
            }
            return false;
        }
    }

    public static final class ProviderInfo {
        private ProviderInfo() {}
    }

    public abstract static class Callback {
        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {}

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {}

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {}

        public void onRouteAdded(MediaRouter router, RouteInfo route) {}

        public void onRouteChanged(MediaRouter router, RouteInfo route) {}

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
    }
}
