// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter (not served here): the stand-in player loads nothing to meter.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
