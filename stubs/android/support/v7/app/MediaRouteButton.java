// Stand-in for mediarouter-v7's MediaRouteButton (not served here): a plain button; no route is ever found to pick.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRouteSelector(MediaRouteSelector selector) {}
}
