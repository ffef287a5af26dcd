// Stand-in for ExoPlayer 2 (see SimpleExoPlayer).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    final class InvalidResponseCodeException extends IOException {
        /**
         * ExoPlayer 2 also keeps the response headers and DataSpec.
         */
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
