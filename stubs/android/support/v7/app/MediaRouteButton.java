// Stand-in for mediarouter-v7's MediaRouteButton (not served here): a plain button keeping its route selector.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) { super(context); }

    public MediaRouteButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRouteSelector(MediaRouteSelector selector) { this.selector = selector; }
}
