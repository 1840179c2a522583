// Stand-in for ExoPlayer 2.x's HttpDataSource (not served here): only its Factory type is used.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
