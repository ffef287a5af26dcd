// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): a media file at a Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        // Only the Uri is kept; ExoPlayer 2 uses the other arguments.
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
