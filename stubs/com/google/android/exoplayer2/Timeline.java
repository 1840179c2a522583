// Stand-in for ExoPlayer 2.x's Timeline (not served here): only passed to listeners as a type.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
