/*
 * Stand-in for ExoPlayer's RTMP extension (extension-rtmp), which no registry here serves, nor
 * any RTMP client. Only what Image_ExoPlayer and RtmpAudio call: its data source fails to open
 * with an IOException, so the players go on to their error/idle state as with an unreachable
 * stream.
 */
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new BaseDataSource(/* isNetwork= */ true) {
            @Nullable private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                throw new IOException("No RTMP client is present: cannot open " + uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throw new IOException("Not opened");
            }

            @Nullable
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() {
                uri = null;
            }
        };
    }
}
