// Stand-in for ExoPlayer 2.x's BehindLiveWindowException (not served here): a type only.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
