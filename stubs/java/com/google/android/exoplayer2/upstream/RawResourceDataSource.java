package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 * Resolves "rawresource:///<id>" uris against the app's resources.
 */
public final class RawResourceDataSource {
    public static final String RAW_RESOURCE_SCHEME = "rawresource";

    private final Resources resources;
    private Uri uri;

    public RawResourceDataSource(Context context) {
        resources = context.getResources();
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse(RAW_RESOURCE_SCHEME + ":///" + rawResourceId);
    }

    /**
     * Opens the resource the uri names and returns its length.
     */
    public long open(DataSpec dataSpec) throws RawResourceDataSourceException {
        // Unlike ExoPlayer, which keeps the resource open for reading until close, this closes it
        // at once and offers no read.
        uri = null;
        try {
            AssetFileDescriptor fd = resources.openRawResourceFd(parseResourceId(dataSpec.uri));
            if (fd == null) {
                throw new RawResourceDataSourceException("Resource is compressed: " + dataSpec.uri);
            }
            long length = fd.getLength();
            fd.close();
            uri = dataSpec.uri;
            return length;
        } catch (Resources.NotFoundException | IOException e) {
            throw new RawResourceDataSourceException(e.getMessage());
        }
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The resource's descriptor is closed by open, so this only forgets the uri.
     */
    public void close() throws RawResourceDataSourceException {
        uri = null;
    }

    static int parseResourceId(Uri uri) throws RawResourceDataSourceException {
        try {
            if (!RAW_RESOURCE_SCHEME.equals(uri.getScheme())) {
                throw new NumberFormatException();
            }
            return Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException | NullPointerException e) {
            throw new RawResourceDataSourceException("Not a raw resource uri: " + uri);
        }
    }

    public static class RawResourceDataSourceException extends IOException {
        public RawResourceDataSourceException(String message) {
            super(message);
        }
    }
}
